// Stand-in for the maker's library, written for this project: a modal message (type 0) or yes/no question (type 1); 0 is yes.
package art.library.gui.flat;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class FlatDialog {

    // Without a display the message goes to the error output and the answer is no.
    public static int showDialog(Component parent, String title, String message, boolean modal, byte type) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message);
            return JOptionPane.CLOSED_OPTION;
        }
        if (type == 1) {
            return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION);
        }
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        return JOptionPane.OK_OPTION;
    }
}
