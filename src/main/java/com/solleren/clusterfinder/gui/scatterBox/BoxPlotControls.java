/*
 * Keeps five drop-down choices and a BoxPlotChart in step. The constructor picks defaults, pushes
 * every current choice into the chart, and only then attaches listeners, so each later user choice
 * updates one chart setting and redraws it. The getters read the combos back, and the public
 * setters select a value and also hand it to the chart directly.
 */
package com.solleren.clusterfinder.gui.scatterBox;

import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.enums.DataScale;
import com.solleren.clusterfinder.data.enums.FileSortingOrder;
import com.solleren.clusterfinder.data.enums.PlotDataGrouping;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings row above a box plot: chart type, file order, design subset, value scale and grouping.
 * A choice made here is handed to the chart, which is drawn again.
 */
public class BoxPlotControls extends JPanel {

	private static final long serialVersionUID = -1253718046373201554L;

	private final BoxPlotChart plot;
	private final JComboBox<ChartType> chartTypeSelector = new JComboBox<>(ChartType.values());
	private final JComboBox<FileSortingOrder> sortingOrderSelector = new JComboBox<>(FileSortingOrder.values());
	/**
	 * Starts with an empty model and is filled only when a project with an experiment design is
	 * open.
	 */
	private final JComboBox<ExperimentDesignSubset> subsetSelector = new JComboBox<>();
	private final JComboBox<DataScale> scaleSelector = new JComboBox<>(DataScale.values());
	private final JComboBox<PlotDataGrouping> groupingSelector = new JComboBox<>(PlotDataGrouping.values());

	public BoxPlotControls(BoxPlotChart plot) {
		super(new FlowLayout(FlowLayout.LEFT, 5, 2));
		this.plot = plot;
		// Without a project or design the list stays empty, so getActiveSubset returns null and
		// the chart starts with a null subset.
		if (ClusterFinderCore.getCurrentProject() != null && ClusterFinderCore.getCurrentProject().getExperimentDesign() != null) {
			subsetSelector.setModel(new DefaultComboBoxModel<>(ClusterFinderCore.getCurrentProject().getExperimentDesign()
					.getDesignSubsets().toArray(new ExperimentDesignSubset[0])));
		}
		// Defaults are set before any listener exists, so nothing is redrawn here. Scale, grouping
		// and subset keep the first item of their list, which a combo built from an array selects
		// on creation.
		chartTypeSelector.setSelectedItem(ChartType.BARCHART);
		sortingOrderSelector.setSelectedItem(FileSortingOrder.SAMPLE_NAME);
		// Hands over every initial value so the chart matches what the combos show; redrawChart is
		// not called here.
		plot.setChartType(getChartType());
		plot.setSortingOrder(getSortingOrder());
		plot.setDesignSubset(getActiveSubset());
		plot.setScale(getScaleMode());
		plot.setGrouping(getAggregationMode());

		add(new JLabel("Chart:"));
		add(chartTypeSelector);
		add(new JLabel("Order:"));
		add(sortingOrderSelector);
		add(new JLabel("Samples:"));
		add(subsetSelector);
		add(new JLabel("Scale:"));
		add(scaleSelector);
		add(new JLabel("Grouping:"));
		add(groupingSelector);

		// Each listener reads the value back through its getter rather than from the event.
		chartTypeSelector.addItemListener(e -> changed(e, () -> plot.setChartType(getChartType())));
		sortingOrderSelector.addItemListener(e -> changed(e, () -> plot.setSortingOrder(getSortingOrder())));
		subsetSelector.addItemListener(e -> changed(e, () -> plot.setDesignSubset(getActiveSubset())));
		scaleSelector.addItemListener(e -> changed(e, () -> plot.setScale(getScaleMode())));
		groupingSelector.addItemListener(e -> changed(e, () -> plot.setGrouping(getAggregationMode())));
	}

	private void changed(ItemEvent event, Runnable update) {
		// A change fires DESELECTED for the old item and SELECTED for the new one, so acting only
		// on SELECTED updates and redraws once per change. Clearing the selection to null fires
		// only DESELECTED and triggers nothing.
		if (event.getStateChange() == ItemEvent.SELECTED) {
			update.run();
			plot.redrawChart();
		}
	}

	public ChartType getChartType() {
		return (ChartType) chartTypeSelector.getSelectedItem();
	}

	public FileSortingOrder getSortingOrder() {
		return (FileSortingOrder) sortingOrderSelector.getSelectedItem();
	}

	/**
	 * Null while the subset list is empty.
	 */
	public ExperimentDesignSubset getActiveSubset() {
		return (ExperimentDesignSubset) subsetSelector.getSelectedItem();
	}

	public DataScale getScaleMode() {
		return (DataScale) scaleSelector.getSelectedItem();
	}

	public PlotDataGrouping getAggregationMode() {
		return (PlotDataGrouping) groupingSelector.getSelectedItem();
	}

	/** Selects the type and hands it to the chart. */
	public void setChartType(ChartType chartType) {
		// If chartType differs from the current selection, the listener already updates the chart
		// and redraws it. An unchanged value fires no event. The next line hands the value to the
		// chart in every case, but does not redraw.
		chartTypeSelector.setSelectedItem(chartType);
		plot.setChartType(chartType);
	}

	public void setSortingOrder(FileSortingOrder order) {
		// Same pattern as setChartType: a redraw happens only when the selection actually changes.
		sortingOrderSelector.setSelectedItem(order);
		plot.setSortingOrder(order);
	}

	/** Selects the subset, adding it to the choices when it is not among them. */
	public void setDesignSubset(ExperimentDesignSubset subset) {
		// A non-editable combo ignores a non-null item missing from its list, so the subset is
		// added first; getIndexOf compares with equals. The cast holds because both models this
		// class installs are DefaultComboBoxModel.
		if (subset != null && ((DefaultComboBoxModel<ExperimentDesignSubset>) subsetSelector.getModel()).getIndexOf(subset) < 0) {
			subsetSelector.addItem(subset);
		}
		// Null clears the selection without a SELECTED event, so the chart gets a null subset and
		// is not redrawn.
		subsetSelector.setSelectedItem(subset);
		plot.setDesignSubset(subset);
	}
}
