// Stand-in for the maker's library, written for this project: the look of the Swing windows.
package art.library.gui;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class FlatGUI {

    public static void initialise() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            for (Window window : Window.getWindows()) {
                SwingUtilities.updateComponentTreeUI(window);
            }
        } catch (Exception exception) {
        }
    }

    // "E&xit" shows as "Exit" with x as its mnemonic.
    public static String mnemonic(AbstractButton button, String text) {
        int index = text == null ? -1 : text.indexOf('&');
        if (index < 0 || index == text.length() - 1) {
            return text;
        }
        button.setMnemonic(text.charAt(index + 1));
        return text.substring(0, index) + text.substring(index + 1);
    }
}
