/*
 * Drives the server's Swing window. After the shared server starts, it checks the title, the tab
 * titles, the toolbar buttons, the File menu and today's date on the clock. It then saves a trace
 * and polls the Traces tab, and the historical tab with a reload on each poll, until the trace
 * shows. Finally it fires a closing event, answers No in the question dialog and expects the
 * window to stay. With no window, the test is skipped rather than failed.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import art.library.gui.flat.FlatButton;
import art.servers.gui.ArticWindow;
import art.servers.gui.components.PanelClock;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window, under the display the tests run on (.ci/run gives them one).
 */
class WindowTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void theWindowShowsItsPartsAndAsksBeforeClosing() throws Exception {
        ArticWindow window = Shared.window;
        assumeTrue(window != null, "no display");
        assertTrue(TestServer.waitFor(10000, window::isShowing));
        assertEquals("Test server", window.getTitle());
        List<String> tabs = Arrays.asList(window.getArticPanel().flatTabbedPane.getTitleAt(0), window.getArticPanel().flatTabbedPane.getTitleAt(1),
                window.getArticPanel().flatTabbedPane.getTitleAt(2), window.getArticPanel().flatTabbedPane.getTitleAt(3));
        assertEquals(List.of("Process", "Logger", "Traces", "Traces historical"), tabs);
        // Buttons come in the tree order of the content pane. The menu bar is outside that pane,
        // so its items are not counted here.
        assertEquals(List.of("Exit", "Hide", "Reload"), TestServer.components(window.getContentPane(), FlatButton.class).stream().map(JButton::getText).toList());
        JMenu file = window.getJMenuBar().getMenu(0);
        assertEquals(List.of("File", "Hide", "Exit"), List.of(file.getText(), file.getItem(0).getText(), file.getItem(2).getText()));
        // The date is formatted in the default time zone and must begin one of the clock's labels.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(System.currentTimeMillis());
        PanelClock clock = TestServer.components(window.getContentPane(), PanelClock.class).get(0);
        assertTrue(TestServer.components(clock, JLabel.class).stream().anyMatch(label -> label.getText().startsWith(today)));

        // A trace reaches the Logger and Traces tabs, and the stored traces the historical one on reload
        Shared.traceInformation("Window probe", "Probing");
        // The first JList inside each tab panel is taken as its trace list.
        JList<?> traces = TestServer.components(window.getArticPanel().panelTraces, JList.class).get(0);
        assertTrue(TestServer.waitFor(5000, () -> contains(traces, "Window probe")));
        JList<?> historical = TestServer.components(window.getArticPanel().panelTracesHistorical, JList.class).get(0);
        // waitFor calls this about every 100 ms, so reload runs repeatedly until the stored trace
        // appears or 10 s pass.
        assertTrue(TestServer.waitFor(10000, () -> {
            window.reload();
            return contains(historical, "Window probe");
        }));

        // Closing asks first; answering no keeps the window
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        assertTrue(TestServer.waitFor(5000, () -> dialog() != null));
        JDialog dialog = dialog();
        JButton no = TestServer.components(dialog.getContentPane(), JButton.class).stream().filter(button -> button.getText().equals("No")).findFirst().get();
        // The click runs on the event thread and returns once it has been handled.
        SwingUtilities.invokeAndWait(no::doClick);
        assertTrue(TestServer.waitFor(5000, () -> dialog() == null));
        assertTrue(window.isShowing());
    }

    private static boolean contains(JList<?> list, String text) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // String.valueOf lets elements of any type be matched by their text, including null
            // elements.
            if (String.valueOf(list.getModel().getElementAt(i)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first showing JDialog is taken as the question. Window.getWindows also lists dialogs
     * that are already closed, so isShowing leaves those out.
     */
    private static JDialog dialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return (JDialog)window;
            }
        }
        return null;
    }
}
