/*
 * Places a correlation matrix panel in a dockable that cannot be closed, with a scatter toolbar
 * along its top edge. The toolbar is given the panel, so its zoom and export controls act on that
 * panel.
 */
package com.solleren.clusterfinder.gui.scatterBox;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;

import javax.swing.Icon;

public class ScatterPlotDockable extends DefaultSingleCDockable {

    private CorrelationMatrixPanel plot;
    private ScatterToolBar controls;

    private static final Icon icon = SwingComponents.loadSizedIcon("scatter", 16);

    public ScatterPlotDockable(String title) {
        // The title is used as both the dockable's unique id and its displayed text.
        super(title, icon, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        setCloseable(false);

        setLayout(new BorderLayout(0, 0));

        plot = new CorrelationMatrixPanel();

        add(plot, BorderLayout.CENTER);

        controls = new ScatterToolBar(plot);

        add(controls, BorderLayout.NORTH);
    }

}
