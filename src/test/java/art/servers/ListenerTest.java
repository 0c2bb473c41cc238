/*
 * Talks to the server's listener over a raw socket in its own framing. A request is the method
 * name and the parameter class as UTF strings, followed by a length and a compressed payload. The
 * reply mirrors it with the method name, the result class and either a payload or an error
 * message. The tests cover model reads, error replies, a swapped-in listener implementation, a
 * short payload, the connection limit and the address mask, all against the one server that
 * TestServer.start brings up.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceSymbol;
import art.library.model.devices.application.Application;
import art.library.model.transactions.traces.TraceResult;
import art.servers.controller.ListenerImplementation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A client speaking the listener's protocol. test.json allows two connections.
 */
class ListenerTest {

    /**
     * Replacement listener implementation whose notify returns void. It keeps the last parameters
     * in a static field, so the test can see what the server decoded.
     */
    public static class VoidImplementation extends ListenerImplementation {
        public static InteropParameters received = null;

        public void notify(InteropParameters parameters) {
            received = parameters;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Polls until the listener port accepts a connection, closing each probe socket at once.
        assertTrue(TestServer.waitFor(20000, () -> {
            try (Socket socket = new Socket("127.0.0.1", TestServer.LISTENER_PORT)) {
                return true;
            } catch (Exception exception) {
                return false;
            }
        }));
        Thread.sleep(500);
    }

    /**
     * Sends a call and gives back the method name, the result's class and the result.
     */
    private static Object[] call(Socket socket, String method, Object parameter) throws Exception {
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        // The payload is compressed first, so its byte length is known for the length field
        // written after the two UTF strings.
        byte[] data = Serialization.compress(parameter);
        output.writeUTF(method);
        output.writeUTF(parameter.getClass().getName());
        output.writeInt(data.length);
        output.write(data);
        output.flush();
        DataInputStream input = new DataInputStream(socket.getInputStream());
        String name = input.readUTF();
        String type = input.readUTF();
        // An error reply carries its message as a UTF string in place of a length and payload. The
        // returned array then holds the name, the exception class name and that message.
        if (type.equals(SerializationException.class.getName())) {
            return new Object[] {name, type, input.readUTF()};
        }
        byte[] result = new byte[input.readInt()];
        input.readFully(result);
        // For a void result, the length and bytes are still read so the stream stays in step, but
        // null is returned. Any other class name is loaded and the bytes are decompressed into it.
        return new Object[] {name, type, type.equals("void") ? null : Serialization.decompress(Class.forName(type), result)};
    }

    /**
     * Takes alternating keys and values and needs an even count. For example, ("timestamp", 0)
     * puts the key timestamp with the value 0.
     */
    private static InteropParameters parameters(Object... values) {
        InteropParameters parameters = new InteropParameters();
        for (int i = 0; i < values.length; i += 2) {
            parameters.parameters.put((String)values[i], values[i + 1]);
        }
        return parameters;
    }

    @Test
    void aClientCallsTheModelsReadsAndGetsCompressedResults() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestServer.LISTENER_PORT)) {
            // With only a timestamp of 0 and no identifier, the reply holds several devices, among
            // them the three checked below.
            Object[] reply = call(socket, "getDevices", parameters("timestamp", 0));
            assertEquals("getDevices", reply[0]);
            List<String> identifiers = Arrays.stream((Device[])reply[2]).map(Device::getIdentifier).toList();
            assertTrue(identifiers.containsAll(List.of("north-2", "south-7", "north-10")));
            // The timestamp sent as the string "0" is accepted too, and an identifier narrows the
            // reply to that device, decoded as an Application.
            Device[] one = (Device[])call(socket, "getDevices", parameters("timestamp", "0", "identifier", "south-7"))[2];
            assertEquals("South 7", one[0].information.name);
            assertTrue(one[0] instanceof Application);
            assertEquals("test", ((Application[])call(socket, "getApplication", parameters("timestamp", 0))[2])[0].getIdentifier());
            assertEquals(3, ((DeviceSymbol[])call(socket, "getSymbols", parameters("timestamp", 0))[2]).length);
            // getTraces takes a TraceResult rather than InteropParameters. The reply's total
            // counts the matching traces, while its list holds only up to the limit of one.
            TraceResult request = new TraceResult();
            request.timestampto = Long.MAX_VALUE;
            request.limit = 1;
            request.traces = new ArrayList<>();
            TraceResult traces = (TraceResult)call(socket, "getTraces", request)[2];
            assertTrue(traces.total > 0);
            assertEquals(1, traces.traces.size());
        }
    }

    @Test
    void unknownFailingAndVoidMethodsGetTheirReplies() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestServer.LISTENER_PORT)) {
            // An unknown method gets an error reply under its own name, with the message "Method
            // does not exists".
            assertEquals(List.of("deleteEverything", SerializationException.class.getName(), "Method does not exists"), Arrays.asList(call(socket, "deleteEverything", parameters())));
            TraceResult request = new TraceResult();
            request.timestampto = Long.MAX_VALUE;
            request.limit = 1;
            // This request leaves the traces list null, and the call fails with an error message
            // naming traces.
            Object[] reply = call(socket, "getTraces", request);
            assertEquals(SerializationException.class.getName(), reply[1]);
            assertTrue(((String)reply[2]).contains("traces"), (String)reply[2]);
            // The connection goes on after a failure
            assertEquals(1, ((Application[])call(socket, "getApplication", parameters("timestamp", 0))[2]).length);

            // The current implementation is saved, and the finally block puts it back, so later
            // tests again see the server's own methods.
            ListenerImplementation implementation = Shared.controllerListener.getListenerImplementation();
            Shared.controllerListener.setListenerImplementation(new VoidImplementation());
            try {
                // A void method replies with its name, the type "void" and no value.
                assertEquals(Arrays.asList("notify", "void", null), Arrays.asList(call(socket, "notify", parameters("level", "high"))));
                assertEquals("high", VoidImplementation.received.getParameterValue("level"));
            } finally {
                Shared.controllerListener.setListenerImplementation(implementation);
            }
        }
    }

    @Test
    void anAnnouncedLengthIsReadAsTheBytesArriveAndAShortParameterEndsTheConnection() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestServer.LISTENER_PORT)) {
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.writeUTF("getApplication");
            output.writeUTF(InteropParameters.class.getName());
            // Announces Integer.MAX_VALUE bytes but sends only 16, then closes its side. The
            // server reaches end of stream before the payload is complete and closes the
            // connection without a reply, so read returns -1 within five seconds.
            output.writeInt(Integer.MAX_VALUE);
            output.write(new byte[16]);
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void connectionsPastTheLimitAndMaskedAddressesAreRefused() throws Exception {
        Thread.sleep(500);
        // With two connections allowed, both get normal replies while they stay open.
        try (Socket first = new Socket("127.0.0.1", TestServer.LISTENER_PORT); Socket second = new Socket("127.0.0.1", TestServer.LISTENER_PORT)) {
            assertEquals(1, ((Application[])call(first, "getApplication", parameters("timestamp", 0))[2]).length);
            assertEquals(1, ((Application[])call(second, "getApplication", parameters("timestamp", 0))[2]).length);
            try (Socket third = new Socket("127.0.0.1", TestServer.LISTENER_PORT)) {
                third.setSoTimeout(5000);
                // The third connection is closed by the server without any reply.
                assertEquals(-1, third.getInputStream().read());
            }
        }
        Thread.sleep(500);
        // A mask matching the loopback prefix makes the listener refuse the loopback client.
        // Resetting it to "-" in finally lets the following tests connect again.
        Shared.controllerListener.mask = "127.0.0.";
        try (Socket masked = new Socket("127.0.0.1", TestServer.LISTENER_PORT)) {
            masked.setSoTimeout(5000);
            assertEquals(-1, masked.getInputStream().read());
        } finally {
            Shared.controllerListener.mask = "-";
        }
    }
}
