/*
 * Shows the detected compounds table in a dockable that cannot be closed but can be minimized,
 * maximized or stacked. The table sits in a scroll pane, and the caller's selection listener is
 * attached to the table's selection model. clearTable and setBins pass straight through to the
 * table, so callers can refresh it through the dockable alone.
 */
package com.solleren.clusterfinder.gui.cf.b.c.compounds;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/**
 * Dockable with a table of detected IROA bins
 * 
 *
 */
public class CompoundDockable extends DefaultSingleCDockable {

	private CompoundTable table;

	private static final Icon ICON = SwingComponents.loadSizedIcon("compound_database", 16);

	public CompoundDockable(final ListSelectionListener listSelectionListener) {
		super("DockableDetectedCompoundsTable", ICON, "Detected compounds", null, Permissions.MIN_MAX_STACK);

		setCloseable(false);

		table = new CompoundTable();

		add(new JScrollPane(table));

		// The listener is added after the table exists and receives selection events in view row
		// order, which can differ from model rows once the user sorts or filters.
		table.getSelectionModel().addListSelectionListener(listSelectionListener);
	}

	public CompoundTable getTable() {
		return table;
	}

	public void clearTable() {
		this.table.clearTable();
	}

	public void setBins(Collection<IROAFeatureBin> bins) {
		this.table.setBins(bins);
	}

}
