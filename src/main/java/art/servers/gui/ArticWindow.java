/*
 * Main server window: a frame with a File menu, a toolbar, the tabbed ArticPanel as content, a
 * clock footer and, where the platform supports it, a system tray icon. The constructor builds
 * these in a fixed order, loads them once, then starts a one-second Swing timer whose ticks go to
 * the footer and the panel while the window is showing. Objects passed to addTrace are routed to
 * the panel's logger and trace views. Closing the frame and choosing Exit from the menu or toolbar
 * ask for confirmation before shutting down through Shared.exit, while the tray's Exit skips the
 * question; the Hide actions only make the window invisible.
 */
package art.servers.gui;

import art.library.gui.FlatGUI;
import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatDialog;
import art.library.gui.flat.FlatMenu;
import art.library.gui.flat.FlatMenuBar;
import art.library.gui.flat.FlatMenuItem;
import art.library.gui.flat.FlatToggleButton;
import art.library.gui.flat.FlatWindow;
import art.library.model.transactions.traces.Trace;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.gui.components.PanelClock;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ArticWindow extends FlatWindow {
	/**
	 * Refers to this same window so the anonymous listeners can reach it by a plain field.
	 */
	protected ArticWindow  window;
	/**
	 * Receives names forwarded by MyActionListener; it stays null until setMenuListener is called,
	 * and while null nothing is forwarded.
	 */
	protected MenuListener menuListener;
	protected MyActionListener myActionListener;
	
	/**
	 * A Swing timer, so its ticks run on the event dispatch thread together with the rest of the
	 * GUI work.
	 */
	protected Timer secondTimer = null;
	
	private FlatButton buttonExit = null;
	private FlatButton buttonHide = null;
	
	private FlatMenuItem menuExit = null;
	private FlatMenuItem menuHide = null;
	
	private PanelClock panelReloj;

	private ArticPanel articPanel;
	
	// ******************************************************************
	// GUI
	// ******************************************************************
	@SuppressWarnings("serial")
	public ArticWindow() {
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		window = this;
		myActionListener = new MyActionListener();

		// Se indica el icono de la ventana
		setIcon(Resources.getResourceURL(Shared.configuration.general.windowIcon));
		setTitle(Shared.configuration.general.windowTitle);
		// Replaces the EXIT_ON_CLOSE set above, so the close box goes only through the
		// confirmation added at the end of the constructor.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		secondTimer = new Timer (1000, 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						timer();
					}
				}
		);

		// Toolbar buttons must exist before content(): building ArticPanel appends its Reload
		// button through addButtonMenu, so the toolbar reads Exit, Hide, separator, Reload,
		// separator.
		menuWindow();
		menuBar();		
		menuButtons();	
		
		content();
		footer();
		
		// Uses both articPanel and panelReloj, so it must follow content() and footer(); the timer
		// starts only afterwards because its ticks use the same two objects.
		reload();
		
		secondTimer.start();
		systemTray();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				int answer = FlatDialog.showDialog(ArticWindow.this, Shared.getMessage("Closing"), Shared.getMessage("Do you really want to close?"), true, (byte) 1);
				// Only an answer of 0 exits, and unlike salir this path logs no finishing trace
				// first.
				if (answer == 0) {
					Shared.exit();
				}
			}
		});
	}

	/**
	 * Every object reaches the logger panel; only Trace instances also go to the traces panel.
	 */
	public void addTrace(Object object) {
		if (object instanceof Trace) {
			articPanel.panelTraces.addTrace(object);
		}
		
		articPanel.panelLogger.addTrace(object);
	}

	public ArticPanel getArticPanel() {
		return articPanel;
	}

	// ******************************************************************
	// MENU
	// ******************************************************************
	private void menuWindow() {
	}
	
	private void menuBar() {
		FlatMenuBar menuBar =  new FlatMenuBar();
			FlatMenu menu = new FlatMenu();
			menu.setText(Shared.getMessage("&File"));
			
				menuExit = new FlatMenuItem();
				menuExit.setText(Shared.getMessage("E&xit"));
				menuExit.addActionListener(
						new java.awt.event.ActionListener() {
							public void actionPerformed(java.awt.event.ActionEvent evt) {
								salir(true);
							}
						});
				
				menuHide = new FlatMenuItem();
				menuHide.setText(Shared.getMessage("&Hide"));
				menuHide.addActionListener(
						new java.awt.event.ActionListener() {
							public void actionPerformed(java.awt.event.ActionEvent evt) {
								// Hiding keeps the process running; the tray's Show item can bring
								// the window back.
								window.setVisible(false);
							}
						});
				
				menu.add(menuHide);
				menu.addSeparator();
				menu.add(menuExit);
				
				menuBar.add(menu);
				
		setMenuBar(menuBar);
	}
	
	// ******************************************************************
	// BUTTONS
	// ******************************************************************
	private void menuButtons() {
		JToolBar toolbar = new JToolBar();
			setMenuButtons(toolbar);
			
			// Exit
			buttonExit = new FlatButton(Shared.getMessage("E&xit"));
			buttonExit.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/exit10.png"));
			buttonExit.setPreferredSize(new Dimension(buttonExit.getStringWidth(), 0));
			
			buttonExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					salir(true);
				}
			});

			// Hide
			buttonHide = new FlatButton(Shared.getMessage("&Hide"));
			buttonHide.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/hide.png"));
			buttonHide.setPreferredSize(new Dimension(buttonHide.getStringWidth(), 0));
			
			buttonHide.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					window.setVisible(false);
				}
			});

			addButtonMenu(buttonExit);
			addButtonMenu(buttonHide);

		addButtonSeparator();
	}

	// ******************************************************************
	// FOOTER PANEL
	// ******************************************************************
	private void footer() {
		panelReloj = new PanelClock();
		setFooter(panelReloj, new Dimension(24,24));
	}
	
	public void messageFooter(String txt) {
		panelReloj.message(txt);
	}
	
	// ******************************************************************
	// MAIN PANEL
	// ******************************************************************
	private void content() {
		articPanel = new ArticPanel(this);
		setContent(articPanel);
		
		articPanel.selection();
	}
	
	// ******************************************************************
	// METHODS
	// ******************************************************************
	private void salir(boolean preguntar) {
		if (preguntar) {
			int respuesta = FlatDialog.showDialog(this, Shared.getMessage("Closing"), Shared.getMessage("Do you really want to close?"), true, (byte) 1); 
			if (respuesta != 0) {
				return;
			}
		}
		
		Shared.traceInformation(Shared.getMessage("Graphic interface"), "Finishing");
		Shared.exit();
	}
	
	public void reload() {
		articPanel.reload();
		panelReloj.reload();
	}
	
	public void grants() {
	}
	
	public void help() {
	}
	
	public void timer() {
		// A hidden window skips the per-second updates of the clock and the panels.
		if (isShowing()) {
			panelReloj.timer();
			articPanel.timer();
		}
	}
	
	public void edit(boolean edita) {
	}

	// ******************************************************************
	// MENULISTENER
	// ******************************************************************
	public abstract class MenuListener {
		public abstract void menuSelection(String name);
	}
	
	public void setMenuListener(MenuListener menuListener) {
		this.menuListener = menuListener;
	}
	
	public MenuListener getMenuListener() {
		return menuListener;
	}
	
	/**
	 * Turns the event source into its component name and hands it to the current MenuListener; a
	 * source that is not one of the three flat button types, an unnamed component or an unset
	 * listener produces no call.
	 */
	private class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String name = null;
            if( e.getSource() instanceof FlatMenuItem ) {
            	FlatMenuItem menuItem = (FlatMenuItem)e.getSource();
            	name = menuItem.getName();
            } else if( e.getSource() instanceof FlatButton ) {
            	FlatButton button = (FlatButton)e.getSource();
            	name = button.getName();
            } else if( e.getSource() instanceof FlatToggleButton ) {
            	FlatToggleButton button = (FlatToggleButton)e.getSource();
            	name = button.getName();
            }
            
            MenuListener listener = window.getMenuListener();
            if (name !=  null && listener != null) {
            	listener.menuSelection(name);
            }
		}
	}

	// ******************************************************************
	// GUI
	// ******************************************************************
	public void startGUI() {
		// Runs showGUI on the event dispatch thread with platform placement, so callers on other
		// threads do not touch Swing directly.
		Runnable interfaz = new Runnable() {
			public void run() {
				showGUI(true);
			}
		};
		SwingUtilities.invokeLater(interfaz);
	}

	public void showGUI(int x, int y, int w, int h, boolean resizable, boolean automaticSystemLocation) {
		 // Set the position of the window								
        setLocation(x, y);
        
        // Set after setLocation, this lets the platform pick the position in place of x and y.
        if (automaticSystemLocation) {
    		setLocationByPlatform(true);
    	}

		// Size
        setPreferredSize(new Dimension(w, h));
        
        // Resizable
        setResizable(resizable);
        
        // Show
        setVisible(true);
        // Packing after setVisible resizes the shown frame to the preferred size set above.
        pack();
	}

	public void showGUI(boolean automaticSystemLocation) {
		// The window opens at the mouse pointer and fills the rest of the default screen to the
		// right of and below it.
		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        
        int x = (int) pointerInfo.getLocation().getX();
        int y = (int) pointerInfo.getLocation().getY();
        
        int screenWidth = gd.getDisplayMode().getWidth();
        int screenHeight = gd.getDisplayMode().getHeight();
        
        // Example: on a 1920x1080 screen with the pointer at (500, 300), w = 1420 and h = 780; the
        // modulo folds a pointer at x = 2420 back to 500, giving the same width of 1420.
        int w = screenWidth - (x % screenWidth);
        int h = screenHeight - (y % screenHeight);
        
		 // Set the position of the window								
        setLocation(x, y);
        
        if (automaticSystemLocation) {
    		setLocationByPlatform(true);
    	}

		// Size
        setPreferredSize(new Dimension(w, h));
        
        // Resizable
        setResizable(true);
        
        // Show
        setVisible(true);
        pack();
	}
	

	// SystemTray
	private SystemTray tray = null;
	private TrayIcon trayIcon = null;
	/**
	 * Instance field initialisers run before the constructor body, so this icon is loaded, and
	 * tray and trayIcon are null, before systemTray() is called.
	 */
	private Image icon_STATUS = Resources.getResourceImage("data/" + Shared.getApplicationName() + "/icons/16x16/status-white.png");
	
	private void systemTray() {
		try {
			// Without tray support the window simply has no tray icon; any exception while
			// building it is swallowed the same way.
			if (!SystemTray.isSupported()) {
				return;
			}
			
			final PopupMenu popup = new PopupMenu();
			trayIcon = new TrayIcon(icon_STATUS, Shared.configuration.general.windowTitle);
			trayIcon.setPopupMenu(popup);
			tray = SystemTray.getSystemTray();
			
			MenuItem aboutItem = new MenuItem(Shared.configuration.general.windowTitle);
			// Bold marks the title entry, which has no action attached.
			aboutItem.setFont(this.getFont().deriveFont(Font.BOLD));
			MenuItem lookItem = new MenuItem(Shared.getMessage("Look"));
			MenuItem showItem = new MenuItem(Shared.getMessage("Show"));
			MenuItem hideItem = new MenuItem(Shared.getMessage("Hide"));
			MenuItem exitItem = new MenuItem(Shared.getMessage("Exit"));
			
			popup.add(aboutItem);
			popup.addSeparator();
			popup.add(lookItem);
			popup.addSeparator();
			popup.add(showItem);
			popup.add(hideItem);
			popup.addSeparator();
			popup.add(exitItem);
			
			/*
			 * CHANGE LOOK SYSTEM
			 */
        	lookItem.addActionListener( new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				// Re-runs the flat look initialisation and repaints this window so the change
    				// shows.
    				FlatGUI.initialise();
    				repaint();
    			}
    		});

			/*
			 * SHOW SYSTEM
			 */
			showItem.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Resetting the state to NORMAL restores a minimised window before it is made
					// visible.
					window.setExtendedState(JFrame.NORMAL);
					window.setVisible(true);
					
				}
			});
			
			/*
			 * HIDE SYSTEM
			 */
        	hideItem.addActionListener( new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				window.setVisible(false);
    			}
    		});
        	
			/*
			 * EXIT SYSTEM
			 */
        	exitItem.addActionListener( new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				// Exits without the confirmation dialog.
    				salir(false);
    			}
    		});

			// Added last, so the icon appears only once its menu and listeners are in place.
			tray.add(trayIcon);
		} catch (Exception e1) {
		}
	}
}
