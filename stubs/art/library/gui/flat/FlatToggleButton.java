// Stand-in for the maker's library, written for this project: a Swing toggle button.
package art.library.gui.flat;

import javax.swing.JToggleButton;

public class FlatToggleButton extends JToggleButton {
}
