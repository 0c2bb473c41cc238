// Stand-in for the maker's library, written for this project: a window with a menu bar, a toolbar of buttons, a content area and a footer.
package art.library.gui.flat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;

public class FlatWindow extends JFrame {

    private JToolBar toolbar = new JToolBar();

    public FlatWindow() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolbar, BorderLayout.NORTH);
    }

    public void setIcon(URL url) {
        if (url != null) {
            setIconImage(new ImageIcon(url).getImage());
        }
    }

    public void setMenuBar(FlatMenuBar menuBar) {
        setJMenuBar(menuBar);
    }

    public void setMenuButtons(JToolBar toolbar) {
        getContentPane().remove(this.toolbar);
        this.toolbar = toolbar;
        getContentPane().add(toolbar, BorderLayout.NORTH);
    }

    public void addButtonMenu(JButton button) {
        toolbar.add(button);
    }

    public void addButtonSeparator() {
        toolbar.addSeparator();
    }

    public void setContent(Component content) {
        getContentPane().add(content, BorderLayout.CENTER);
    }

    public void setFooter(Component footer, Dimension size) {
        footer.setPreferredSize(size);
        getContentPane().add(footer, BorderLayout.SOUTH);
    }
}
