/*
 * Builds the main window's menu bar with the Project, Tools, Panels, Settings and Help menus. Each
 * item sends its action to the one listener given to the constructor, with the command's name as
 * the action command, so the listener tells items apart by string. After construction,
 * updatePanelsMenu rebuilds the Panels menu from a map of panel states, and updateProjectActions
 * enables the save and close items only while a project is open. The layout-unlock check box is
 * kept across those rebuilds.
 */
package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class MainMenuBar extends JMenuBar {

	private static final long serialVersionUID = -6288875491040382193L;

	/**
	 * Icons are static, so they load once when the class is initialized and every menu bar
	 * instance shares them.
	 */
	private static final Icon saveIcon = SwingComponents.loadSizedIcon("save",24);
	private static final Icon saveAsTemplateIcon = SwingComponents.loadSizedIcon("saveAsTemplate",24);
	private static final Icon saveAsMultipartIcon = SwingComponents.loadSizedIcon("saveAsMultipart",24);
	private static final Icon saveSetupIcon = SwingComponents.loadSizedIcon("saveSetup",24);
	private static final Icon saveAsIcon = SwingComponents.loadSizedIcon("saveAs",24);

	private static final Icon openAsMultipartIcon = SwingComponents.loadSizedIcon("openAsMultipart",24);
	private static final Icon newProjectIcon = SwingComponents.loadSizedIcon("newProject",24);
	private static final Icon goToFolderIcon = SwingComponents.loadSizedIcon("goToFolder",24);
	private static final Icon closeIcon = SwingComponents.loadSizedIcon("close",24);

	private static final Icon calculatorIcon = SwingComponents.loadSizedIcon("calculator",24);
	private static final Icon adductListIcon = SwingComponents.loadSizedIcon("adductList",24);
	private static final Icon methodManagerIcon = SwingComponents.loadSizedIcon("methodManager",24);

	private static final Icon preferencesIcon = SwingComponents.loadSizedIcon("preferences",24);
	private static final Icon infoIcon = SwingComponents.loadSizedIcon("info",24);
	private static final Icon helpIcon = SwingComponents.loadSizedIcon("help",24);
	private static final Icon onlineHelpIcon = SwingComponents.loadSizedIcon("onlineHelp",24);
	
	private static final Icon shutdownIcon = SwingComponents.loadSizedIcon("shutdown",24);

	/**
	 * Platform modifier for menu shortcuts from AWT, read once; it is Ctrl on most systems and
	 * Command on macOS, so every accelerator below follows the platform's convention.
	 */
	private static final int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	
	/**
	 * Set first in the constructor because createMenuItem attaches it to each new item; if it were
	 * still null there, those items would have no listener.
	 */
	private ActionListener actionListener;
	private JMenu projectMenu;
	private JMenu toolsMenu;
	private JMenu panelsMenu;
	private JMenu settingsMenu;
	private JMenu helpMenu;

	/**
	 * Kept in a field because updatePanelsMenu removes every item from the Panels menu and must
	 * add this same check box back at the end.
	 */
	private JCheckBoxMenuItem unlockPanelLayoutMenuItem;
	
	private JMenuItem newProjectMenuItem;
	private JMenuItem openProjectWithSelectedResultsMenuItem;
	private JMenuItem saveProjectWithSelectedResultsMenuItem;
	private JMenuItem saveProjectWithoutResultsMenuItem;
	private JMenuItem saveProjectMenuItem;
	private JMenuItem saveProjectAsTemplateMenuItem;
	private JMenuItem saveProjectCopyMenuItem;
	private JMenuItem goToProjectFolderMenuItem;
	private JMenuItem closeProjectMenuItem;
	private JMenuItem exitMenuItem;
	
	
	private JMenuItem toolboxMenuItem;
	private JMenuItem showChemModEditorMenuItem;
	private JMenuItem showAssayManagerMenuItem;
	
	private JMenuItem preferencesMenuItem;
	
	private JMenuItem aboutMenuItem;
	private JMenuItem helpMenuItem;
	private JMenuItem onlineHelpMenuItem;

	
	/**
	 * Each menu is filled with its items and then added to the bar, so the order of the add calls
	 * sets the order of the menus from left to right.
	 */
	public MainMenuBar (ActionListener al)
	{
		this.actionListener = al;
		
		projectMenu = new JMenu ("Project");
		newProjectMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.NEW_PROJECT_COMMAND, newProjectIcon);
		newProjectMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutKeyMask));

		projectMenu.addSeparator();

		openProjectWithSelectedResultsMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.OPEN_PROJECT_WITH_SELECTED_RESULTS_DIALOG_COMMAND, openAsMultipartIcon);
		openProjectWithSelectedResultsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKeyMask));

		projectMenu.addSeparator();

		saveProjectMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.SAVE_PROJECT_COMMAND, saveIcon);
		saveProjectMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask));

		saveProjectAsTemplateMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.SAVE_PROJECT_TEMPLATE_COMMAND, saveAsTemplateIcon);
		saveProjectCopyMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.SAVE_PROJECT_COPY_COMMAND, saveAsIcon);
		saveProjectWithSelectedResultsMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.SAVE_PROJECT_WITH_SELECTED_RESULTS_DIALOG_COMMAND, saveAsMultipartIcon);
		// Shift plus the shortcut key and S, so it does not clash with plain save, which uses the
		// same key without Shift.
		saveProjectWithSelectedResultsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask | InputEvent.SHIFT_DOWN_MASK));

		saveProjectWithoutResultsMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.SAVE_PROJECT_WITHOUT_RESULTS_COMMAND, saveSetupIcon);

		projectMenu.addSeparator();
		
		goToProjectFolderMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.GO_TO_PROJECT_FOLDER_COMMAND, goToFolderIcon);
		goToProjectFolderMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, menuShortcutKeyMask));

		projectMenu.addSeparator();
		
		closeProjectMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.CLOSE_PROJECT_COMMAND, closeIcon);
		closeProjectMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, menuShortcutKeyMask));
		projectMenu.addSeparator();

		exitMenuItem = createMenuItem(projectMenu, ClusterFinderCommand.EXIT_COMMAND, shutdownIcon);
		exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, menuShortcutKeyMask));

		add(projectMenu);

		toolsMenu = new JMenu("Tools");
		toolboxMenuItem = createMenuItem(toolsMenu,
				ClusterFinderCommand.SHOW_MS_TOOLBOX_COMMAND, calculatorIcon);
		toolboxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, menuShortcutKeyMask));

		showChemModEditorMenuItem = createMenuItem(toolsMenu,
				ClusterFinderCommand.SHOW_CHEM_MOD_EDITOR_COMMAND, adductListIcon);

		showAssayManagerMenuItem = createMenuItem(toolsMenu,
				ClusterFinderCommand.SHOW_ASSAY_METHOD_MANAGER_COMMAND, methodManagerIcon);
		add(toolsMenu);

		panelsMenu = new JMenu("Panels");
		// The check box starts checked when DockablePanel reports an unlocked layout; that state
		// is read only here, so later changes must be reflected by whoever handles the command.
		unlockPanelLayoutMenuItem = new JCheckBoxMenuItem(ClusterFinderCommand.UNLOCK_PANEL_LAYOUT_COMMAND.getName(),!DockablePanel.isLocked());
		// This item is built by hand instead of through createMenuItem, which only makes plain
		// JMenuItems, but it gets the same action-command and listener wiring.
		unlockPanelLayoutMenuItem.setActionCommand(ClusterFinderCommand.UNLOCK_PANEL_LAYOUT_COMMAND.getName());
		unlockPanelLayoutMenuItem.addActionListener(actionListener);
		unlockPanelLayoutMenuItem.setToolTipText("Allow panels to be dragged to new positions or out of the window. Resizing panels against each other is always allowed.");
		panelsMenu.add(unlockPanelLayoutMenuItem);
		add(panelsMenu);
		
		

		settingsMenu = new JMenu("Settings");
		preferencesMenuItem = createMenuItem(settingsMenu, ClusterFinderCommand.EDIT_PREFERENCES_COMMAND, preferencesIcon);
		preferencesMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, menuShortcutKeyMask));
		add(settingsMenu);

		helpMenu = new JMenu("Help");
		helpMenuItem = createMenuItem(helpMenu, ClusterFinderCommand.SHOW_HELP_COMMAND, helpIcon);
		onlineHelpMenuItem = createMenuItem(helpMenu, ClusterFinderCommand.SHOW_ONLINE_HELP_COMMAND, onlineHelpIcon);
		// The About item is not kept in a field because no method changes it later.
		createMenuItem(helpMenu, ClusterFinderCommand.SHOW_ABOUT_BOX_COMMAND, infoIcon);

		add(helpMenu);
	}
	
	/**
	 * The label and the action command are both the command's name, so renaming a command changes
	 * the text the user sees and the string the listener receives.
	 */
	private JMenuItem createMenuItem (JMenu parent, ClusterFinderCommand command, Icon icon)
	{
		JMenuItem item = new JMenuItem(command.getName());
		item.setActionCommand(command.getName());
		item.addActionListener(actionListener);
		item.setIcon(icon);
		parent.add(item);
		return item;
	}
	
	public boolean isPanelLayoutUnlocked ()
	{
		// The null check covers a call made before the constructor has created the check box; in
		// that case the method returns false.
		return unlockPanelLayoutMenuItem!=null && unlockPanelLayoutMenuItem.isSelected();
	}
	
	// Rebuilds the panels menu with one check box per panel present in the map, followed by the layout lock item
	public void updatePanelsMenu (Map<CFPanels,Boolean> map)
	{
		// removeAll also drops the unlock check box and any separator, which is why both are added
		// back after the loop.
		panelsMenu.removeAll();
		// Looping over the enum rather than over the map puts the items in enum order, whatever
		// order the map's keys have, and ignores map keys for which no loop step exists.
		for (CFPanels p : CFPanels.values())
		{
			// A panel that is missing from the map or mapped to null gets no item. Example:
			// {A=true, B=false} gives two items, A checked and B unchecked, followed by a
			// separator and the unlock check box.
			if (map.get(p)!=null)
			{
				// Unboxing map.get(p) is safe here because the check above rules out null.
				JCheckBoxMenuItem mi = new JCheckBoxMenuItem(p.getName(),map.get(p));
				mi.addActionListener(actionListener);
				// The panel's name is the action command, so the shared listener has to tell panel
				// toggles apart from menu commands by that string.
				mi.setActionCommand(p.getName());
				panelsMenu.add(mi);
			}
		}
		panelsMenu.addSeparator();
		panelsMenu.add(unlockPanelLayoutMenuItem);
	}
	

	/**
	 * Enabled state depends only on whether a project is present; items not set here keep whatever
	 * state they already have.
	 */
	public void updateProjectActions(ClusterFinderProject currentProject, AssayMethod activeAssay) {

		saveProjectWithSelectedResultsMenuItem.setEnabled(currentProject != null);
		saveProjectWithoutResultsMenuItem.setEnabled(currentProject != null);
		saveProjectMenuItem.setEnabled(currentProject != null);
		saveProjectAsTemplateMenuItem.setEnabled(currentProject != null);
		saveProjectCopyMenuItem.setEnabled(currentProject != null);
		closeProjectMenuItem.setEnabled(currentProject != null);

	}
}
