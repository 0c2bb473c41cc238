/*
 * Helpers shared by the server tests. start drops the devices tables in both test databases, then
 * runs Server.main with "test" at most once per JVM, so each test class can call it first. The
 * JDBC helpers open a new PostgreSQL connection on port 5433 for each call and close it
 * afterwards. waitFor polls a condition, debugClient collects a socket's lines on a background
 * thread, and components searches a Swing tree.
 */
package art.servers;

import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationInformation;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the server of test.json once for all the tests, as Server does, on tables the schema
 * scripts create anew.
 */
public class TestServer {

    public static final int LISTENER_PORT = 17001;
    public static final int DEBUG_PORT = 17002;

    /**
     * Read and written only inside the synchronized start, so test classes starting at the same
     * moment still run main just once.
     */
    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (!started) {
            // Both drops run before Server.main, so the server finds the tables missing; CASCADE
            // also drops objects that depend on the historical tables.
            update("test_timeless", "DROP TABLE IF EXISTS devices");
            update("test_historical", "DROP TABLE IF EXISTS devices, actions, traces, eventstrolley CASCADE");
            Server.main(new String[] {"test"});
            // Set only after main returns, so if main throws, the next call to start tries again.
            started = true;
        }
    }

    /**
     * An application device served by this listener.
     */
    public static Application application(String identifier, int number, String group) {
        Application application = new Application(identifier);
        application.information = new ApplicationInformation();
        application.information.identifier = identifier;
        application.information.number = number;
        application.information.group = group;
        application.information.serverAddress = "127.0.0.1";
        // Devices built here point at the listener port, on the local host.
        application.information.serverPort = LISTENER_PORT;
        return application;
    }

    public static Connection connect(String database) throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5433/" + database, "art", "art");
    }

    public static void update(String database, String sql) throws Exception {
        try (Connection connection = connect(database); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    /**
     * Reads the first column of the first row only, so it suits single-value queries such as
     * COUNT(*).
     */
    public static long count(String database, String sql) throws Exception {
        try (Connection connection = connect(database); Statement statement = connection.createStatement(); ResultSet resultset = statement.executeQuery(sql)) {
            resultset.next();
            return resultset.getLong(1);
        }
    }

    /**
     * The condition is checked before the deadline, so it runs at least once even with 0 ms. After
     * that it is checked about every 100 ms, for example about 50 times for 5000 ms. The result is
     * true as soon as it holds, and false once the deadline has passed with it still false.
     */
    public static boolean waitFor(long milliseconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    /**
     * A client of the debug listener keeping every line it receives, without colours when asked.
     */
    public static List<String> debugClient(Socket socket, boolean plain) {
        // A copy-on-write list, because the reader thread adds lines while the test thread reads
        // them.
        List<String> lines = new CopyOnWriteArrayList<>();
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null;) {
                    // The pattern removes ANSI colour sequences such as ESC[0;31m.
                    lines.add(plain ? line.replaceAll("\u001b\\[[0-9;]*m", "") : line);
                }
            } catch (Exception exception) {
            }
            // Added after the stream ends or a read fails, since the catch swallows the error.
            // Callers can wait for this marker.
            lines.add("CLOSED");
        });
        // A daemon thread, so an open socket never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return lines;
    }

    /**
     * The components of a class inside a container, at any depth.
     */
    public static <T> List<T> components(Container container, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (clazz.isInstance(component)) {
                result.add(clazz.cast(component));
            }
            // A matching container is both added and searched, so nested matches are returned too,
            // each parent before its children.
            if (component instanceof Container) {
                result.addAll(components((Container)component, clazz));
            }
        }
        return result;
    }
}
