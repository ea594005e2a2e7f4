/*
 * Builds a docking panel that shows a heatmap chart under a toolbar. The toolbar is handed this
 * dockable, which implements ItemListener, so its selection events change the chart's color
 * scheme, scale type or cluster selection. Callers fill the chart through showCluster, which
 * clears it and then sets a dataset built from a cluster and a data file. Mouse events on the
 * chart go to the CorrelationPanel given at construction.
 */
package com.solleren.clusterfinder.gui.corr.vis.heatmap;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.plot.ClusterSelection;
import com.solleren.clusterfinder.gui.plot.ColorScheme;
import com.solleren.clusterfinder.gui.plot.ScaleType;
import com.solleren.clusterfinder.gui.chartdata.ClusterDataset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Dockable which contains the cluster heatmap.
 */
public class ClusterHeatmapDockable extends DefaultSingleCDockable implements ActionListener, ItemListener {
    private static final Icon HEATMAP_ICON = SwingComponents.loadSizedIcon("heatmap", 16);

    private HeatmapToolbar toolbar;
    private HeatmapChart chart;

    /**
     * Creates the cluster heatmap dockable.
     */
    public ClusterHeatmapDockable(CorrelationPanel cp) {
        super("Feature cluster heatmap", HEATMAP_ICON, "Feature cluster heatmap", null, DefaultCDockable.Permissions.MIN_MAX_STACK);

        // The dockable cannot be closed, so the user cannot remove the heatmap from the layout.
        setCloseable(false);
        setLayout(new BorderLayout(0, 0));

        toolbar = new HeatmapToolbar(this);
        add(toolbar, BorderLayout.NORTH);

        chart = new HeatmapChart();
        chart.setPreferredSize(new Dimension(300, 300));
        // The correlation panel receives the chart's mouse events, letting it react to clicks on
        // the heatmap.
        chart.addChartMouseListener(cp);
        // The scroll pane shows scrollbars when the dock area is smaller than the chart's 300 by
        // 300 preferred size.
        add(new JScrollPane(chart), BorderLayout.CENTER);

    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events act, so the DESELECTED event for the previous item is ignored. The
        // item's type picks which chart setting changes, and items of any other type change
        // nothing.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getItem() instanceof ColorScheme) chart.setColorScheme((ColorScheme) e.getItem());
            if (e.getItem() instanceof ScaleType) chart.setScaleType((ScaleType) e.getItem());
            if (e.getItem() instanceof ClusterSelection) chart.setClusterSelection((ClusterSelection) e.getItem());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {}

    public void clearChart() {
        chart.clear();
    }

    /**
     * Show heatmap for this cluster.
     * @param cluster the MsFeatureCluster
     */
    public void showCluster(MsFeatureCluster cluster, DataFile dataFile) {
        clearChart();

        // A new dataset is built on each call.
        ClusterDataset clusterData = new ClusterDataset(cluster, dataFile);
        chart.setDataset(clusterData);
    }


}
