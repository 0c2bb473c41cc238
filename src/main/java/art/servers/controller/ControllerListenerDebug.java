/*
 * Copies trace and note messages to the console and to TCP clients on a debug port, coloured with
 * ANSI escapes. println queues each object on every DebugConnection, and each connection drains
 * its own queue on its own thread. When asked to save, println also hands Trace objects to
 * database persistence and to the application realtime status, and it passes every object to the
 * GUI window. The constructor starts only the console connection; accepting clients begins when
 * start is called on this thread. The connection list is guarded by mutexConnection, and each
 * queue by its connection's own mutex.
 */
package art.servers.controller;

import art.library.model.devices.application.ApplicationRealtime;
import art.library.model.transactions.traces.Note;
import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerDEBUG;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ControllerListenerDebug extends Thread {
	// ANSI escape sequences: ESC[Style;Color;Background m
	// Style : 0 UNBOLD, 1 BOLD
	// Background : 40-47
	private static String COLOR_BLACK = "\u001b[0;30;40m";
	private static String COLOR_RED = "\u001b[0;31;40m";
	private static String COLOR_GREEN= "\u001b[0;32;40m";
	private static String COLOR_YELLOW = "\u001b[0;33;40m";
	private static String COLOR_BLUE = "\u001b[0;34;40m";
	private static String COLOR_MAGENTA = "\u001b[0;35;40m";
	private static String COLOR_CYAN = "\u001b[0;36;40m";
	private static String COLOR_WHITE = "\u001b[0;37;40m";
	private static String COLOR_LIGHT_GRAY = "\u001b[0;33;37m";
	private static String COLOR_DARK_GRAY = "\u001b[0;33;90m";
	private static String COLOR_ORANGE = "\u001b[0;33;93m";
	
	private String name = null;
	private Mutex mutexConnection = new Mutex();
	private ServerSocket serverSocket = null;
	/**
	 * The console connection is the first entry, and it counts toward maximumConnections.
	 */
	private List<DebugConnection> connections = new ArrayList<DebugConnection>();
	private ConfigurationListenerDEBUG configuration = null;
		
	public ControllerListenerDebug(ConfigurationListenerDEBUG configuration) {
		this.configuration = configuration;
		initialise();
	}
	
	private void initialise() {
		this.name = Shared.getMessage("Listener LOGGER");
		setName(name);
		
		// Add first the screen console
		DebugConnection connection = new DebugConnection(System.out);
		connections.add(connection);
		connection.start();
	}
	
	/**
	 * Enqueues the object without waiting for output, so slow clients do not delay the caller.
	 */
	public void println(Object object, boolean save) {
		mutexConnection.lockRead();
		try {
			for (DebugConnection connection : connections) {
				connection.addMessage(object);
			}
		} catch (Exception e) {
		}
		// The catch above guarantees this release is reached even if queuing fails.
		mutexConnection.releaseRead();
		
		// -- save the trace ---------------------------------------------------
		if (save && Shared.controllerDatabase!=null && object instanceof Trace) {
			Trace trace = (Trace)object; 
			try {
				// -- if it does not have the username place a -
				if (trace.username==null) {
					// A missing username is stored as "-".
					trace.username = "-";
				}
				// -- create asynchronous persistence ------------------------------------------------
				TracePersistance persistance = new TracePersistance(trace);
				// Uses the first historical persistence, which stores the trace asynchronously.
				Shared.controllerDatabase.getHistoricalPersistance().get(0).addObject_asynchronous(persistance);
				
				// -- append the trace to the application realtime ---------------
				ApplicationRealtime realtime = (ApplicationRealtime)Shared.controllerStatus.getApplication().getDeviceRealtime();
				// Any failure here is swallowed, so a database or status problem never stops the
				// message from being shown.
				realtime.addTrace(trace);
			} catch (Exception e) {
			}
		}
		
		// -- add trace to the GUI window ----------------------------------------------------------
		if (Shared.window != null) {
			// The window receives every object, not only traces.
			Shared.window.addTrace(object);
		}
	}

	@Override
	public void run() {
		Shared.traceInformation(name, "Starting");
		
		// The server socket is created lazily. A timeout of 0 makes accept block, so isInterrupted
		// is only checked after a client arrives or an exception occurs, and a bind failure is
		// retried every 100 ms.
		while (!isInterrupted()) {
			try {
				if (serverSocket == null) {
					serverSocket = new ServerSocket(configuration.port);
				    serverSocket.setSoTimeout(0);
				}
				
				Socket clientSocket = serverSocket.accept();
				connection(clientSocket);
			} catch (Exception e) {
    			try {sleep(100);} catch (Exception e2) {}
			}
		}
		
		Shared.traceInformation(name, "Finishing");
	}
	
	/**
	 * A client must pass configuration.allowed and find a free slot. With maximumConnections = 3,
	 * the console plus two remote clients fill the list.
	 */
	private void connection(Socket clientSocket) {
		try {
			// -- check network
			if (configuration.allowed(clientSocket.getInetAddress().getHostAddress())) {
				// -- check maximum connections
				if (connections.size() < configuration.maximumConnections) {
					DebugConnection connection = new DebugConnection(clientSocket);
					addConnection(connection);
					connection.start();
					
					return;
				} else {
					Shared.traceError(name, "Connecting", Shared.getMessage("Connection rejected due too many connections"), "");
				}
			} else {
				Shared.traceWarning(name, "Connecting", clientSocket.getInetAddress().getHostAddress(), Shared.getMessage("Connection rejected due too many connections"));
			}
		} catch (Exception e) {
		}
		
		// Reached only by rejected or failing clients, because an accepted client returns above.
		try {clientSocket.close();} catch (Exception e) {}
	}
	
	private void addConnection(DebugConnection connection) throws Exception {
		mutexConnection.lockWrite();
		try {
			connections.add(connection);
		} catch (Exception e) {
		}
		mutexConnection.releaseWrite();		
	}
	
	private void removeConnection(DebugConnection connection) {
		mutexConnection.lockWrite();
		try {
			connections.remove(connection);
		} catch (Exception e) {
		}
		mutexConnection.releaseWrite();		
	}
	
	/**
	 * Prints queued messages to one output, either a client socket or the console, on its own
	 * thread.
	 */
	private class DebugConnection extends Thread {
		private Socket socket = null;
		private PrintStream output = null;
		
		/**
		 * FIFO queue filled by println and drained by run.
		 */
		public List<Object> messages = new ArrayList<Object>();
		public Mutex mutex = new Mutex();

		public DebugConnection(Socket socket) throws Exception {
			this.socket = socket;
			
			String address = socket.getInetAddress().getHostAddress();
			String name = address + ":" + socket.getPort() ;
			setName("Logger connection " + name);
			
			output = new PrintStream(socket.getOutputStream());
		}
		
		/**
		 * The socket stays null here, so close relies on its catch for the console connection.
		 */
		public DebugConnection(PrintStream output) {
			setName("Logger screen");
			this.output = output;
		}
		
		public void addMessage(Object object) {
			mutex.lockWrite();
			messages.add(object);
			mutex.releaseWrite();
		}
		
		@Override
		public void run() {
			try {
				// PrintStream does not throw on write failures, so checkError is how a dropped
				// client is noticed and its thread ends.
				while (!isInterrupted() && !output.checkError()) {
					if (messages.size() > 0) {
						mutex.lockWrite();
						// Removing index 0 keeps messages in arrival order.
						Object object = messages.remove(0);
						mutex.releaseWrite();
						if (object != null) {
							print(object);
						}
					} else {
						sleep(100);
					}
				}
			} catch (Exception e) {
			}
			
			close();
		}
		
		private void print(Object object) {
			String colorMessage = COLOR_WHITE;
			String colorAttribute = COLOR_WHITE;
			
			if (object instanceof Trace) {
				Trace trace = (Trace)object;
				// Types 1 to 4 select the attribute colour, and any other type stays white.
				switch (trace.type) {
					case 1:
						colorAttribute = COLOR_CYAN;
						break;
					case 2:
						colorAttribute = COLOR_YELLOW;
						break;
					case 3:
						colorAttribute = COLOR_RED;
						break;
					case 4:
						colorAttribute = COLOR_GREEN;
						break;
					default:
						break;
				}
				
				print(trace, colorMessage, colorAttribute);
			} else if (object instanceof Note) {
				Note note = (Note)object;
				switch (note.type) {
					case 1:
						colorAttribute = COLOR_CYAN;
						break;
					case 2:
						colorAttribute = COLOR_YELLOW;
						break;
					case 3:
						colorAttribute = COLOR_RED;
						break;
					case 4:
						colorAttribute = COLOR_GREEN;
						break;
					default:
						break;
				}
				
				print(note, colorMessage, colorAttribute);
			}		
		}
		
		private void print(Trace trace, String colorMessage, String colorAttribute) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));
			output.println(colorMessage + dateFormat.format(trace.timestamp));			
			// The output shows a timestamp line, then "{", then each non-null field on its own
			// tab-indented line, then "}" and a blank line. The stack is shown only when it is
			// non-empty.
			output.print("{");
			if (trace.sourceComputer != null) output.print("\r\n\t" + colorMessage + "Source computer : " + colorAttribute + trace.sourceComputer);
			if (trace.destinationComputer != null) output.print("\r\n\t" + colorMessage + "Destination computer : " + colorAttribute + trace.destinationComputer);
			if (trace.username != null) output.print("\r\n\t" + colorMessage + "User : " + colorAttribute + trace.username);
			if (trace.application != null) output.print("\r\n\t" + colorMessage + "Application : " + colorAttribute + trace.application);
			if (trace.service != null) output.print("\r\n\t" + colorMessage + "Service : " + colorAttribute + trace.service);
			if (trace.action != null) output.print("\r\n\t" + colorMessage + "Action : " + colorAttribute + trace.action);
			if (trace.resource != null) output.print("\r\n\t" + colorMessage + "Resource : " + colorAttribute + trace.resource);
			if (trace.result != null) output.print("\r\n\t" + colorMessage + "Result : " + colorAttribute + trace.result);
			if (trace.stack != null && trace.stack.length()>0) output.print("\r\n\t" + colorMessage + "Stack : " + colorAttribute + trace.stack);
			output.print(colorMessage + "\r\n}\r\n\r\n");
		}
		
		private void print(Note note, String colorMessage, String colorAttribute) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));
			// With a service, the output reads "timestamp : service | message"; without one,
			// "timestamp : message".
			if (note.service != null) {
				output.println(colorMessage + dateFormat.format(note.timestamp) + " : " + COLOR_LIGHT_GRAY + note.service + " | " + colorAttribute + note.message);
			} else {
				output.println(colorMessage + dateFormat.format(note.timestamp) + " : " + colorAttribute + note.message);
			}
		}		
		
		/**
		 * Removing the connection from the list stops println from queuing to it.
		 */
		public void close() {
			try {socket.close();} catch (Exception e) {}
			try {removeConnection(this);} catch (Exception e) {}
		}		
	}
}
