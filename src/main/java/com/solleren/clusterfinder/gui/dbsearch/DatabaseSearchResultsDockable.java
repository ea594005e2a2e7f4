/*
 * Provides a docking panel for database search results that cannot be closed, showing them in a
 * scrollable CompoundPanel. Each public method forwards to that single panel, so callers set,
 * read, filter or clear compounds through the dockable.
 */
package com.solleren.clusterfinder.gui.dbsearch;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.enums.TableRowSubset;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class DatabaseSearchResultsDockable extends DefaultSingleCDockable {
	private static final Icon icon = SwingComponents.loadSizedIcon("table",16);
	private CompoundPanel table;
	
	public DatabaseSearchResultsDockable() {
		// The same string serves as unique id and title, and the permissions allow minimize,
		// maximize and stacking.
		super("Database search results",icon,"Database search results",null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		
		this.setCloseable(false);
		setLayout(new BorderLayout(0, 0));
		
		table = new CompoundPanel();
		// Added without a constraint, so BorderLayout places the scroll pane in the center,
		// filling the dockable.
		add(new JScrollPane(table));
	}
	
	public void setCompounds(Collection<CompoundIdentity> compounds) {
		table.setCompounds(compounds);
	}
	
	public CompoundIdentity getSelectedCompound() {
		return table.getSelectedCompound();
	}
	
	public Collection<CompoundIdentity> getCompounds(TableRowSubset subset) {
		return table.getCompounds(subset);
	}

	public CompoundPanel getTable() {
		return table;
	}
	
	public void clearTable() {
		table.clearTable();
	}
}
