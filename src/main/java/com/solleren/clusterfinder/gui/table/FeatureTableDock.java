/*
 * A fixed, non-closable docking panel that shows features in a scrolling FeatureTable. Each public
 * method passes its argument straight to that table, so FeatureTable decides what is shown and how
 * the single, collection and array forms differ.
 */
package com.solleren.clusterfinder.gui.table;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class FeatureTableDock extends DefaultSingleCDockable {

    private static final Icon tableIcon = SwingComponents.loadSizedIcon("dataTable", 16);
    private FeatureTable table;

    public FeatureTableDock(String id) {
        // The id doubles as the dock's title, and content is null here because the scroll pane is
        // added to the dock afterwards.
        super(id, tableIcon, id, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        table = new FeatureTable();
        this.add(new JScrollPane(table));
    }

    public void setFeature(LCMSFeature f) {
        table.setFeature(f);
    }

    public void setFeatures(Collection<LCMSFeature> features) {
        table.setFeatures(features);
    }

    public void setFeatureArray(LCMSFeature[] features) {
        table.setFeatureArray(features);
    }

    public void refresh() {
        table.refresh();
    }

    public void clearTable() {
        table.clearTable();
    }
}
