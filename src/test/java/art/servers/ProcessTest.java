/*
 * Checks that the process information controller keeps refreshing the status figures for system,
 * memory, threads and runtime. When there is a window, it also checks that those figures appear in
 * its tables. The status object is fetched once and then polled, so the controller has to update
 * that same object in place.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import art.library.gui.flat.FlatTableInput;
import art.library.model.devices.application.ApplicationStatus;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Searches every FlatTableInput under the window's content pane for a row whose first column
     * equals the name and whose second column matches the value when both are compared as text.
     */
    private static boolean shown(String name, Object value) {
        for (FlatTableInput table : TestServer.components(Shared.window.getContentPane(), FlatTableInput.class)) {
            for (int row = 0; row < table.getRowCount(); row++) {
                if (table.getValueAt(row, 0).equals(name) && String.valueOf(table.getValueAt(row, 1)).equals(String.valueOf(value))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void processFiguresRefreshEachSecondAndShowInTheProcessTab() throws Exception {
        ApplicationStatus status = Shared.controllerProcessInformation.getApplicationStatus();
        // The first refresh has to happen within three seconds, before any system figures exist.
        assertTrue(TestServer.waitFor(3000, () -> status.system != null));
        long timestamp = status.system.timestamp;
        // A later system timestamp shows that another refresh ran within three seconds.
        assertTrue(TestServer.waitFor(3000, () -> status.system.timestamp > timestamp));
        assertTrue(status.memory.usedMemory > 0);
        assertTrue(status.thread.threadCount > 0);
        assertTrue(status.runtime.upTime > 0);
        // The system's load average per processor, where the system gives one
        OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
        // Calling update directly brings the figure up to date just before the comparison. The
        // 0.05 delta covers the load changing between the two readings.
        Shared.controllerProcessInformation.update();
        assertEquals(system.getSystemLoadAverage() / system.getAvailableProcessors(), status.system.systemLoadAverage, 0.05);
        // Without a display the window is null, and the rest of the test is skipped rather than
        // failed.
        assumeTrue(Shared.window != null, "no display");
        assertTrue(TestServer.waitFor(5000, () -> shown("Available processors", Runtime.getRuntime().availableProcessors()) && shown("Name", System.getProperty("os.name"))));
    }
}
