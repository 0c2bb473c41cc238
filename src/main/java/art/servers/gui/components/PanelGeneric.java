package art.servers.gui.components;

import art.library.gui.flat.FlatPanel;

/**
 * A panel of the window: its tab tells it when it is selected and deselected, the Reload button
 * reloads it and the window's timer calls it each second. Each does nothing until a panel overrides it.
 */
public class PanelGeneric extends FlatPanel {

    public void selection() {
    }

    public void deselection() {
    }

    public void reload() {
    }

    public void timer() {
    }
}
