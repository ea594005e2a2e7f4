/*
 * Lets the user open LTRS libraries stored in the database, browse their features, and review or
 * delete them. Opening offers library names in a dialog, then either reuses a library already held
 * in ClusterFinderCore's list or loads it with a background LibraryLoadTask, whose FINISHED event
 * comes back through statusChanged into setLibrary. Table selection reaches valueChanged, which
 * passes the feature to showFeature to fill the structure view and the detail panel. The
 * currentLibrary field is the shared state: review, delete and close do nothing while it is null.
 * The dock layout is kept in a fixed XML file in the library directory.
 */
package com.solleren.clusterfinder.gui.mslib;

import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.mslib.detail.FeatureDetailPanel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;

/**
 * Panel for browsing LTRS (IROA) libraries stored in the database.
 * Provides open/close controls, shows library features, molecular structure,
 * and feature details with review and delete actions.
 */
public class LtrsLibraryListingPanel extends DockablePanel {

    private static final Icon LTRS_LIBRARY_ICON = SwingComponents.loadSizedIcon("ltrsLibrary", 16);
    private static final Icon OPEN_ICON = SwingComponents.loadSizedIcon("libraryManager", 24);
    private static final Icon CLOSE_ICON = SwingComponents.loadSizedIcon("close", 24);
    private static final Icon DELETE_ICON = SwingComponents.loadSizedIcon("removeCompound", 24);

    private final File layoutFile;
    private LibraryFeatureDockable featureTable;
    private StructureView molStructurePanel;
    private FeatureDetailPanel detailPanel;

    /**
     * Null until setLibrary runs, and reset to null by closeLibrary.
     */
    private CompoundLibrary currentLibrary;

    public LtrsLibraryListingPanel(Path libraryDirectory) {
        super("LTRS_LIBRARY_LISTING", LTRS_LIBRARY_ICON, "LTRS Libraries", DefaultCDockable.Permissions.MIN_MAX_STACK);

        layoutFile = libraryDirectory.resolve("LtrsLibraryListingPanel.layout").toFile();

        featureTable = new LibraryFeatureDockable("LTRS library features", this);
        molStructurePanel = new StructureView();
        detailPanel = new FeatureDetailPanel(this, libraryDirectory);

        grid.add(0, 0, 75, 40, featureTable);
        grid.add(75, 0, 25, 40, molStructurePanel);
        grid.add(0, 40, 100, 60, detailPanel);
        control.getContentArea().deploy(grid);
        setTemplateFile(layoutFile);

        // Registered after the table exists; selection changes then reach valueChanged below.
        featureTable.getFeatureTable().getSelectionModel().addListSelectionListener(this);

        createDockActions();
        populatePanelsMenu();
    }

    @Override
    protected void createDockActions() {
        // The base actions are added first, so open, close and delete follow them in the command
        // bar.
        super.createDockActions();

        commandActions.add(SwingComponents.createButtonAction(
                ClusterFinderCommand.OPEN_LTRS_LIBRARY_COMMAND.getName(),
                ClusterFinderCommand.OPEN_LTRS_LIBRARY_COMMAND.getName(),
                OPEN_ICON, this));

        commandActions.add(SwingComponents.createButtonAction(
                ClusterFinderCommand.CLOSE_LTRS_LIBRARY_COMMAND.getName(),
                ClusterFinderCommand.CLOSE_LTRS_LIBRARY_COMMAND.getName(),
                CLOSE_ICON, this));

        commandActions.addSeparator();

        commandActions.add(SwingComponents.createButtonAction(
                ClusterFinderCommand.DELETE_LIBRARY_FEATURES_COMMAND.getName(),
                ClusterFinderCommand.DELETE_LIBRARY_FEATURES_COMMAND.getName(),
                DELETE_ICON, this));
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Each command is compared on its own; since a command string has one name, at most one
        // branch runs.
        String command = ae.getActionCommand();

        if (command.equals(ClusterFinderCommand.OPEN_LTRS_LIBRARY_COMMAND.getName())) {
            openLibrary();
        }
        if (command.equals(ClusterFinderCommand.CLOSE_LTRS_LIBRARY_COMMAND.getName())) {
            closeLibrary();
        }
        // Save and undo are not among the buttons added in createDockActions, so these two
        // branches handle commands raised outside this panel's own command bar.
        if (command.equals(ClusterFinderCommand.SAVE_LIBRARY_FEATURE_COMMAND.getName())) {
            reviewManually();
        }
        if (command.equals(ClusterFinderCommand.UNDO_LIBRARY_FEATURE_EDIT_COMMAND.getName())) {
            undoFeatureEdit();
        }
        if (command.equals(ClusterFinderCommand.DELETE_LIBRARY_FEATURES_COMMAND.getName())) {
            deleteFeatures();
        }
    }

    // -----------------------------------------------------------------------
    // Open library – lists LTRS libraries from the database
    // -----------------------------------------------------------------------

    private void openLibrary() {
        Collection<CompoundLibrary> libraries;
        try {
            // Any database failure shows an error and leaves the panel unchanged.
            libraries = LibraryDao.getIroaLibraries();
        } catch (Exception ex) {
            MessageDialogs.showError("Failed to read LTRS libraries from database.",
                    getContentPane());
            return;
        }

        // This check also keeps names[0] below from failing on an empty array.
        if (libraries.isEmpty()) {
            MessageDialogs.showInformation("No LTRS (IROA) libraries found in the database.",
                    getContentPane());
            return;
        }

        List<CompoundLibrary> sortedLibraries = new ArrayList<>(libraries);
        // Names are sorted ignoring case, so for example "alpha" and "Beta" are offered in that
        // order rather than "Beta" first.
        sortedLibraries.sort(Comparator.comparing(CompoundLibrary::getLibraryName,
                String::compareToIgnoreCase));

        String[] names = sortedLibraries.stream()
                .map(CompoundLibrary::getLibraryName)
                .toArray(String[]::new);

        // Returns null when the user cancels or closes the dialog.
        String selectedName = (String) JOptionPane.showInputDialog(
                getContentPane(),
                "Select LTRS library to open:",
                "Open LTRS library",
                JOptionPane.QUESTION_MESSAGE,
                null,
                names,
                names[0]);

        if (selectedName == null) {
            return;
        }

        // Matching is by name, so if two libraries share a name the first in sorted order is
        // taken.
        CompoundLibrary selected = sortedLibraries.stream()
                .filter(lib -> lib.getLibraryName().equals(selectedName))
                .findFirst()
                .orElse(null);

        if (selected == null) {
            return;
        }

        // If already loaded in the app, use the loaded instance
        CompoundLibrary loaded = ClusterFinderCore.getCompoundLibraries().stream()
                .filter(lib -> lib.getLibraryId().equals(selected.getLibraryId()))
                .findFirst()
                .orElse(null);

        if (loaded != null) {
            setLibrary(loaded);
            return;
        }

        // Otherwise load it in a background task
        LibraryLoadTask task = new LibraryLoadTask(selected.getLibraryId());
        // The loaded library reaches this panel through statusChanged; nothing is shown until the
        // task finishes.
        task.addListener(this);
        MainWindow.getInstance().submitTask(task);
    }

    public void setLibrary(CompoundLibrary library) {
        // Clearing first removes the previous library's rows and details before the new one is
        // shown.
        clear();
        currentLibrary = library;
        featureTable.loadLibrary(currentLibrary);
        // A newly set library always starts with the detail panel read-only.
        detailPanel.setEditable(false);
    }

    private void showFeature(LibraryMsFeature lmf) {
        molStructurePanel.clearStructure();
        detailPanel.clear();

        if (lmf == null) {
            return;
        }

        String smiles = null;
        // When the primary identity has no compound identity, smiles stays null and that null is
        // passed on to the structure view.
        CompoundIdentity compoundIdentity = lmf.getPrimaryIdentity().getCompoundIdentity();
        if (compoundIdentity != null) {
            smiles = compoundIdentity.getSmiles();
        }

        molStructurePanel.depictSmiles(smiles);
        // currentLibrary is not checked here; rows come only from setLibrary, and the table is
        // cleared whenever the library is closed.
        detailPanel.showFeature(lmf, currentLibrary.getPolarity());
    }

    private void reviewManually() {
        // Without an open library and a shown feature there is nothing to save.
        if (currentLibrary == null || detailPanel.getCurrentFeature() == null) {
            return;
        }
        LibraryFeatureUpdater.applyEdits(getContentPane(), detailPanel, featureTable, molStructurePanel, currentLibrary, true, "MS2 review (manual)");
    }

    private void undoFeatureEdit() {
        // Undo shows the feature object again, which replaces whatever was typed into the detail
        // panel since it was last shown.
        LibraryMsFeature lmf = detailPanel.getCurrentFeature();
        if (lmf == null || currentLibrary == null) {
            detailPanel.clear();
        } else {
            detailPanel.showFeature(lmf, currentLibrary.getPolarity());
        }
    }

    private void deleteFeatures() {
        if (currentLibrary == null) {
            return;
        }
        // Only the selected features in the table are taken for deletion, as the prompt says.
        Collection<LibraryMsFeature> featuresToBeDeleted = featureTable.getFeatureTable().getSelectedFeatures();

        if (featuresToBeDeleted == null || featuresToBeDeleted.isEmpty()) {
            return;
        }

        // Any answer other than 0 cancels the deletion.
        if (MessageDialogs.confirm("Do you really want to delete selected entries from the LTRS library?",
                getContentPane()) != 0) {
            return;
        }

        try {
            // The database is changed first, so if it fails the in-memory library and the table
            // stay as they were.
            LibraryDao.deleteFeatures(featuresToBeDeleted);
        } catch (Exception ex) {
            MessageDialogs.showError("Failed to delete selected LTRS library entries.",
                    getContentPane());
            return;
        }

        detailPanel.clear();
        molStructurePanel.clearStructure();
        // The in-memory library is updated only after the database delete succeeds, then the table
        // is rebuilt from it.
        currentLibrary.removeFeatures(featuresToBeDeleted);
        featureTable.loadLibrary(currentLibrary);
    }

    private void closeLibrary() {
        if (currentLibrary == null) {
            return;
        }
        // Taking the library out of the app-wide list means a later open cannot reuse it and loads
        // it again from the database through a task.
        ClusterFinderCore.getCompoundLibraries().remove(currentLibrary);
        currentLibrary = null;
        // currentLibrary is set to null before clear, so the panel is left with no library open.
        clear();
    }

    // -----------------------------------------------------------------------
    // Event handlers
    // -----------------------------------------------------------------------

    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent oecc) {
    }

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent oecc) {
    }

    @Override
    public void statusChanged(TaskStatusEvent tse) {
        // Only the FINISHED state is acted on; events for other states leave the listener in
        // place.
        if (tse.getState() != TaskState.FINISHED) {
            return;
        }
        ((BaseTask) tse.getTask()).removeListener(this);

        // An exact class match, so a subclass of LibraryLoadTask would not set the library.
        if (tse.getTask().getClass().equals(LibraryLoadTask.class)) {
            CompoundLibrary library = ((LibraryLoadTask) tse.getTask()).getLibrary();
            setLibrary(library);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent ie) {
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
        // Intermediate events, such as those sent while the mouse is dragged, are skipped, so only
        // the final selection is shown.
        if (lse.getValueIsAdjusting()) {
            return;
        }
        LibraryMsFeature lmf = featureTable.getSelectedFeature();
        // An empty selection leaves the last shown feature on screen.
        if (lmf != null) {
            showFeature(lmf);
        }
    }

    @Override
    public void onProjectChanged(ClusterFinderProject cfp, AssayMethod am) {
        // LTRS library panel does not depend on a specific project
    }

    /**
     * Leaves currentLibrary untouched; only closeLibrary resets it.
     */
    @Override
    public void clear() {
        featureTable.clearTable();
        molStructurePanel.clearStructure();
        detailPanel.clear();
    }

    @Override
    public void setTemplateFile(File projectFile) {
        // As in the other listing panel, the check is on layoutFile but the argument is read or
        // written; the constructor passes layoutFile, and failures are only printed.
        if (layoutFile.exists()) {
            try {
                control.readXML(projectFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                control.writeXML(projectFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        detailPanel.setTemplateFile(detailPanel.getProjectFile());
    }

    @Override
    public void setProjectFile(File projectFile) {
        // The detail panel is given its own file again before the dock layout is written to the
        // given one.
        detailPanel.setProjectFile(detailPanel.getProjectFile());
        try {
            control.writeXML(projectFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }
}
