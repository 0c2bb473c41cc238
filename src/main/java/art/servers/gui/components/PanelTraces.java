/*
 * Shows traces and notes as one text line each in a scrolling list. addTrace formats on the
 * calling thread, then queues the list change on the Swing event thread, which drops the oldest
 * line past the cap and scrolls to the end. Objects other than a Trace or a Note are ignored.
 */
package art.servers.gui.components;

import art.library.model.transactions.traces.Note;
import art.library.model.transactions.traces.Trace;
import art.servers.Shared;
import art.servers.gui.ArticWindow;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A live list of the traces and notes handed in, newest last, keeping the latest ones.
 */
public class PanelTraces extends PanelGeneric {

    private static final int MAXIMUM_LINES = 1000;

    protected DefaultListModel<String> lines = new DefaultListModel<String>();
    private JList<String> list = new JList<String>(lines);

    public PanelTraces(ArticWindow window) {
        setLayout(new BorderLayout());
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    public void addTrace(Object object) {
        final String line = format(object);
        if (line == null) {
            return;
        }
        // The model is changed only on the event thread, as Swing requires, so addTrace may be
        // called from any thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                lines.addElement(line);
                if (lines.size() > MAXIMUM_LINES) {
                    lines.remove(0);
                }
                list.ensureIndexIsVisible(lines.size() - 1);
            }
        });
    }

    private String format(Object object) {
        SimpleDateFormat formato1 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));
        if (object instanceof Trace) {
            Trace trace = (Trace)object;
            // The resource and its separator appear only when resource is non-null; otherwise the
            // line reads "time | service | action | result".
            return formato1.format(trace.timestamp) + " | " + trace.service + " | " + trace.action + " | " + (trace.resource != null ? trace.resource + " | " : "") + trace.result;
        } else if (object instanceof Note) {
            Note note = (Note)object;
            return formato1.format(note.timestamp) + " | " + note.message;
        }
        return null;
    }
}
