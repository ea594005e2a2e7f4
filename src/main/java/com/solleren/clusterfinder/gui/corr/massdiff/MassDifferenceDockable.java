/*
 * Shows one feature cluster in an interpretation table and lets the user pick an adduct, assign it
 * to the cluster in a background task, accept suggested modifications, or clear annotations.
 * showCluster or showClusterForFile must run first, because the three toolbar actions all work on
 * currentCluster. actionPerformed dispatches the toolbar commands. assignAdducts stores the chosen
 * feature and modification, then queues an AdductCombinationFinder with this panel as listener.
 * When that task finishes, statusChanged passes its cluster and the stored selection to the table.
 */
package com.solleren.clusterfinder.gui.corr.massdiff;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.task.analysis.correlation.AdductCombinationFinder;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellRenderer;

public class MassDifferenceDockable extends DefaultSingleCDockable implements TaskListener, ActionListener {

    /**
     * Loaded once when the class loads and shared by every instance as the dock title icon.
     */
    private static final Icon assignDeltasIcon = SwingComponents.loadSizedIcon("assignDeltas", 16);

    private static final long serialVersionUID = -7779359509116726189L;
    private AdductInterpreterToolbar adductSelector;
    private InterpretationTable featureTable;
    private JScrollPane tableScrollPane;
    private CorrelationPanel correlationView;
    /**
     * Set when an assignment task is queued and read again when it finishes, so a change in
     * between alters what the table is populated with.
     */
    private LCMSFeature selectedFeature;
    private ChemicalModification selectedModification;

    private MsFeatureCluster currentCluster;
    /**
     * Null means the whole cluster is shown; showClusterForFile sets it so that clearAnnotations
     * touches only that file's features.
     */
    private DataFile dataFileFilter;

    public MassDifferenceDockable(CorrelationPanel correlationView) {
        super("Mass differences interpretation", assignDeltasIcon, "Mass differences interpretation",
                null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        // The dock cannot be closed by the user; it can only be minimized, maximized or stacked.
        setCloseable(false);
        this.correlationView = correlationView;
        adductSelector = new AdductInterpreterToolbar(this);
        getContentPane().add(adductSelector, BorderLayout.NORTH);
        featureTable = new InterpretationTable();
        tableScrollPane = new JScrollPane(featureTable);
        getContentPane().add(tableScrollPane, BorderLayout.CENTER);
        loadAdductModifications();
    }

    private void acceptAdducts() {
        InterpretationTableModel model = (InterpretationTableModel) featureTable.getModel();
        // Each table row is visited, whether or not its Accept box is ticked, so every listed
        // feature ends up with either its suggestion or no default modification.
        for (int i = 0; i < featureTable.getRowCount(); i++) {
            int columnIndex = featureTable.getColumnIndex("Name");
            int modificationIndex = featureTable.getColumnIndex("Accept");
            MsFeature feature = (MsFeature) model.getValueAt(i, columnIndex);
            boolean accept = (boolean) model.getValueAt(i, modificationIndex);
            if (accept) {
                feature.setDefaultChemicalModification(feature.getSuggestedModification());
            } else {
                feature.setDefaultChemicalModification(null);
            }
        }
        // Reloading makes the table show the default modifications that were just changed.
        featureTable.loadCluster(currentCluster);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // The three checks are independent, so a command matching none of them does nothing.
        if (command.equals(ClusterFinderCommand.ASSIGN_FEATURE_ADDUCTS_COMMAND.getName())) {
            assignAdducts();
        }
        if (command.equals(ClusterFinderCommand.ACCEPT_FEATURE_ADDUCTS_COMMAND.getName())) {
            acceptAdducts();
        }
        if (command.equals(ClusterFinderCommand.CLEAR_FEATURE_ADDUCTS_COMMAND.getName())) {
            clearAnnotations();
        }
    }

    private void clearAnnotations() {
        int confirm = MessageDialogs.showConfirmDialog(
                "Do you want to delete all annotations\nfor features listed in the table?", this.getContentPane());
        // only an explicit "yes" allows the deletion
        if (confirm == JOptionPane.YES_OPTION) {
            // With no file filter the cluster's whole annotation map is dropped and every
            // feature's default modification is cleared.
            if (dataFileFilter == null) {
                currentCluster.setAnnotationMap(null);
                for (MsFeature feature : currentCluster.getFeatures()) {
                    feature.setDefaultChemicalModification(null);
                }
            } else {
                // With a filter, only LCMS features from the filtered file lose their map entry
                // and default modification; the rest of the cluster keeps its annotations.
                List<LCMSFeature> filteredFeatures = currentCluster.getFeatures().stream()
                        .filter(feature -> feature instanceof LCMSFeature)
                        .filter(feature -> feature.getDataFile().equals(dataFileFilter))
                        .collect(Collectors.toList());
                for (LCMSFeature feature : filteredFeatures) {
                    currentCluster.getAnnotationMap().remove(feature);
                    feature.setDefaultChemicalModification(null);
                }
            }
        } else {
            // Any answer other than yes returns before the table is reloaded, so the view is left
            // unchanged.
            return;
        }
        featureTable.loadCluster(currentCluster);
    }

    public void clearFeatureTable() {
        featureTable.clearTable();
    }

    private void assignAdducts() {
        // A value of -1 means no row is selected, so there is no feature to start from.
        if (featureTable.getSelectedRow() == -1) {
            MessageDialogs.showWarning("Please select the feature in the table!", this.getContentPane());
            return;
        }
        if (adductSelector.getChemicalModification() == null) {
            MessageDialogs.showWarning("Please select suggested adduct for highlighted feature!",
                    this.getContentPane());
            return;
        }
        InterpretationTableModel model = (InterpretationTableModel) featureTable.getModel();
        int columnIndex = model.getColumnIndex("Name");
        // The selected row is a view index, but the model needs a model index; on a sorted table,
        // view row 0 may be model row 5.
        int sortedIndex = featureTable.convertRowIndexToModel(featureTable.getSelectedRow());
        selectedFeature = (LCMSFeature) model.getValueAt(sortedIndex, columnIndex);
        selectedModification = adductSelector.getChemicalModification();
        // The mass error is read from the toolbar now, so a later setMassError call only affects
        // the next assignment.
        AdductCombinationFinder assignTask = new AdductCombinationFinder(currentCluster, selectedFeature,
                selectedModification, adductSelector.getMassError());
        // The listener is added before the task is queued so that its FINISHED event reaches
        // statusChanged.
        assignTask.addListener(this);
        MainWindow.getTaskController().addTask(assignTask);
    }

    public void highlightFeatures(Collection<MsFeature> features) {
        int columnIndex = featureTable.getColumnModel().getColumnIndex("Name");
        // For each feature, the background is set on the component that the Name column renderer
        // returns for that feature's row; the table is repainted once after the loop.
        for (MsFeature feature : features) {
            int rowIndex = featureTable.rowIndexOf(feature);
            TableCellRenderer renderer = featureTable.getCellRenderer(rowIndex, columnIndex);
            Component component = renderer.getTableCellRendererComponent(featureTable, feature, false,
                    false, rowIndex, columnIndex);
            component.setBackground(Color.CYAN);
        }
        featureTable.repaint();
    }

    public void showCluster(MsFeatureCluster cluster) {
        currentCluster = cluster;
        // Showing a whole cluster clears any file filter left by showClusterForFile.
        dataFileFilter = null;
        featureTable.loadCluster(cluster);
        // The old selection is reset so that it cannot carry over from a previous cluster.
        selectedFeature = null;
        selectedModification = null;
        int columnIndex = featureTable.getColumnIndex("Name");
        int modificationIndex = featureTable.getColumnIndex("Form");
        // Rows are scanned for the primary feature; its row is selected and its Form value becomes
        // the proposed modification.
        for (int i = 0; i < featureTable.getRowCount(); i++) {
            LCMSFeature feature = (LCMSFeature) featureTable.getValueAt(i, columnIndex);
            if (feature.equals(cluster.getPrimaryFeature())) {
                featureTable.setRowSelectionInterval(i, i);
                selectedFeature = feature;
                selectedModification = (ChemicalModification) featureTable.getValueAt(i, modificationIndex);
            }
        }
        // If the primary feature was not found, or its Form cell was empty, the modification is
        // looked up from the primary feature's absolute charge, for example charge 2.
        if (selectedModification == null) {
            selectedModification = ChemicalModificationCache
                    .getModificationByCharge(cluster.getPrimaryFeature().getAbsoluteCharge());
        }
        adductSelector.setChemicalModification(selectedModification);
    }

    public void showClusterForFile(MsFeatureCluster cluster, DataFile dataFile) {
        currentCluster = cluster;
        dataFileFilter = dataFile;
        List<LCMSFeature> fileFeatures = currentCluster.getFeatures().stream()
                .filter(feature -> feature instanceof LCMSFeature)
                .filter(feature -> feature.getDataFile().equals(dataFile))
                .collect(Collectors.toList());
        featureTable.loadFileFeatures(currentCluster, dataFile);

        // The cluster's primary feature is used when it comes from this file; otherwise the
        // cluster supplies a primary feature for the file.
        if (fileFeatures.contains(currentCluster.getPrimaryFeature())) {
            selectedFeature = currentCluster.getPrimaryFeature();
        } else {
            selectedFeature = currentCluster.getFilePrimaryFeature(dataFile);
        }

        featureTable.loadFeature(selectedFeature);

        // This may be null when the feature has no default modification, and it goes to the
        // toolbar as it is.
        selectedModification = selectedFeature.getDefaultChemicalModification();
        adductSelector.setChemicalModification(selectedModification);
    }

    private void loadAdductModifications() {
        // Without a current project or an active assay there is no polarity to match, so nothing
        // is collected.
        if (ClusterFinderCore.getCurrentProject() == null) {
            return;
        }
        if (ClusterFinderCore.getCurrentProject().getActiveAssay() == null) {
            return;
        }
        List<ChemicalModification> adducts = new ArrayList<>();
        Polarity assayPolarity = ClusterFinderCore.getCurrentProject().getActiveAssay().getPolarity();
        // An adduct is kept only if its polarity matches the active assay's and it is enabled.
        for (ChemicalModification modification : ChemicalModificationCache
                .getModificationsByType(ModificationType.ADDUCT)) {
            if (modification.getPolarity().equals(assayPolarity)) {
                if (modification.isEnabled()) {
                    adducts.add(modification);
                }
            }
        }
    }

    @Override
    public void statusChanged(TaskStatusEvent taskEvent) {
        if (taskEvent.getState() == TaskState.FINISHED) {
            BaseTask task = (BaseTask) taskEvent.getTask();
            // The listener is removed once the task finishes, so this panel gets no further events
            // from it.
            task.removeListener(this);
            // The class is compared exactly, so a subclass of AdductCombinationFinder would not
            // update the table.
            if (taskEvent.getTask().getClass().equals(AdductCombinationFinder.class)) {
                updateClusterFromTask((AdductCombinationFinder) taskEvent.getTask());
            }
        }
        if (taskEvent.getState() == TaskState.ERROR || taskEvent.getState() == TaskState.CANCELED) {
            // An error or cancellation clears the controller's whole task queue, not only this
            // task, and then refreshes the progress display.
            MainWindow.getTaskController().getTaskQueue().clear();
            MainWindow.refreshTaskProgress();
        }
    }

    synchronized private void updateClusterFromTask(AdductCombinationFinder assignTask) {
        // Only the first cluster the task returns is used; an empty collection would make next()
        // throw NoSuchElementException.
        currentCluster = assignTask.getClusters().iterator().next();
        // The table is filled from the feature and modification stored in assignAdducts, not from
        // the current table selection.
        featureTable.populate(currentCluster, selectedFeature, selectedModification);
    }

    public void setMassError(double massError) {
        // The value is only forwarded to the toolbar, where assignAdducts reads it for the next
        // task.
        adductSelector.setMassError(massError);
    }

}
