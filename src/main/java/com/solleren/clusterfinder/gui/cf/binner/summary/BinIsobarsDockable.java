/*
 * Wraps a BinIsobarsTable in a scroll pane as a non-closable dockable and passes calls through to
 * it. These cover loading bins, clearing, reloading rows, reading the selected identity and adding
 * model or selection listeners. Any number of selection listeners can be attached, and the
 * constructor's listener is registered first.
 */
package com.solleren.clusterfinder.gui.cf.binner.summary;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

public class BinIsobarsDockable extends DefaultSingleCDockable
{
	private BinIsobarsTable isobarTable;
	private static final Icon isobarIcon = SwingComponents.loadSizedIcon("compound_database", 16);
	
	public BinIsobarsDockable(ListSelectionListener listener)
	{
		super("BinPossibleIsobars", isobarIcon, "Bin possible isobars list", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		isobarTable = new BinIsobarsTable();
		add(new JScrollPane(isobarTable));
		isobarTable.getSelectionModel().addListSelectionListener(listener);
	}
	
	public BinIsobarsTable getIsobarTable()
	{
		return isobarTable;
	}
	
	public void clearTable()
	{
		isobarTable.clearTable();
	}
	
	public void showBin(IROAFeatureBin bin)
	{
		// Wraps the single bin in a one-element list so it takes the same load path as showBins.
		isobarTable.setBins(Collections.singletonList(bin));
	}
	
	public void showBins(Collection<IROAFeatureBin> bins)
	{
		isobarTable.setBins(bins);
	}
	
	public void addTableModelListener(TableModelListener listener)
	{
		isobarTable.getModel().addTableModelListener(listener);
	}
	
	public void addSelectionListener(ListSelectionListener listener)
	{
		isobarTable.getSelectionModel().addListSelectionListener(listener);
	}
	
	/**
	 * Returns null when no row is selected.
	 */
	public MsFeatureIdentity getSelectedIdentity()
	{
		return isobarTable.getSelectedIdentity();
	}
	
	public void refreshIsobars()
	{
		// Rebuilds rows from the bins most recently loaded, without changing which bins are shown.
		isobarTable.refreshRows();
	}
}
