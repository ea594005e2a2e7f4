/*
 * Wraps a BinFeatureTable in a scroll pane as a non-closable dockable and forwards clearing and
 * loading calls to it. The listener given to the constructor is registered on the table's row
 * selection, so it hears every selection change in the feature table.
 */
package com.solleren.clusterfinder.gui.cf.binner.summary;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class BinFeaturesDockable extends DefaultSingleCDockable
{
	private BinFeatureTable binTable;
	private static final Icon binIcon = SwingComponents.loadSizedIcon("binInfo", 16);
	
	public BinFeaturesDockable(ListSelectionListener listener)
	{
		super("Bin features", binIcon, "Bin features", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		binTable = new BinFeatureTable();
		add(new JScrollPane(binTable));
		binTable.getSelectionModel().addListSelectionListener(listener);
	}
	
	public BinFeatureTable getBinTable()
	{
		return binTable;
	}
	
	public void clearTable()
	{
		binTable.clearTable();
	}
	
	/**
	 * Loads a single bin through the table path that detaches and reattaches the filter header.
	 */
	public void showBin(IROAFeatureBin bin)
	{
		binTable.setBin(bin);
	}
	
	public void showBins(Collection<IROAFeatureBin> bins)
	{
		binTable.setBins(bins);
	}
}
