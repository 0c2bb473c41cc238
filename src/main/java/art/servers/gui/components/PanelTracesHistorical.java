/*
 * Replaces the inherited list on each reload with the last 100 traces read for the current
 * language and application name, added one by one through addTrace.
 */
package art.servers.gui.components;

import art.library.model.transactions.traces.Trace;
import art.servers.Shared;
import art.servers.gui.ArticWindow;

import javax.swing.SwingUtilities;

/**
 * The last traces of this application stored in the database, read again on each reload.
 */
public class PanelTracesHistorical extends PanelTraces {

    private static final int TRACES = 100;

    public PanelTracesHistorical(ArticWindow window) {
        super(window);
    }

    @Override
    public void reload() {
        try {
            final java.util.List<Trace> traces = Shared.model.getLastTraces(Shared.getLanguage(), Shared.getApplicationName(), TRACES);
            // invokeLater runs tasks in the order they are queued, so this clear runs before the
            // additions that addTrace queues below.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    lines.clear();
                }
            });
            // Added from the end of the returned list back to its start; if the read throws,
            // nothing has been cleared and the old lines stay.
            for (int i = traces.size() - 1; i >= 0; i--) {
                addTrace(traces.get(i));
            }
        } catch (Exception e) {
        }
    }
}
