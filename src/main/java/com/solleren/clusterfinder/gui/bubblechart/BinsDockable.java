/*
 * Dockable panel titled Bins distribution that holds a BinBubbleChart in the centre and its
 * toolbar on top, and passes clear, setBins and updateBins straight through to the chart.
 */
package com.solleren.clusterfinder.gui.bubblechart;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IROABinSubset;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Icon;

public class BinsDockable extends DefaultSingleCDockable {

	private BinBubbleChart binChart;
	private BinChartToolBar toolBar;
	
	private static final Icon spectrumIcon = SwingComponents.loadSizedIcon("spectrumicon", 16);
	
	public BinsDockable(ActionListener commandListener) {
		// Permits minimising, maximising and stacking, while setCloseable(false) keeps the panel
		// from being closed.
		super("Bins distribution", spectrumIcon, "Bins distribution",  null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		
		setLayout(new BorderLayout(0, 0));
		
		binChart = new BinBubbleChart(commandListener);
		add(binChart, BorderLayout.CENTER);
		
		// Built after the chart because the toolbar reads the chart's label and legend state and
		// registers itself on it.
		toolBar = new BinChartToolBar(binChart);
		add(toolBar, BorderLayout.NORTH);
	}
	
	public void clear() {
		binChart.clearChart();
	}

	public void setBins(Collection<IROAFeatureBin> bins) {
		binChart.setBins(bins);
	}
	
	public void setBins(Collection<IROAFeatureBin> bins, IROABinSubset c13Type) {
		binChart.setBins(bins, c13Type);
	}
	
	public void updateBins(Collection<IROAFeatureBin> bins) {
		binChart.updateBins(bins);
	}
}
