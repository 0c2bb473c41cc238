/*
 * Builds the central tabbed area of the server window: a process panel, a logger panel, a traces
 * panel and a historical traces panel are created, kept in a list and shown as tabs, and a Reload
 * button is put on the owning window's toolbar. The list drives every fan-out call: reload and the
 * periodic timer are passed to each panel in it in order. On a tab change all listed panels are
 * deselected before the shown one is selected and reloaded. Tabs added or removed later join or
 * leave the list as well.
 */
package art.servers.gui;

import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatTabbedPane;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.gui.components.PanelGeneric;
import art.servers.gui.components.PanelProcess;
import art.servers.gui.components.PanelTraces;
import art.servers.gui.components.PanelTracesHistorical;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ArticPanel extends PanelGeneric {
	public FlatTabbedPane flatTabbedPane = null;
	/**
	 * Panels that receive reload, timer and deselection calls, in the order their tabs were added;
	 * addTab and removeTab keep it in step with the pane.
	 */
	private List<PanelGeneric> lPanel = new ArrayList<PanelGeneric>();
	private FlatButton buttonReload = null;
	private ArticWindow window = null;
	
	public PanelProcess panelSystem = null;
	public PanelTraces panelLogger = null;
	public PanelTraces panelTraces = null;
	public PanelTracesHistorical panelTracesHistorical = null;
	
	public ArticPanel(ArticWindow window) {
		this.window = window;
		
		flatTabbedPane = new FlatTabbedPane();
		flatTabbedPane.allowTitleChange(false);
		
		panelSystem = new PanelProcess(window);
		lPanel.add(panelSystem);
		flatTabbedPane.addTab(Shared.getMessage("Process"), panelSystem);
		flatTabbedPane.addChangeListener(new MyChangeListener());

		panelLogger = new PanelTraces(window);
		lPanel.add(panelLogger);
		flatTabbedPane.addTab(Shared.getMessage("Logger"), panelLogger);
		flatTabbedPane.addChangeListener(new MyChangeListener());
		
		panelTraces = new PanelTraces(window);
		lPanel.add(panelTraces);
		flatTabbedPane.addTab(Shared.getMessage("Traces"), panelTraces);
		flatTabbedPane.addChangeListener(new MyChangeListener());
		
		panelTracesHistorical = new PanelTracesHistorical(window);
		lPanel.add(panelTracesHistorical);
		flatTabbedPane.addTab(Shared.getMessage("Traces historical"), panelTracesHistorical);
		flatTabbedPane.addChangeListener(new MyChangeListener());
		
		// Buttons
		buttonReload = new FlatButton(Shared.getMessage("&Reload"));
		buttonReload.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/arrows.png"));
		buttonReload.setPreferredSize(new Dimension(buttonReload.getStringWidth(), 0));
		
		buttonReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				reload();
			}
		});
		buttonReload.revalidate();

		// Lands on the window's own toolbar after the buttons the window added before building
		// this panel.
		window.addButtonMenu(buttonReload);
		window.addButtonSeparator();
		
		// General Panel
		this.setLayout(new BorderLayout());

		FlatPanel panel = new FlatPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(10, 5, 5, 5));
		panel.add(flatTabbedPane, BorderLayout.CENTER);
		add(panel, BorderLayout.CENTER);

		// Marks the first panel as selected directly, without the reload that the change listener
		// performs.
		lPanel.get(0).selection();
		flatTabbedPane.setSelectedIndex(0);
	}
	

	
	/**
	 * A new tab needs no listener of its own, since those registered in the constructor fire for
	 * any tab; they cast the shown tab to PanelGeneric, which this signature guarantees.
	 */
	public void addTab(String name, PanelGeneric panel) {
		lPanel.add(panel);
		flatTabbedPane.addTab(name, panel);
	}
	
	public void removeTab(String name) {
		// Titles are compared ignoring case, and the scan goes on past a match instead of stopping
		// at the first one.
		for (int i = 0; i < flatTabbedPane.getTabCount(); i++) {
			if (flatTabbedPane.getTitleAt(i).equalsIgnoreCase(name)) {
				// Take the panel before the tab goes, so the right one leaves the list
				Component component = flatTabbedPane.getComponentAt(i);
				flatTabbedPane.removeTabAt(i);
				
				lPanel.remove(component);
			}
		}
	}

	
	public ArticWindow getWindow() {
		return window;
	}
	
	public void reload() {
		// An exception from any panel ends the loop silently, so panels later in the list are not
		// reloaded on that call.
		try {
			for (PanelGeneric panel : lPanel) {
				panel.reload();
			}
		} catch (Exception e) {}
	}

	public void timer() {
		// Called each second by the window's timer while it is showing; as in reload, one failing
		// panel stops the tick for the rest of the list on that pass.
		try {
			for (PanelGeneric panel : lPanel) {
				panel.timer();
			}
		} catch (Exception e) {}
	}
	
	// ******************************************************************
	// CLASSES
	// ******************************************************************
	private class MyChangeListener implements ChangeListener {
		/**
		 * Deselecting every listed panel first leaves only the newly shown one selected, and
		 * reloading it makes the tab open with fresh data. The null check covers a pane with no
		 * tabs left.
		 */
		public void stateChanged(ChangeEvent e) {
			for (PanelGeneric panel : lPanel) {
				panel.deselection();
			}
			
			if (flatTabbedPane.getSelectedComponent() != null) {
				((PanelGeneric) flatTabbedPane.getSelectedComponent()).selection();
				((PanelGeneric) flatTabbedPane.getSelectedComponent()).reload();
			}
		}
	}
}
