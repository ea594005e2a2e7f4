/*
 * Hosts a box-plot chart with its controls above it in a dockable that cannot be closed but can be
 * minimized, maximized or stacked. The chart starts as a bar chart of feature data sorted by
 * sample name. Sorting order, chart type and the design subset are kept in the controls, while
 * summaries and features go straight to the chart. When features are plotted, the active subset,
 * scale mode and aggregation mode are read from the controls at that moment.
 */
package com.solleren.clusterfinder.gui.scatterBox;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DataFileStatisticalSummary;
import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.enums.FileSortingOrder;
import com.solleren.clusterfinder.data.enums.PlotDataType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.Icon;

public class BoxPlotDockable extends DefaultSingleCDockable {

    private static final Icon icon = SwingComponents.loadSizedIcon("boxplot", 16);
    private BoxPlotChart plot;
    private BoxPlotControls controls;

    public BoxPlotDockable(String title) {
        // The title is used as both the dockable's unique id and its displayed text.
        super(title, icon, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        setCloseable(false);
        setLayout(new BorderLayout(0, 0));

        plot = new BoxPlotChart(ChartType.BARCHART, PlotDataType.FEATURE_DATA);
        plot.setSortingOrder(FileSortingOrder.SAMPLE_NAME);

        add(plot, BorderLayout.CENTER);

        // The controls receive the chart, so the chart must be built first.
        controls = new BoxPlotControls(plot);

        add(controls, BorderLayout.NORTH);

    }

    public FileSortingOrder getSortingOrder() {
        return controls.getSortingOrder();
    }
    
    public ChartType getChartType() {
        return controls.getChartType();
    }

    public void setSummaries(Collection<DataFileStatisticalSummary> summaries) {
        plot.setSummaries(summaries);
    }

    public void setFeatures(Collection<MsFeature> features) {
        // An empty collection leaves the chart showing whatever it had before rather than clearing
        // it.
        if (!features.isEmpty()) {
            plot.setFeatures(features, controls.getActiveSubset(), controls.getScaleMode(), controls.getAggregationMode());
        }
    }

    public void refresh() {
        plot.refreshChart();
    }

    public void setSortingOrder(FileSortingOrder order) {
        controls.setSortingOrder(order);
    }

    public void setChartType(ChartType chartType) {
        controls.setChartType(chartType);
    }

    public void setDesignSubset(ExperimentDesignSubset subset) {
        // The chart is redrawn only after the controls hold the new subset.
        controls.setDesignSubset(subset);
        plot.redrawChart();

    }

}
