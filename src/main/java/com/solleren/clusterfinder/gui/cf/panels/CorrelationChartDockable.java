/*
 * Wraps a ClusterChartPanel in a docking window that cannot be closed, and passes the panel's
 * plot, chart and data-clearing calls through to outside code. The window's title bar carries one
 * button that fires the TQ calibration graph command at the listener passed in. Graph generation
 * therefore happens elsewhere and draws into this panel's plot.
 */
package com.solleren.clusterfinder.gui.cf.panels;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.plot.ClusterChartPanel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class CorrelationChartDockable extends DefaultSingleCDockable {

    private static final Icon correlationIcon = SwingComponents.loadSizedIcon("correlation", 16);
    private static final Icon reportIcon = SwingComponents.loadSizedIcon("runTQReport", 16);
    private ClusterChartPanel chartPanel;

    private SimpleButtonAction calibrationAction;
    private ActionListener listener;

    public CorrelationChartDockable(String title, ActionListener listener) {
        // The title doubles as the dockable id. MIN_MAX_STACK allows minimizing, maximizing and
        // stacking, and closing is turned off just below.
        super(title, correlationIcon, title, null, Permissions.MIN_MAX_STACK);

        this.setCloseable(false);
        this.listener = listener;

        setLayout(new BorderLayout(0, 0));
        chartPanel = new ClusterChartPanel();
        add(chartPanel, BorderLayout.CENTER);

        initActions();
    }

    private void initActions() {
        // Places the calibration button ahead of all other title-bar actions.
        DefaultDockActionSource source = new DefaultDockActionSource(
                new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));

        calibrationAction = SwingComponents.createButtonAction(ClusterFinderCommand.GENERATE_TQ_CALIBRATION_GRAPH_COMMAND.getName(),
                ClusterFinderCommand.GENERATE_TQ_CALIBRATION_GRAPH_COMMAND.getName(),
                reportIcon, listener);

        source.add(calibrationAction);
        intern().setActionOffers(source);
    }
    public XYPlot getPlot() {
        return chartPanel.getPlot();
    }
    public void clearData(){
        chartPanel.clearData();
    }
    public JFreeChart getChart(){
        return chartPanel.getChart();
    }
    /**
     * Unlike clearData, this also removes the legend, so a later chart that needs one must add it
     * again.
     */
    public void clearChart(){
        chartPanel.clearData();
        chartPanel.getChart().removeLegend();
    }
}
