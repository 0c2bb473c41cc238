// Stand-in for the maker's library, written for this project: a Swing panel.
package art.library.gui.flat;

import javax.swing.JPanel;

public class FlatPanel extends JPanel {
}
