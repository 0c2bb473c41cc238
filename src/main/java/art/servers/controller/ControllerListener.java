/*
 * Accepts TCP clients on a configured port and answers each request by calling a public method of
 * a ListenerImplementation through reflection. The run loop opens the server socket when needed
 * and refuses clients whose address matches the mask or the blocked map. It hands each allowed
 * socket to its own Connection thread, up to configuration.connections. Each Connection reads
 * request frames in a loop, and the listen overloads decode each one, invoke the matching method
 * and write a reply frame. The run loop and the connection threads share the connection list under
 * the read/write mutex, and share hblocked, which is a concurrent map, without it.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ControllerListener extends Controller {
	private ConfigurationListener configuration;
	private ServerSocket serverSocket;
	
	/**
	 * Live connection threads. Additions happen in run and removals in Connection.close, both
	 * under the write lock, and iteration happens under the read lock.
	 */
	private List<Connection> lconnection = new ArrayList<Connection>();
	private ListenerImplementation implementation = null;
	private Mutex mutex = new Mutex();
	private String name = null;
	
	public String mask = "-";
	/**
	 * Blocked client addresses, each mapped to itself. The map is private and no code here removes
	 * entries, so a blocked address is refused for the life of this object.
	 */
	private ConcurrentHashMap<String,String> hblocked = new ConcurrentHashMap<String,String>();
	
	// -- implementation -------------------------------------------------------------------------	
	
	/**
	 * Creates the listener controller and starts it.
	 */
	public ControllerListener(ConfigurationListener configuration) {
		name = Shared.getMessage("Controller listener");
		this.configuration = configuration;
		implementation = new ListenerImplementation();
		this.setName(name);

		// The thread starts itself, so the object is already running when the constructor returns.
		start();
	}
	
	/**
	 * Returns the listener implementation.
	 */
	public ListenerImplementation getListenerImplementation() {
		return implementation;
	}
	
	/**
	 * Affects every later request, because listen reads this field on each invocation.
	 */
	public void setListenerImplementation(ListenerImplementation implementation) {
		this.implementation = implementation;
	}

	public void run() {
		Shared.traceInformation(name, "Starting");
		
		// Wait before start
		try {sleep(10000);} catch (Exception e) {}
		
		// Each pass either interrupts clients while the server is disabled or waits in accept for
		// one client.
		while (!isInterrupted() && !exit) {
			if (!Shared.isServerEnabled()) {
				// Server disabled
				// -- close the client connections -----------------------------------
				mutex.lockRead();
				// An interrupt only ends a connection when its loop next checks isInterrupted,
				// which is after its current request or read timeout.
				try {
					for (Connection connection : lconnection) {
						connection.interrupt();
					}
				} finally {
					mutex.releaseRead();
				}					
			} else {			
				// Server enabled
				try {					
					// -- open the configured port for listening ---------------------------------
					connect();
					
					// -- accept client connection -----------------------------------------------
					Socket socket = serverSocket.accept();
					// The write lock keeps Connection.close from removing entries while the list
					// is checked and extended.
					mutex.lockWrite();
					try {
						// -- check if the address matches the mask or is blocked ---------
						boolean connect = true;
						try {
							if (socket.getInetAddress().getHostAddress().indexOf(mask)>=0) {
								connect = false;
								socket.close();
							} else if (hblocked.containsKey(socket.getInetAddress().getHostAddress())) {
								connect = false;
								socket.close();
							}
						} catch (Exception e2) {}
						
						// -- if it is allowed then create a connection ---------------------
						if (connect) {
							// With connections = 5 and five clients live, a sixth is logged and
							// closed. A negative limit refuses every client.
							if (lconnection.size() < configuration.connections && configuration.connections >= 0) {
								Connection conexion = new Connection(socket);
								lconnection.add(conexion);
								conexion.start();
							} else {
								Shared.println(name, Shared.getMessage("Maximum connections reached. Disconnecting") + " " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
								socket.close();
							}
						}
					} finally {
						mutex.releaseWrite();
					}
	    		} catch (SocketTimeoutException e) {
	    		} catch (Exception e) {
	    			// Any other failure, including a failed accept, drops the server socket so
	    			// connect reopens it on the next pass. The 100 ms pause stops a repeating
	    			// failure from spinning.
	    			disconnect();
	    			try {sleep(100);} catch (Exception e2) {}
	    		}
			}
		}
		Shared.traceInformation(name, "Finishing");
		
		disconnect();
	}
	
	private void connect() {
		// Only opens a socket when none exists, so later passes reuse the open one.
		if (serverSocket == null) {
			disconnect();
			try {
				serverSocket = new ServerSocket(configuration.port);
				// The accept timeout makes accept return periodically, so the loop can notice the
				// exit flag and the server-disabled state. A timeout of 0 would block until a
				// client arrives.
				serverSocket.setSoTimeout(configuration.timeout);
	 			Shared.traceInformation(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port);
			} catch (Exception e) {
	 			Shared.traceError(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port, e);
	 			// After a bind failure the socket stays null, and the loop retries after this
	 			// one-minute pause.
	 			try {sleep(60000);} catch (Exception e2) {}
			}
		}
	}
	
	private void disconnect() {
		if (serverSocket != null) {
			Shared.traceInformation(name, "Disconnecting");
			
			try {serverSocket.close();} catch (Exception e) {}
			// Nulling the field is what tells connect to open a new socket.
			serverSocket = null;
		}
	}
	
	/**
	 * Serves one client socket on its own thread until the client fails, times out, is blocked or
	 * is interrupted.
	 */
	private class Connection extends Thread {
		private String address;
		private String name;
		private Socket socket;
		
		public Connection(Socket socket) throws SocketException {
			this.address = socket.getInetAddress().getHostAddress();
			this.name = address + ":" + socket.getPort() ;
			
			this.socket = socket;
			// A client that sends nothing within timeoutConnection causes a SocketTimeoutException
			// during a read, which ends run and closes the connection.
			this.socket.setSoTimeout(configuration.timeoutConnection);
			setName("Connection " + name);
		}
		
		@Override
		public void run() {
			try {
				DataInputStream dis = new DataInputStream(socket.getInputStream());
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				
				while (!isInterrupted() && !exit) {
					// Checked before every request, so an address blocked after this connection
					// opened is dropped at its next request.
					if (hblocked.containsKey(socket.getInetAddress().getHostAddress())) {
						throw(new Exception("BLOCKED"));
					}
					listen(address, dis, dos);
				}
			} catch (Exception e) {
			}
			
			// Reached on every exit path, including EOF, timeout and BLOCKED, so the socket is
			// closed and the list entry is removed.
			close();
		}
		
		private void close() {
			try {socket.close();} catch (Exception e) {}
			
			mutex.lockWrite();
			lconnection.remove(this);
			mutex.releaseWrite();
		}
	}
	
	/**
	 * Reads one request frame: a UTF method name, a UTF parameter class name, an int length, then
	 * that many parameter bytes.
	 */
	private void listen(DataInputStream dis, DataOutputStream dos) throws Exception {
		String method_name = dis.readUTF();
		String method_parameter_type = dis.readUTF();
		int method_parameter_length = dis.readInt();
		
		// -- the buffer grows with the bytes that arrive, not with the length announced -------
		byte[] method_parameter_value = dis.readNBytes(method_parameter_length);
		// readNBytes returns fewer bytes only when the stream ends, so a short array means the
		// client closed mid-frame. A negative length makes readNBytes throw
		// IllegalArgumentException.
		if (method_parameter_value.length < method_parameter_length) {
			throw new EOFException();
		}
		
		listen(method_name, method_parameter_type, method_parameter_value, dos);
	}
	
	/**
	 * Reads the same frame as the two-argument overload, with name holding the client address. The
	 * address is rechecked against hblocked after each field, so a block recorded by another
	 * connection from that address stops this one between reads.
	 */
	@SuppressWarnings("unused")
	private void listen(String name, DataInputStream dis, DataOutputStream dos) throws Exception {
		if (hblocked.containsKey(name)) {
			throw(new Exception("BLOCKED"));
		}

		String method_name = dis.readUTF();
		if (hblocked.containsKey(name)) {
			throw(new Exception("BLOCKED"));
		}

		String method_parameter_type = dis.readUTF();
		if (hblocked.containsKey(name)) {
			throw(new Exception("BLOCKED"));
		}

		int method_parameter_length = dis.readInt();
		if (hblocked.containsKey(name)) {
			throw(new Exception("BLOCKED"));
		}
				
		// -- the buffer grows with the bytes that arrive, not with the length announced -------
		byte[] method_parameter_value = dis.readNBytes(method_parameter_length);
		if (method_parameter_value.length < method_parameter_length) {
			throw new EOFException();
		}
		
		// -- Block old clients of this network requesting the device list when a mask is set -----
		if (name.indexOf("10.136.")>=0 && mask.length()>2) {
			try {
				Class<?> type = Class.forName(method_parameter_type, false, ControllerListener.class.getClassLoader());
				// Only InteropParameters subclasses are decoded here.
				if (!InteropParameters.class.isAssignableFrom(type)) {
					throw new SerializationException("Unexpected parameter type");
				}
				Object object = Serialization.decompress(type, method_parameter_value);
				InteropParameters parameters = (InteropParameters)object;

				String service = (String)parameters.getParameterValue("service"); 
				if (service.indexOf("transactions_")>=0) {
					String operation = (String)parameters.getParameterValue("operation");
					if (operation.equalsIgnoreCase("getDevices")) {
						hblocked.put(name, name);
						Shared.println(name, "ADDED BLOCKED OLD CLIENT: " + name);
						throw(new Exception("BLOCKED"));
					}
				}
			} catch (Exception e) {}
		}
		
		// The catch above also swallows the BLOCKED thrown during the probe, so this recheck is
		// what ends the connection. A null service or operation fails inside the probe, and the
		// request then proceeds normally.
		if (hblocked.containsKey(name)) {
			throw(new Exception("BLOCKED"));
		}
		
		listen(method_name, method_parameter_type, method_parameter_value, dos);
	}
	
	/**
	 * Reply frames take three shapes. A value is sent as name, class name, length and compressed
	 * bytes. A void method sends name, "void" and 0. An error sends name, exception class name and
	 * a UTF message with no length.
	 */
	private void listen(String method_name, String method_parameter_type, byte[] method_parameter_value, DataOutputStream dos) throws Exception {
		SerializationException exception = null;
		Object object_return = null;
		
		try {		
			// -- Invoke the method to process
			Method method = null;
			// An empty type name selects a method that takes no arguments.
			if (method_parameter_type.length() > 0) {
				// Passing false loads the class without running its static initializers.
				Class<?> type = Class.forName(method_parameter_type, false, ControllerListener.class.getClassLoader());
				method = getListenerMethod(method_name, type);
				Object object = Serialization.decompress(type, method_parameter_value);
				object_return = method.invoke(implementation, object);
			} else {
				method = getListenerMethod(method_name);
				object_return = method.invoke(implementation);
			}
			
			// -- Send the return parameter ---------------------------------- 
			if (object_return != null) {
				dos.writeUTF(method_name);
				dos.writeUTF(object_return.getClass().getName());
				byte[] result = Serialization.compress(object_return);
				dos.writeInt(result.length);
				dos.write(result);
				dos.flush();
			} else {
				// A null from a void method is a normal reply, while a null from any other method
				// is reported as an error.
				if (method.getReturnType() == Void.TYPE) {
					dos.writeUTF(method_name);
					dos.writeUTF(Void.TYPE.getName());
					Serialization.compress(object_return);
					dos.writeInt(0);
					dos.flush();
				} else {
					exception = new SerializationException("Return type null");
					
					dos.writeUTF(method_name);
					dos.writeUTF(exception.getClass().getName());
					dos.writeUTF(exception.getMessage());
					dos.flush();
				}
			}
		} catch (InvocationTargetException e) {
			// Exceptions from the invoked method arrive wrapped. A SerializationException is
			// forwarded as is, and any other cause keeps only its message.
			if (e.getCause() instanceof SerializationException) {
				exception = (SerializationException)e.getCause();
			} else {
				exception = new SerializationException(String.valueOf(e.getCause().getMessage()));
			}
			
			dos.writeUTF(method_name);
			dos.writeUTF(exception.getClass().getName());
						
			// The stack message is preferred when it is non-empty.
			if (exception.getStackMessage().length() > 0) {
				dos.writeUTF(exception.getStackMessage());
			} else {
				dos.writeUTF(exception.getMessage());
			}
			
			dos.flush();
		} catch (NoSuchMethodException e) {
			exception = new SerializationException("Method does not exists");
			
			dos.writeUTF(method_name);
			dos.writeUTF(exception.getClass().getName());
			dos.writeUTF(exception.getMessage());
			dos.flush();
		} catch (Exception e) {
			// Other failures, such as an unknown class, a decode error or a write error, propagate
			// and end the connection.
			throw new SerializationException(e.getMessage());
		}
	}
	
	/**
	 * getMethod finds public methods, inherited ones included. Methods declared by Object, such as
	 * hashCode, are rejected, so clients can only reach methods of the implementation's own
	 * hierarchy.
	 */
	private Method getListenerMethod(String method_name, Class<?>... types) throws NoSuchMethodException {
		Method method = implementation.getClass().getMethod(method_name, types);
		if (method.getDeclaringClass() == Object.class) {
			throw new NoSuchMethodException(method_name);
		}
		return method;
	}
	
	/**
	 * Counts the live connections from one address by iterating under the read lock.
	 */
	@SuppressWarnings("unused")
	private int getConnections(String address)	{
		int result = 0;
		
		mutex.lockRead();
		try {
			for (Object object : lconnection) {
				try {
					Connection conexion = (Connection)object;
					if (conexion.address.equals(address)) {
						result++;
					}
				} catch (Exception e) {}
			}
		} finally {
			mutex.releaseRead();
		}
		
		return result;
	}
}
