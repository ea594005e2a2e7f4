/*
 * Places an IdentityTable inside a docking panel that cannot be closed or externalized and passes
 * each call straight to it, including bulk loading through setIdentities. The table is built once
 * in the constructor and never replaced, so every method works on the same instance.
 */
package com.solleren.clusterfinder.gui.dock;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * A dockable for displaying {@link MsFeatureIdentity MsFeatureIdentities}
 *
 */
public class IdentityTableDockable extends DefaultSingleCDockable {
    private static final Icon icon = SwingComponents.loadSizedIcon("text", 16);
    private IdentityTable table;

    public IdentityTableDockable(String title) {
        // Passing the title as the id means two instances with one title would clash.
        // MIN_MAX_STACK allows minimizing, maximizing and stacking only.
        super(title, icon, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
            setCloseable(false);
            table = new IdentityTable();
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

    public void setIdentities(Collection<MsFeatureIdentity> identities) {
        // Forwards the whole collection in one call rather than adding rows one at a time.
        this.table.setIdentities(identities);
    }

    public MsFeatureIdentity getCurrentIdentity() {
        return table.getCurrentIdentity();
    }
}
