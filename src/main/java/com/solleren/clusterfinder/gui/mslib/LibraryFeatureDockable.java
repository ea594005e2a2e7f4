/*
 * Wraps a FeatureTable in a dockable panel that cannot be closed, and passes library loading,
 * feature updates and selection queries through to that table. The constructor wires one command
 * listener to both the table's popup menu and its row selection events, so that listener must also
 * implement ListSelectionListener. The table rows are also the source for the retention-time
 * sorted list, which reads each feature back out of its "Entry name" cell.
 */
package com.solleren.clusterfinder.gui.mslib;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class LibraryFeatureDockable extends DefaultSingleCDockable {
    private FeatureTable featureTable;
    private static final Icon textIcon = SwingComponents.loadSizedIcon("text", 16);

    public LibraryFeatureDockable(String label, ActionListener commandListener) {
        // The label serves as both the dockable's id and its title. Content is null here because
        // the scroll pane is added below, and the permissions allow minimize, maximize and
        // stacking.
        super(label, LibraryFeatureDockable.textIcon, label, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        this.featureTable = new FeatureTable();
        this.featureTable.addTablePopupMenu(new FeatureTablePopupMenu(commandListener));
        // This cast throws a ClassCastException if commandListener does not also implement
        // ListSelectionListener.
        this.featureTable.getSelectionModel().addListSelectionListener((ListSelectionListener) commandListener);
        this.add(new JScrollPane(this.featureTable));
    }

    public FeatureTable getFeatureTable() {
        return this.featureTable;
    }

    public void clearTable() {
        // Any exception from clearing the table is ignored, so callers get no sign that it failed.
        try {
            this.featureTable.clearTable();
        } catch (Exception e) {
        }
    }

    public LibraryMsFeature getSelectedFeature() {
        return this.featureTable.getSelectedFeature();
    }

    public Collection<LibraryMsFeature> getAllFeatures() {
        return this.featureTable.getAllFeatures();
    }

    public Collection<LibraryMsFeature> getFeaturesSortedByRetentionTime() {
        final Collection<LibraryMsFeature> features = new ArrayList<>();
        int entryID = this.featureTable.getColumnIndex("Entry name");

        for (int i = 0; i < this.featureTable.getRowCount(); ++i) {
            // The cast requires every "Entry name" cell to hold a LibraryMsFeature object. The
            // feature list is built in table row order before it is sorted.
            features.add((LibraryMsFeature) this.featureTable.getValueAt(i, entryID));
        }

        // Returns a new list in the order given by the RT comparator, and the table's own row
        // order is left unchanged.
        return features.stream()
                .sorted(new MsFeatureComparator(SortProperty.RT))
                .collect(Collectors.toList());
    }

    public void loadLibrary(final CompoundLibrary library) {
        this.featureTable.loadLibrary(library);
    }

    public void addFeature(final LibraryMsFeature feature) {
        this.featureTable.addFeature(feature);
    }

    public void selectRow(final int row) {
        // The selection runs only when row is below the row count; for example, row 4 needs at
        // least 5 rows. Any exception from the selection call is ignored.
        if (this.featureTable.getRowCount() >= row + 1) {
            try {
                this.featureTable.setRowSelectionInterval(row, row);
            } catch (Exception e) {
            }
        }
    }

    public void setFeatures(final Collection<LibraryMsFeature> features) {
        this.featureTable.setFeatures(features);
    }

    /**
     * Writes the current values of the features into their rows.
     */
    public void refreshFeatures(final Collection<LibraryMsFeature> features) {
        // The table's model must be a FeatureTableModel. Each feature is handed to updateFeature
        // one at a time.
        final FeatureTableModel model = (FeatureTableModel) this.featureTable.getModel();
        for (LibraryMsFeature feature : features) {
            model.updateFeature(feature);
        }
    }

}
