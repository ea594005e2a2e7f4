/*
 * Non-closeable dockable titled Bin features that wraps a BinFeatureTable in a scroll pane and
 * forwards show and clear calls to it.
 */
package com.solleren.clusterfinder.gui.mlsreview.bins;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class BinInfoPanel extends DefaultSingleCDockable{

	
	private BinFeatureTable table;

	public BinInfoPanel(ListSelectionListener lsl) {
		super("Bin features", ICON, "Bin features", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		
		setCloseable(false);
		
		table = new BinFeatureTable();
		
		this.add(new JScrollPane(table));
		
		// The listener passed in hears every row-selection change of the table; the review panel
		// passes itself.
		table.getSelectionModel().addListSelectionListener(lsl);

	}
	
	
	public BinFeatureTable getTable() {
		return table;
	}
	
	public void clearTable() {
		table.clearTable();
	}
	
	public void showBin(IROAFeatureBin bin) {
		table.showBin(bin);
	}
	public void showBins(Collection<IROAFeatureBin> bins) {
		table.showBins(bins);
	}
	
	
	private static final Icon ICON = SwingComponents.loadSizedIcon("binInfo", 16);

}
