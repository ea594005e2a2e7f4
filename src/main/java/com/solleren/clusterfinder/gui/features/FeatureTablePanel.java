/*
 * Dockable panel that wraps a FeatureTable in a scroll pane and forwards most calls to it. The
 * listener given to the constructor must also be a ListSelectionListener, because it is cast and
 * attached to the table's selection model. getSortedFeatures reads the feature object from the
 * "Entry name" column of every row and orders the features by retention time. getFeatures, in
 * contrast, returns only the selected features.
 */
package com.solleren.clusterfinder.gui.features;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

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

public class FeatureTablePanel extends DefaultSingleCDockable {

    private FeatureTable featureTable;
    private static final Icon tableIcon = SwingComponents.loadSizedIcon("text", 16);

    public FeatureTablePanel(String title, ActionListener listener) {
        super(title, tableIcon, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        // The panel cannot be closed, but it can still be minimised, maximised and stacked, as the
        // permissions allow.
        setCloseable(false);
        featureTable = new FeatureTable();
        featureTable.getSelectionModel().addListSelectionListener((ListSelectionListener) listener);
        add(new JScrollPane(featureTable));
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    public void clearTable() {
        try {
            // Any exception from clearing the table is swallowed, so callers can clear it in any
            // state.
            featureTable.clearTable();
        } catch (Exception e) {

        }
    }

    public LibraryMsFeature getSelectedFeature() {
        return featureTable.getSelectedFeature();
    }

    public Collection<LibraryMsFeature> getFeatures() {
        return featureTable.getSelectedFeatures();
    }

    public Collection<LibraryMsFeature> getSortedFeatures() {
        Collection<LibraryMsFeature> features = new ArrayList<>();
        // The "Entry name" cell holds the LibraryMsFeature object itself, which lets every row be
        // cast back to a feature.
        int nameColumn = featureTable.getColumnIndex("Entry name");

        for (int i = 0; i < featureTable.getRowCount(); i++) {
            features.add((LibraryMsFeature) featureTable.getValueAt(i, nameColumn));
        }
        // Every row is included, not just selected ones, and the result is a new sorted list
        // ordered by MsFeatureComparator with SortProperty.RT.
        return features.stream().sorted(new MsFeatureComparator(SortProperty.RT)).collect(Collectors.toList());
    }

    public void setFeatures(Collection<LibraryMsFeature> features) {
        featureTable.loadFeatures(features);
    }

    public void addFeature(LibraryMsFeature f) {
        featureTable.selectFeature(f);
    }

    public void selectRow(int featureId) {
        // Selects a single row only when the index fits the table. For example, with 5 rows, index
        // 4 is selected and index 5 is ignored.
        if (featureTable.getRowCount() >= featureId + 1) {
            featureTable.setRowSelectionInterval(featureId, featureId);
        }
    }

    public void updateFeatures(Collection<LibraryMsFeature> features) {
        featureTable.updateFeatures(features);
    }

    public FeatureTable getTable() {
        return featureTable;
    }

    public void selectFeature(LibraryMsFeature feature) {
        featureTable.selectFeature(feature);
    }
}
