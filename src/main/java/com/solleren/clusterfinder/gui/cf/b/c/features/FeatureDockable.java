/*
 * Shows the LTRS/IS feature table in a dockable that cannot be closed but can be minimized,
 * maximized or stacked. The caller's selection listener goes on the table's selection model.
 * clearTable and setBins pass straight through to the table, and setBins needs both the LTRS and
 * IS bin collections.
 */
package com.solleren.clusterfinder.gui.cf.b.c.features;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class FeatureDockable extends DefaultSingleCDockable {

	private FeatureTable table;

	private static final Icon ICON = SwingComponents.loadSizedIcon("binInfo", 16);

	public FeatureDockable(ListSelectionListener listSelectionListener) {
		super("DockableLTRSandISDataTable", ICON, "LTRS/IS features data", null, Permissions.MIN_MAX_STACK);

		setCloseable(false);

		this.table = new FeatureTable();

		add(new JScrollPane(table));

		// Selection events report view rows. When the user has sorted or filtered, these must be
		// converted to model rows before reading the model.
		this.table.getSelectionModel().addListSelectionListener(listSelectionListener);
	}

	public FeatureTable getTable() {
		return this.table;
	}

	public void clearTable() {
		table.clearTable();
	}

	public void setBins(Collection<IROAFeatureBin> ltrsBins, Collection<IROAFeatureBin> isBins) {
		this.table.setBins(ltrsBins, isBins);
	}
}
