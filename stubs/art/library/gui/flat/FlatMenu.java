// Stand-in for the maker's library, written for this project: a Swing menu whose text marks its mnemonic with &.
package art.library.gui.flat;

import art.library.gui.FlatGUI;

import javax.swing.JMenu;

public class FlatMenu extends JMenu {

    @Override
    public void setText(String text) {
        super.setText(FlatGUI.mnemonic(this, text));
    }
}
