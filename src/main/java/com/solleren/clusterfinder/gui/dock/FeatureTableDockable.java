/*
 * Wraps a FeatureTable in a docking panel that the user cannot close and passes each call straight
 * to that table. The table is created once in the constructor and kept for the dockable's
 * lifetime.
 */
package com.solleren.clusterfinder.gui.dock;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Dockable in which {@link MsFeatureIdentity MsFeatureIdentities} can be
 * displayed.
 * 
 */
public class FeatureTableDockable extends DefaultSingleCDockable {
    /**
     * Loaded once when the class loads and shared by every instance.
     */
    private static final Icon icon = SwingComponents.loadSizedIcon("text", 16);
    private FeatureTable table;

    public FeatureTableDockable(String title) {
        // The title is both the dockable's unique id and its caption, so each instance needs a
        // distinct title. The content starts as null and is added below.
        super(title, icon, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
            setCloseable(false);
            table = new FeatureTable();
            // Scrolling lets rows beyond the panel's height stay reachable.
            add(new JScrollPane(table));
    }

    public MsFeatureIdentity getIdentity() {
        return table.getIdentity();
    }

    public void setValueAt(Object value, int row, int column) {
        table.setValueAt(value, row, column);
    }

    public void clearTable() {
        table.clearTable();
    }

    public void addFeature(MsFeature feature) {
        table.addFeature(feature);
    }

    public MsFeatureIdentity getCurrentIdentity() {
        return table.getCurrentIdentity();
    }
}
