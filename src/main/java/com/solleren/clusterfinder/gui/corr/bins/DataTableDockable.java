/*
 * Shows a collection of DoubleValueBin values in a DataTablePanel inside a scroll pane, hosted in
 * a dockable that can be minimized, maximized and stacked but not closed. setData hands new bins
 * straight to the panel.
 */
package com.solleren.clusterfinder.gui.corr.bins;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DoubleValueBin;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Dockable with a data table.
 */
public class DataTableDockable extends DefaultSingleCDockable {

    // GUI resources
    private static final Icon DATA_TABLE_ICON = SwingComponents.loadSizedIcon("dataTable", 16);

    private DataTablePanel table;

    public DataTableDockable(final String title) {
        // The title serves both as the dockable's unique id and as its displayed text. Content is
        // null here because the scroll pane is added just below.
        super(title, DATA_TABLE_ICON, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);

        table = new DataTablePanel();
        this.add(new JScrollPane(table));
    }

    public void setData(final Collection<DoubleValueBin> data) {
        table.setData(data);
    }

}
