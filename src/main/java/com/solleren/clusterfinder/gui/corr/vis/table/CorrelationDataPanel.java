/*
 * Wraps the correlation matrix table in a scroll pane inside a dockable that cannot be closed. The
 * owning panel gets the table through getTable to load clusters into it and to attach its mouse
 * listener.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class CorrelationDataPanel extends DefaultSingleCDockable {

    private static final Icon TABLE_ICON = SwingComponents.loadSizedIcon("table", 16);
    private CorrelationMatrixTable matrixTable;

    public CorrelationDataPanel(CorrelationPanel correlationPanel) {
        super("Correlation data table", TABLE_ICON, "Correlation data table", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);

        // The correlation panel goes directly to the table; this dockable only hosts it.
        matrixTable = new CorrelationMatrixTable(correlationPanel);
        add(new JScrollPane(matrixTable), BorderLayout.CENTER);
    }

    public CorrelationMatrixTable getTable() {
        return matrixTable;
    }
}
