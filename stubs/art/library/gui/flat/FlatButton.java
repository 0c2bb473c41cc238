// Stand-in for the maker's library, written for this project: a Swing button whose text marks its mnemonic with &.
package art.library.gui.flat;

import art.library.gui.FlatGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class FlatButton extends JButton {

    public static class Look {
        public Color colorForegroundSelected = new Color(0x3C, 0x8D, 0xD0);
        public Color colorForegroundRollover = new Color(0x60, 0x60, 0x60);
    }

    private final Look look = new Look();

    public FlatButton() {
    }

    public FlatButton(String text) {
        super(text);
    }

    @Override
    public void setText(String text) {
        super.setText(FlatGUI.mnemonic(this, text));
    }

    public void setIcon(URL url) {
        if (url != null) {
            setIcon(new ImageIcon(url));
        }
    }

    // The width the text and icon need.
    public int getStringWidth() {
        return getUI().getPreferredSize(this).width;
    }

    // A preferred height of 0 keeps the height the text and icon need.
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (size.height == 0) {
            size.height = getUI().getPreferredSize(this).height;
        }
        return size;
    }

    public Look getLook() {
        return look;
    }
}
