/*
 * Wraps a BinIdentityTable in a scroll pane inside a dockable panel that cannot be closed. Showing
 * a bin, clearing, listener registration and selection queries all pass straight through to that
 * table. The listener given to the constructor is attached to the table's selection model before
 * the panel is returned.
 */
package com.solleren.clusterfinder.gui.cf.binner.identity;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

public class BinCompoundIdentificationPanel extends DefaultSingleCDockable {
    private BinIdentityTable table;
    /**
     * Loaded once for the class and shared by every instance of the panel.
     */
    private final static Icon icon = SwingComponents.loadSizedIcon("compound_database", 16);

    public BinCompoundIdentificationPanel(ListSelectionListener lsl) {
        super("Bin compound identification", icon, "Bin compound identification", null, Permissions.MIN_MAX_STACK);

        setCloseable(false);

        table = new BinIdentityTable();
        add(new JScrollPane(table));

        // This call and addListSelectionListener register on the same selection model, so
        // listeners added either way receive the same events.
        table.getSelectionModel().addListSelectionListener(lsl);
    }
    public BinIdentityTable getTable() {
        return table;
    }

    public void clearTable() {
        table.clearTable();
    }

    public void showBin(IROAFeatureBin activeBin) {
        table.setBin(activeBin);
    }

    public void addTableModelListener(TableModelListener l) {
        table.getModel().addTableModelListener(l);
    }

    public void addListSelectionListener(ListSelectionListener selectionListener) {
        table.getSelectionModel().addListSelectionListener(selectionListener);
    }

    public MsFeatureIdentity getSelectedIdentity() {
        return table.getSelectedIdentity();
    }
}
