/*
 * Launches the server in a separate JVM from a temporary directory with its own configuration,
 * gathers its console output and checks the startup log, both listening ports and then a clean
 * exit. The tests run in order: the first needs the process alive, and the second makes it exit
 * through its standard input.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server run as its own process, on a copy of test.json with ports and databases of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {

    private static Process process;
    /**
     * Output lines with colour escape sequences removed. A CopyOnWriteArrayList is used because
     * the reader thread adds lines while the tests read them.
     */
    private static final List<String> output = new CopyOnWriteArrayList<>();

    /**
     * Runs Server.main, then Shared.exit when a line comes on the standard input.
     */
    public static class ExitOnInput {
        public static void main(String[] args) throws Exception {
            // Server.main returns once startup is done. The process then blocks on one line of
            // standard input before calling Shared.exit.
            Server.main(args);
            new BufferedReader(new InputStreamReader(System.in)).readLine();
            Shared.exit();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path directory = Files.createTempDirectory("server");
        // The copied configuration moves ports 17001 and 17002 to 17101 and 17102 and renames
        // databases from test_ to server_, so the child does not collide with the in-process test
        // server.
        Files.writeString(directory.resolve("other.json"), Files.readString(Path.of("test.json")).replace("17001", "17101").replace("17002", "17102").replace("/test_", "/server_"));
        Files.copy(Path.of("test.devices.json"), directory.resolve("other.devices.json"));
        // Uses the same java executable and class path as this JVM, runs headless, and starts
        // ExitOnInput with the configuration name other. Error output is merged into standard
        // output.
        process = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ExitOnInput.class.getName(), "other")
                .directory(directory.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(line -> output.add(line.replaceAll("\u001b\\[[0-9;]*m", ""))));
        reader.setDaemon(true);
        reader.start();
        // Startup counts as done when the listening port line appears, within 30 seconds. By then
        // the server has also written other.devices.database.json in its working directory.
        assertTrue(TestServer.waitFor(30000, () -> output.stream().anyMatch(line -> line.contains("Port = 17101"))), String.join("\n", output));
        assertTrue(new File(directory.toFile(), "other.devices.database.json").exists());
    }

    @AfterAll
    static void stop() {
        process.destroyForcibly();
    }

    @Test
    @Order(1)
    void startsEveryPartAndListens() throws Exception {
        String text = String.join("\n", output);
        assertTrue(text.contains("Version: 1.0.0 build 1"), text);
        // Each service logs a "Service : name" line followed by a tab-indented "Action : Starting"
        // line.
        for (String service : new String[] {"Listener LOGGER", "Controller status", "Controller process information", "Controller user permissions", "Controller listener"}) {
            assertTrue(text.contains("Service : " + service + "\n\tAction : Starting"), service);
        }
        assertTrue(text.contains("Action : Listening\n\tResource : Port = 17101"), text);
        // Both moved ports accept connections.
        new Socket("127.0.0.1", 17101).close();
        new Socket("127.0.0.1", 17102).close();
    }

    @Test
    @Order(2)
    void exitClosesTheControllersAndEnds() throws Exception {
        // Closing the stream after writing also ends the child's input, so its readLine returns
        // and Shared.exit runs.
        try (OutputStream input = process.getOutputStream()) {
            input.write("exit\n".getBytes());
        }
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        // Exit code 0 and the Finishing line for the process information controller show that
        // shutdown went through the controllers.
        assertEquals(0, process.exitValue());
        assertTrue(String.join("\n", output).contains("Service : Controller process information\n\tAction : Finishing"));
    }
}
