// Stand-in for the maker's library, written for this project: Swing tabs whose titles the user may rename by double click when allowed.
package art.library.gui.flat;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class FlatTabbedPane extends JTabbedPane {

    private boolean titleChange = true;

    public FlatTabbedPane() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int index = indexAtLocation(event.getX(), event.getY());
                if (titleChange && event.getClickCount() == 2 && index >= 0) {
                    String title = JOptionPane.showInputDialog(FlatTabbedPane.this, getTitleAt(index));
                    if (title != null) {
                        setTitleAt(index, title);
                    }
                }
            }
        });
    }

    public void allowTitleChange(boolean allow) {
        titleChange = allow;
    }
}
