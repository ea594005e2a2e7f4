/*
 * Builds the right-click menu of the library feature table from seven ClusterFinderCommand entries
 * in three groups split by separators: duplicate and delete, then the database searches by
 * accession, mass and formula, then ratio pair and MS/MS adducts. Every item is made by addItem
 * and reports to the one listener passed to the constructor, so that listener decides what each
 * command does.
 */
package com.solleren.clusterfinder.gui.mslib;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.CREATE_LIBRARY_FEATURES_RATIO_PAIR_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.DELETE_LIBRARY_FEATURES_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.DUPLICATE_LIBRARY_FEATURE_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.POPULATE_MSMS_ADDUCTS_FOR_SELECTED_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.SEARCH_FEATURE_ACCESSION_IN_DATABASE_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.SEARCH_FEATURE_FORMULA_IN_DATABASE_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.SEARCH_FEATURE_MASS_IN_DATABASE_COMMAND;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context menu of the library feature table; each item's label is also its action command and
 * goes to the library panel that handles it.
 */
public class FeatureTablePopupMenu extends JPopupMenu {

	private static final long serialVersionUID = -3386190287113850862L;

	/**
	 * The icons are static, so they are loaded once for every menu of this class, at 24 pixels;
	 * the three database search items share DB_LOOKUP_ICON.
	 */
	private static final Icon DUPLICATE_ICON = SwingComponents.loadSizedIcon("duplicateLibrary", 24);
	private static final Icon DELETE_ICON = SwingComponents.loadSizedIcon("removeCompound", 24);
	private static final Icon DB_LOOKUP_ICON = SwingComponents.loadSizedIcon("dbLookup", 24);
	private static final Icon RATIO_ICON = SwingComponents.loadSizedIcon("ratio", 24);
	private static final Icon MSMS_ICON = SwingComponents.loadSizedIcon("msms", 24);

	private JMenuItem duplicateFeatureMenuItem;
	private JMenuItem deleteFeaturesMenuItem;
	private JMenuItem searchAccessionMenuItem;
	private JMenuItem searchMassMenuItem;
	private JMenuItem searchFormulaMenuItem;
	private JMenuItem createRatioPairMenuItem;
	private JMenuItem populateMsmsAdductsMenuItem;

	/**
	 * Items appear in the order they are added here, so moving a line moves the item in the menu,
	 * and each addSeparator starts a new group.
	 */
	public FeatureTablePopupMenu(ActionListener commandListener) {
		super();

		duplicateFeatureMenuItem = addItem(DUPLICATE_LIBRARY_FEATURE_COMMAND, DUPLICATE_ICON, commandListener);
		deleteFeaturesMenuItem = addItem(DELETE_LIBRARY_FEATURES_COMMAND, DELETE_ICON, commandListener);
		addSeparator();
		searchAccessionMenuItem = addItem(SEARCH_FEATURE_ACCESSION_IN_DATABASE_COMMAND, DB_LOOKUP_ICON, commandListener);
		searchMassMenuItem = addItem(SEARCH_FEATURE_MASS_IN_DATABASE_COMMAND, DB_LOOKUP_ICON, commandListener);
		searchFormulaMenuItem = addItem(SEARCH_FEATURE_FORMULA_IN_DATABASE_COMMAND, DB_LOOKUP_ICON, commandListener);
		addSeparator();
		createRatioPairMenuItem = addItem(CREATE_LIBRARY_FEATURES_RATIO_PAIR_COMMAND, RATIO_ICON, commandListener);
		populateMsmsAdductsMenuItem = addItem(POPULATE_MSMS_ADDUCTS_FOR_SELECTED_COMMAND, MSMS_ICON, commandListener);
	}

	/**
	 * Every item goes through this one call, so all items get the same remaining arguments to
	 * createMenuItemFull and only the command and icon differ; a new entry needs just one more
	 * line in the constructor.
	 */
	private JMenuItem addItem(ClusterFinderCommand command, Icon icon, ActionListener listener) {
		return SwingComponents.createMenuItemFull(this, command.getName(), listener, command.getName(), 0, false, icon);
	}
}
