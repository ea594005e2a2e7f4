/*
 * Builds a context menu for the formula table with an item for the
 * add-selected-formula-as-neutral-loss command, sent to the listener passed in. The command's name
 * is used for both string arguments of the menu item helper, so the listener tells this item apart
 * by that name.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

public class FormulaPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -4104038600163809031L;

	private static final Icon ADDUCT_LIST_ICON = SwingComponents.loadSizedIcon(
			"adductList", 24);
	private static final Icon SEARCH_FORMULA_ICON = SwingComponents
			.loadSizedIcon("searchDatabaseByFormula", 24);

	private JMenuItem addSelectedToLibraryMenuItem;
	private JMenuItem searchFeatureFormulaAgainstDatabaseMenuItem;

	public FormulaPopupMenu(ActionListener listener) {
		super();

		addSelectedToLibraryMenuItem = SwingComponents
				.createMenuItemWithCommand(this,
						ClusterFinderCommand.ADD_SELECTED_FORMULA_AS_NEUTRAL_LOSS
								.getName(), listener,
						ClusterFinderCommand.ADD_SELECTED_FORMULA_AS_NEUTRAL_LOSS
								.getName());
		// The icon is set on the item that the helper returns.
		addSelectedToLibraryMenuItem.setIcon(ADDUCT_LIST_ICON);

	}
}
