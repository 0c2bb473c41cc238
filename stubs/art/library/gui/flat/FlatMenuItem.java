// Stand-in for the maker's library, written for this project: a Swing menu item whose text marks its mnemonic with &.
package art.library.gui.flat;

import art.library.gui.FlatGUI;

import javax.swing.JMenuItem;

public class FlatMenuItem extends JMenuItem {

    @Override
    public void setText(String text) {
        super.setText(FlatGUI.mnemonic(this, text));
    }
}
