/*
 * Runs a single-use HTTP server on a free loopback port whose Date header is an hour behind,
 * points a ControllerNtpHttp at it, and reads the debug console for the logged time difference.
 * The debug client connects before the controller is built, so the controller's log line lands in
 * the captured lines.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import art.servers.configuration.ConfigurationNtpHttp;
import art.servers.controller.ControllerNtpHttp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NtpHttpTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void theClockReadsTheDateHeaderAndPrintsTheDifference() throws Exception {
        // An HTTP server whose clock is an hour behind
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Reads only the request line, then answers with an empty 200 whose Date is UTC now minus
        // one hour, in RFC 1123 form. It accepts a single client.
        Thread thread = new Thread(() -> {
            try (Socket client = server.accept()) {
                new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1));
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
            } catch (Exception exception) {
            }
        });
        // A daemon thread, so a thread still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        try (Socket socket = new Socket("127.0.0.1", TestServer.DEBUG_PORT)) {
            List<String> lines = TestServer.debugClient(socket, true);
            Thread.sleep(500);
            ConfigurationNtpHttp configuration = new ConfigurationNtpHttp();
            configuration.URL = "http://127.0.0.1:" + server.getLocalPort() + "/";
            configuration.timeout = 5000;
            configuration.maximumAllowedDelay = Integer.MAX_VALUE;
            configuration.polling = 3600;
            // Building the controller is enough to start it, since the test never calls anything
            // else on it.
            new ControllerNtpHttp(configuration);
            Pattern difference = Pattern.compile("NTP HTTP \\| Time difference = (\\d+) ms");
            // Accepts a logged difference within 5000 ms of 3600000 ms, one hour, to cover the
            // time between building the Date header and reading it. On failure, the captured lines
            // become the assertion message.
            assertTrue(TestServer.waitFor(10000, () -> lines.stream().anyMatch(line -> {
                Matcher matcher = difference.matcher(line);
                return matcher.find() && Math.abs(Long.parseLong(matcher.group(1)) - 3600000) < 5000;
            })), String.join("\n", lines));
        } finally {
            // Closing the server socket also ends a pending accept if no request came.
            server.close();
        }
    }
}
