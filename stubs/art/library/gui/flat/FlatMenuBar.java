// Stand-in for the maker's library, written for this project: a Swing menu bar.
package art.library.gui.flat;

import javax.swing.JMenuBar;

public class FlatMenuBar extends JMenuBar {
}
