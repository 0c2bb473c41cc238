/*
 * Footer panel whose clock label is refreshed on each timer call and on reload, while message sets
 * the left-hand text; the constructor fills the clock once so it never starts blank.
 */
package art.servers.gui.components;

import art.servers.Shared;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * The window's footer: a message on the left, the current date and time on the right.
 */
public class PanelClock extends PanelGeneric {

    private JLabel labelMessage = new JLabel();
    private JLabel labelClock = new JLabel();

    public PanelClock() {
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(2, 5, 2, 5));
        add(labelMessage, BorderLayout.CENTER);
        add(labelClock, BorderLayout.EAST);
        timer();
    }

    public void message(String text) {
        labelMessage.setText(text);
    }

    @Override
    public void reload() {
        timer();
    }

    @Override
    public void timer() {
        // The pattern goes through Shared.getMessage so a language's messages can supply their own
        // date format.
        SimpleDateFormat formato1 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss"));
        labelClock.setText(formato1.format(System.currentTimeMillis()));
    }
}
