/*
 * Wraps the MSTUS table in a non-closable dockable with a scroll pane and passes clearing and bin
 * loading straight through to it.
 */
package com.solleren.clusterfinder.gui.cf.mstus;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class MstusPanel extends DefaultSingleCDockable {

	private MstusTable table;
	/**
	 * Loaded once when the class is initialized and shared by every panel instance.
	 */
	private static final Icon approvedBinIcon = SwingComponents.loadSizedIcon("approvedBin", 16);

	public MstusPanel(ListSelectionListener listener) {
		super("DockableMSTUSTable", approvedBinIcon, "MSTUS components", null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		
		setCloseable(false);
		
		table = new MstusTable();
		add(new JScrollPane(table));
		
		
		// Selection indices the listener sees are view rows, which differ from model rows once the
		// table is sorted or filtered.
		table.getSelectionModel().addListSelectionListener(listener);
	}

	public MstusTable getTable() {
		return table;
	}

	public void clearTable() {
		table.clearTable();
	}

	public void setBins(Collection<IROAFeatureBin> bins) {
		table.setBins(bins);
	}

}
