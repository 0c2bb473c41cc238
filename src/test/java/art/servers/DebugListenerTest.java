/*
 * Connects plain sockets to the test server's debug listener. It checks that traces and notes
 * arrive as colour-coded lines, that clients from addresses outside the allowed prefixes or beyond
 * the connection limit are closed at once, and that a closed client frees its place. Each test
 * restores the configuration fields it changes.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugListenerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void everyTraceAndNoteGoesInColourToEachAllowedClient() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestServer.DEBUG_PORT)) {
            List<String> lines = TestServer.debugClient(socket, false);
            // The pause gives the listener time to register the client before anything is sent.
            Thread.sleep(500);
            Shared.traceError("Debug probe", "Probing", new IllegalStateException("broken"));
            Shared.printwarning("Debug probe", "a note");
            // The lines carry ANSI colour sequences: the service name follows a red code and the
            // note a yellow one; the collected lines form the failure message.
            assertTrue(TestServer.waitFor(5000, () -> lines.contains("\t\u001b[0;37;40mService : \u001b[0;31;40mDebug probe")), String.join("\n", lines));
            assertTrue(TestServer.waitFor(5000, () -> lines.stream().anyMatch(line -> line.endsWith("\u001b[0;33;40mDebug probe | a note"))), String.join("\n", lines));
        }
    }

    @Test
    void addressesNotAllowedAndClientsPastTheMaximumAreRefused() throws Exception {
        List<String> allowed = Shared.configuration.debug.allowedAddresses;
        // No allowed prefix matches the local client, so the server closes the socket and read
        // returns -1; the timeout turns a hang into a failure.
        Shared.configuration.debug.allowedAddresses = List.of("10.*");
        try (Socket socket = new Socket("127.0.0.1", TestServer.DEBUG_PORT)) {
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            Shared.configuration.debug.allowedAddresses = allowed;
        }
        int maximum = Shared.configuration.debug.maximumConnections;
        Shared.configuration.debug.maximumConnections = 1;
        try (Socket socket = new Socket("127.0.0.1", TestServer.DEBUG_PORT)) {
            socket.setSoTimeout(5000);
            // With a maximum of one, this connection is also closed straight away, as the expected
            // end of stream shows.
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            Shared.configuration.debug.maximumConnections = maximum;
        }
    }

    @Test
    void aClientThatLeavesFreesItsPlace() throws Exception {
        int maximum = Shared.configuration.debug.maximumConnections;
        Shared.configuration.debug.maximumConnections = 2;
        try {
            new Socket("127.0.0.1", TestServer.DEBUG_PORT).close();
            assertTrue(TestServer.waitFor(10000, () -> {
                // Each attempt first prints a line, then opens a new client and treats a "CLOSED"
                // line as refusal, retrying for up to ten seconds.
                Shared.println("Debug probe", "freeing");
                try (Socket socket = new Socket("127.0.0.1", TestServer.DEBUG_PORT)) {
                    List<String> lines = TestServer.debugClient(socket, true);
                    Thread.sleep(300);
                    return !lines.contains("CLOSED");
                } catch (Exception exception) {
                    return false;
                }
            }));
        } finally {
            Shared.configuration.debug.maximumConnections = maximum;
        }
    }
}
