/*
 * Shows the current project's experiment design as a sample table under a filter panel, and turns
 * commands into edits of that design. Commands arrive from a "Commands" menu in the dock title,
 * the table's context menu, table double-clicks and the dialogs opened here, and actionPerformed
 * sends each one to a private handler. reloadDesign reads the current project from
 * ClusterFinderCore, caches its design and enables or disables the menu buttons to match. The
 * handlers then change the cached design and fire CHANGED events. initActions must run before
 * reloadDesign, and no command does anything while no project is loaded.
 */
package com.solleren.clusterfinder.gui.sampleproperties;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignDisplay;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.FileNames;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.utils.ExperimentDesignReader;
import com.solleren.clusterfinder.utils.ProjectFileUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;

/**
 * Implements ActionListener so that it can be passed as `this` to the button actions, the popup
 * menu and the dialogs. It implements ExperimentDesignDisplay through reloadDesign.
 */
public class SamplePropertiesDockable extends DefaultSingleCDockable implements ExperimentDesignDisplay, ActionListener {
    private final static Icon propertiesIcon = SwingComponents.loadSizedIcon("editDesignSubset", 16);
    /**
     * Cached from currentProject in reloadDesign and set to null when there is no project; the
     * import, rename, delete and export handlers all work on this reference.
     */
    private ExperimentDesign experimentDesign;
    /**
     * Snapshot of ClusterFinderCore.getCurrentProject() taken in reloadDesign; while it is null,
     * actionPerformed ignores every command.
     */
    private ClusterFinderProject currentProject;
    private SampleFilterPanel topPanel;
    private SampleTable sampleTable;
    private JScrollPane tableScrollPane;
    private FileFilter designFileFilter;
    /**
     * Created on the first SHOW_REFERENCE_SAMPLES_EDIT_DIALOG command and reused afterwards;
     * applyReferenceSamples reads the added and removed samples from it.
     */
    private ReferenceSamplesDialog referenceSamplesDialog;
    /**
     * Last directory used by the design file choosers, shared by import and export. It starts as
     * null, which JFileChooser treats as the user's default directory.
     */
    private File baseDirectory;
    /**
     * Replaced on each editSample call; saveSampleData reads the sample and the new name from the
     * most recent dialog.
     */
    private SampleEditDialog sampleEditDialog;
    private ProgressDialog idp;

    // commands menu
    private final static Icon commandsIcon = SwingComponents.loadSizedIcon("actions", 16);
    /**
     * Holds the buttons listed under the "Commands" menu built in initActions.
     */
    private DefaultDockActionSource commandSource;

    private final static Icon loadDesignIcon = SwingComponents.loadSizedIcon("loadDesign2", 24);
    private final static Icon appendDesignIcon = SwingComponents.loadSizedIcon("appendDesign", 24);
    private final static Icon clearDesignIcon = SwingComponents.loadSizedIcon("clearDesign", 24);
    private final static Icon exportDesignIcon = SwingComponents.loadSizedIcon("exportDesign", 24);
    private final static Icon addSampleIcon = SwingComponents.loadSizedIcon("addSample", 24);
    private final static Icon editSampleIcon = SwingComponents.loadSizedIcon("editSample", 24);
    private final static Icon deleteSampleIcon = SwingComponents.loadSizedIcon("deleteSample", 24);
    private final static Icon switchToLtrsIcon = SwingComponents.loadSizedIcon("switchToLtrs", 24);
    private final static Icon switchToIsIcon = SwingComponents.loadSizedIcon("switchToIS", 24);
    private final static Icon switchToRegularIcon = SwingComponents.loadSizedIcon("switchToRegularSample", 24);

    /**
     * Kept as fields so that reloadDesign can enable and disable each button as the project and
     * the sample count change.
     */
    private SimpleButtonAction loadDesignAction;
    private SimpleButtonAction appendDesignAction;
    private SimpleButtonAction clearDesignAction;
    private SimpleButtonAction exportDesignAction;
    private SimpleButtonAction addSampleAction;
    private SimpleButtonAction editSampleAction;
    private SimpleButtonAction deleteSampleAction;
    private SimpleButtonAction ltrsOnlyAction;
    private SimpleButtonAction isOnlyAction;
    private SimpleButtonAction regularOnlyAction;

    /**
     * Builds the UI with the filter panel hidden and the table popup disabled. initActions must
     * come before reloadDesign, because reloadDesign calls setEnabled on the action fields, which
     * would still be null.
     */
    public SamplePropertiesDockable() {
        super("Individual sample properties", propertiesIcon, "Individual sample properties", null, DefaultCDockable.Permissions.MIN_MAX_STACK);

        this.setCloseable(false);   // not closeable
        this.setLayout(new BorderLayout(0, 0));

        topPanel = new SampleFilterPanel(this);
        this.getContentPane().add(topPanel, BorderLayout.NORTH);
        // The filter panel starts hidden; topPanel.update later receives the project and assay in
        // reloadDesign.
        topPanel.setPanelVisible(false);

        sampleTable = new SampleTable();
        sampleTable.addTablePopupMenu(new SampleTablePopupMenu(this));  // set context menu for samples
        // The context menu is attached but disabled here, so right-clicks do not open it until it
        // is enabled.
        sampleTable.setTablePopupEnabled(false);
        sampleTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click does the same as EDIT_SAMPLE_NAME_COMMAND: it opens the edit
                // dialog for the first selected sample.
                if (e.getClickCount() == 2) {
                    editSample();
                }
            }
        });

        tableScrollPane = new JScrollPane(sampleTable);
        // Sizes the scroll pane from the table's preferred viewport so that the dock's initial
        // layout fits the table.
        tableScrollPane.setPreferredSize(sampleTable.getPreferredScrollableViewportSize());
        this.getContentPane().add(tableScrollPane, BorderLayout.CENTER);

        initActions();

        // Fills the table from the current project; if no project is open, it disables every
        // button instead.
        reloadDesign(); // load design of the current project
    }

    /**
     * Builds one "Commands" drop-down menu that is offered on the left of the dockable. Each
     * button is created from a ClusterFinderCommand name with this dockable passed in, so that its
     * command string can be matched in actionPerformed.
     */
    private void initActions() {
        // set actions
        DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

        // commands
        commandSource = new DefaultDockActionSource();
        SimpleMenuAction commandsAction = new SimpleMenuAction(commandSource);
        commandsAction.setIcon(commandsIcon);
        commandsAction.setText("Commands");
        source.add(commandsAction);
        // Registers the menu with the dockable; the buttons added to commandSource afterwards
        // appear inside this menu.
        this.intern().setActionOffers(source);

        // add button to add sample
        addSampleAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.ADD_SAMPLE_DIALOG_COMMAND.getName(), ClusterFinderCommand.ADD_SAMPLE_DIALOG_COMMAND
                        .getName(), addSampleIcon, this);
        commandSource.add(addSampleAction);

        // button to delete samples
        deleteSampleAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.DELETE_SAMPLE_COMMAND.getName(), ClusterFinderCommand.DELETE_SAMPLE_COMMAND.getName
                                (),
                        deleteSampleIcon, this);
        commandSource.add(deleteSampleAction);

        // Separators split the menu into groups: sample add/delete, then design load/clear/export,
        // then the sample-kind switches.
        commandSource.addSeparator();

        // button to load design from file
        loadDesignAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.LOAD_DESIGN_COMMAND.getName(), ClusterFinderCommand.LOAD_DESIGN_COMMAND
                        .getName(), loadDesignIcon, this);
        commandSource.add(loadDesignAction);

        // button to clear complete experiment design
        clearDesignAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.CLEAR_DESIGN_COMMAND.getName(), ClusterFinderCommand.CLEAR_DESIGN_COMMAND.getName
                        (), clearDesignIcon, this);
        commandSource.add(clearDesignAction);


        // button to save design to file
        exportDesignAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.EXPORT_DESIGN_COMMAND.getName(), ClusterFinderCommand.EXPORT_DESIGN_COMMAND
                        .getName(), exportDesignIcon, this);
        commandSource.add(exportDesignAction);
        commandSource.addSeparator();
        // buttons to enable only samples of one kind
        ltrsOnlyAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.ENABLE_LTRS_SAMPLES_ONLY_COMMAND.getName(), ClusterFinderCommand
                        .ENABLE_LTRS_SAMPLES_ONLY_COMMAND.getName(), switchToLtrsIcon, this);
        commandSource.add(ltrsOnlyAction);

        isOnlyAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.ENABLE_IS_ONLY_SAMPLES_ONLY_COMMAND.getName(), ClusterFinderCommand
                        .ENABLE_IS_ONLY_SAMPLES_ONLY_COMMAND.getName(), switchToIsIcon, this);
        commandSource.add(isOnlyAction);

        regularOnlyAction = SwingComponents
                .createButtonAction(ClusterFinderCommand.ENABLE_REGULAR_SAMPLES_ONLY_COMMAND.getName(), ClusterFinderCommand
                        .ENABLE_REGULAR_SAMPLES_ONLY_COMMAND.getName(), switchToRegularIcon, this);
        commandSource.add(regularOnlyAction);

    }

    /**
     * Dispatches by comparing the command string with each ClusterFinderCommand name. The checks
     * are separate ifs, not else-ifs, so every block whose name matches runs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (currentProject == null) {
            return;
        }

        String actionCommand = e.getActionCommand();
        if (actionCommand.equals(ClusterFinderCommand.EDIT_SAMPLE_NAME_COMMAND.getName())) {
            editSample();
        }

        if (actionCommand.equals(ClusterFinderCommand.SAVE_SAMPLE_DATA_COMMAND.getName())) {
            saveSampleData();
        }

        if (actionCommand.equals(ClusterFinderCommand.ADD_SAMPLE_DIALOG_COMMAND.getName())) {
            addSample();
        }

        if (actionCommand.equals(ClusterFinderCommand.DELETE_SAMPLE_COMMAND.getName())) {
            deleteSamples();
        }

        // Creates the dialog from ClusterFinderCore's current project on first use and then reuses
        // it, so its contents persist between openings.
        if (actionCommand.equals(ClusterFinderCommand.SHOW_REFERENCE_SAMPLES_EDIT_DIALOG_COMMAND.getName())) {
            if (referenceSamplesDialog == null) {
                referenceSamplesDialog = new ReferenceSamplesDialog(this, ClusterFinderCore.getCurrentProject());
            }
            referenceSamplesDialog.setLocationRelativeTo(this.getContentPane());
            referenceSamplesDialog.setVisible(true);
        }

        if (actionCommand.equals(ClusterFinderCommand.EDIT_REFERENCE_SAMPLES_COMMAND.getName())) {
            // Applies the samples collected in the reference dialog, which must have been opened
            // before this command is sent.
            applyReferenceSamples();
        }

        // Enable, disable and invert act on the rows of the table rather than going through
        // experimentDesign.
        if (actionCommand.equals(ClusterFinderCommand.ENABLE_SELECTED_SAMPLES_COMMAND.getName())) {
            sampleTable.setSamplesEnabled(true);
        }

        if (actionCommand.equals(ClusterFinderCommand.DISABLE_SELECTED_SAMPLES_COMMAND.getName())) {
            sampleTable.setSamplesEnabled(false);
        }

        if (actionCommand.equals(ClusterFinderCommand.INVERT_ENABLED_SAMPLES_COMMAND.getName())) {
            sampleTable.invertEnabledSamples();
        }

        if (actionCommand.equals(ClusterFinderCommand.EDIT_DESIGN_FOR_SELECTED_SAMPLES_COMMAND.getName())) {
            editDesignForSelectedSamples();
        }

        // Load replaces the current design; append merges the file into it.
        if (actionCommand.equals(ClusterFinderCommand.LOAD_DESIGN_COMMAND.getName())) {
            importDesign(false);
        }
        if (actionCommand.equals(ClusterFinderCommand.APPEND_DESIGN_COMMAND.getName())) {
            importDesign(true);
        }


        if (actionCommand.equals(ClusterFinderCommand.CLEAR_DESIGN_COMMAND.getName())) {
            clearDesign();
        }


        if (actionCommand.equals(ClusterFinderCommand.EXPORT_DESIGN_COMMAND.getName())) {
            exportDesign();
        }

        // The three kind switches delegate to ProjectFileUtils, passing the cached project and
        // true.
        if (actionCommand.equals(ClusterFinderCommand.ENABLE_LTRS_SAMPLES_ONLY_COMMAND.getName())) {
            ProjectFileUtils.enableLtrsSamplesOnly(currentProject, true);
        }

        if (actionCommand.equals(ClusterFinderCommand.ENABLE_IS_ONLY_SAMPLES_ONLY_COMMAND.getName())) {
            ProjectFileUtils.enableIsSamplesOnly(currentProject, true);
        }

        if (actionCommand.equals(ClusterFinderCommand.ENABLE_REGULAR_SAMPLES_ONLY_COMMAND.getName())) {
            ProjectFileUtils.enableRegularSamplesOnly(currentProject, true);
        }


    }


    private void selectRegularSamplesOnly() {
        currentProject.getExperimentDesign().getSamples().stream().filter(s -> s.getControlLevel().getName().equals(ControlLevel.CONTROL.getName())).forEach(s -> s.setEnabled(false));
        currentProject.getExperimentDesign().getSamples().stream().filter(s -> !s.getControlLevel().getName().equals(ControlLevel.CONTROL.getName())).forEach(s -> s.setEnabled(true));

        currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
        ProjectFileUtils.applyControlLevelSettings(ProjectType.TRU_QUANT, ControlLevel.REGULAR);
        MessageDialogs.showMessage("C13% was adjusted for regular samples (1.1% samples, 95% control)", this.getContentPane());

    }

    private void selectLtrsSamplesOnly() {
        // activate ctrl samples
        currentProject.getExperimentDesign().getSamples().stream().filter(s -> s.getControlLevel().getName().equals(ControlLevel.CONTROL.getName())).forEach(s -> s.setEnabled(true));
        currentProject.getExperimentDesign().getSamples().stream().filter(s -> !s.getControlLevel().getName().equals(ControlLevel.CONTROL.getName())).forEach(s -> s.setEnabled(false));

        currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
        ProjectFileUtils.applyControlLevelSettings(ProjectType.TRU_QUANT, ControlLevel.CONTROL);
        MessageDialogs.showMessage("C13% was adjusted for LTRS samples (5% samples, 95% control)", this.getContentPane());
    }

    /**
     * Asks for confirmation, empties the design, then calls reloadDesign so that the table and the
     * delete/export buttons are rebuilt against the new sample count.
     */
    private void clearDesign() {
        int answer = MessageDialogs.showConfirmDialog("Do you want to erase experiment design completely?", this.getContentPane());
        // Any answer other than OK, including closing the dialog, leaves the design untouched.
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        if(currentProject != null)
            currentProject.getExperimentDesign().clearDesign();
        reloadDesign();
    }

    /**
     * Asks whether to replace a non-empty design, chooses a file, parses it and merges or
     * replaces. Appending skips the question, and so does an empty design.
     */
    private void importDesign(boolean appendToCurrentDesign) {
        if(ClusterFinderCore.getCurrentProject() == null)
            return;

        // confirm usage of existing design
        if (!experimentDesign.isEmpty() && !appendToCurrentDesign) {
            int answer = MessageDialogs.showConfirmDialog("Do you want to replace existing experiment design?", this.getContentPane());
            // Only an explicit NO aborts here; any other return value continues to the file
            // chooser.
            if (answer == JOptionPane.NO_OPTION) {
                return;
            }
        }
        File baseFile = chooseDesignFile();
        // Null means the chooser was cancelled or no project is open; a typed path that does not
        // exist is also dropped without a message.
        if (baseFile == null || !baseFile.exists()) {
            return;
        }

        // Parsing runs synchronously on the calling thread; a null result is reported as a wrong
        // format, and the design stays unchanged.
        ExperimentDesign design = ExperimentDesignReader.readExperimentDesign(baseFile);
        // design is read in main thread
        if (design == null) {
            MessageDialogs.showError("Design file is not in the right format!", this.getContentPane());
            return;
        }
        if (appendToCurrentDesign) {
            experimentDesign.appendDesign(design);
        } else {
            experimentDesign.replaceDesign(design);
        }
    }

    /**
     * Returns the chosen design file, or null on cancel or when no project is open. On approval it
     * remembers the chooser's directory in baseDirectory for the next import or export.
     */
    public File chooseDesignFile() {
        // open file chooser
        if (ClusterFinderCore.getCurrentProject() == null) {
            return null;
        }


        JFileChooser chooser = new DirectoryChooser();
        chooser.setDialogTitle("Select experiment design file");
        // Removes the "all files" choice, so designFileFilter is the only filter the chooser
        // offers.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        chooser.setFileFilter(designFileFilter);

        chooser.setCurrentDirectory(baseDirectory);

        if (chooser.showOpenDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION) {
            baseDirectory = chooser.getCurrentDirectory();

            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Opens a new EditDesignDialog for every selected sample at once; it does nothing when no rows
     * are selected.
     */
    private void editDesignForSelectedSamples() {
        Collection<ExperimentalSample> selectedSamples = sampleTable.getSelectedSamples();
        if (selectedSamples.isEmpty()) {
            return;
        }
        EditDesignDialog editDialog = new EditDesignDialog(selectedSamples);
        editDialog.setLocationRelativeTo(this.getContentPane());
        editDialog.setVisible(true);
    }

    /**
     * Suppresses events while removing and adding, so that listeners get a single CHANGED event
     * after both steps instead of one event per step. Removal runs before addition. The dialog is
     * hidden, not disposed, so the lazy field can reuse it.
     */
    private void applyReferenceSamples() {
        experimentDesign.setSuppressEvents(true);
        experimentDesign.removeSamples(referenceSamplesDialog.getRemovedSamples());
        experimentDesign.addSamples(referenceSamplesDialog.getAddedSamples());
        experimentDesign.setSuppressEvents(false);
        experimentDesign.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
        referenceSamplesDialog.setVisible(false);
    }

    /**
     * A new AddSampleDialog is created for each request, so no state carries over between
     * additions.
     */
    private void addSample() {
        AddSampleDialog addDialog = new AddSampleDialog();
        addDialog.setLocationRelativeTo(this.getContentPane());
        addDialog.setVisible(true);

    }

    /**
     * Edits only the first sample returned by the selection collection, whose iteration order
     * decides which one that is. The dialog is stored so that saveSampleData can read from it.
     */
    private void editSample() {
        Collection<ExperimentalSample> selectedSamples = sampleTable.getSelectedSamples();
        if (selectedSamples.isEmpty()) {
            return;
        }
        sampleEditDialog = new SampleEditDialog(this, selectedSamples.iterator().next());
        sampleEditDialog.setLocationRelativeTo(this.getContentPane());
        sampleEditDialog.setVisible(true);
    }

    /**
     * Validates and applies a rename. An unchanged name just closes the dialog. An empty name, or
     * one used by another sample, raises a warning and leaves the dialog open. Otherwise the
     * sample is renamed, CHANGED is fired and the dialog is disposed. Example: with samples "A"
     * and "B", renaming A to "B" is rejected, while "a" is accepted because equals is
     * case-sensitive.
     */
    private void saveSampleData() {
        ExperimentalSample sample = sampleEditDialog.getSample();
        String newName = sampleEditDialog.getNewName();
        if (sample.getName().equals(newName)) {
            sampleEditDialog.dispose();
            return;
        }
        // check if the sample name is valid
        if (newName == null || newName.isEmpty()) {
            MessageDialogs.showWarning("Sample name can not be empty", sampleEditDialog);
            return;
        }

        // The edited sample is excluded, so keeping its own name can never count as a conflict.
        ExperimentalSample conflictingSample = experimentDesign.getSamples().stream().filter(s -> !s.equals(sample)).
                filter(s -> s.getName().equals(newName)).findFirst().orElse(null);

        if (conflictingSample != null) {
            MessageDialogs.showWarning("Different sample with name \"" + newName + "\" already exists", sampleEditDialog);
            return;
        }
        sample.setName(newName);

        experimentDesign.fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
        sampleEditDialog.dispose();
    }

    /**
     * After confirmation, gathers the data files linked to the selected samples under every assay
     * of the project. It removes those files from the project and from ClusterFinderCore, then
     * removes the samples from the design. The HashSet keeps each file once, even if several
     * entries list it.
     */
    private void deleteSamples() {
        Collection<ExperimentalSample> samples = sampleTable.getSelectedSamples();
        // return if no sample is selected
        if (samples.isEmpty()) {
            return;
        }

        // ask user
        int answer = MessageDialogs
                .showConfirmDialog("Do you want to delete selected samples?\nIf raw data files are linked to these samples they will be deleted as well!", getContentPane());


        if (answer != JOptionPane.OK_OPTION) {
            return;
        }

        Collection<DataFile> samplesToDelete = new HashSet<>();

        // delete associated files
        for (AssayMethod method : currentProject.getAssays()) {
            for (ExperimentalSample es: samples) {

                // The map is keyed by assay; a sample with no files for that assay yields null and
                // is skipped.
                Set<DataFile> dataFs = es.getDataFilesMap().get(method);
                if (dataFs == null) {
                    continue;
                }
                samplesToDelete.addAll(dataFs);
            }
        }
        // The data files are removed before the samples themselves are removed from the design.
        currentProject.removeDataFiles(samplesToDelete);
        samplesToDelete.stream().forEach(d -> ClusterFinderCore.removeLcmsData(d));
        currentProject.getExperimentDesign().setSuppressEvents(false);

        experimentDesign.removeSamples(samples);
    }

    /**
     * Writes the table's design text to a file chosen in a save dialog. The name is forced to a
     * "txt" extension and the text is written in the platform default charset. An IOException is
     * only printed to the stack trace and shows no message to the user.
     */
    private void exportDesign() {
        if (experimentDesign == null) {
            return;
        }

        JFileChooser chooser = new DirectoryChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Save experiment design to file:");
        chooser.setApproveButtonText("Save design");

        chooser.setCurrentDirectory(baseDirectory);

        chooser.setFileFilter(designFileFilter);

        if (chooser.showSaveDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION) {
            baseDirectory = chooser.getCurrentDirectory();

            File file = chooser.getSelectedFile();
            file = FileNames.changeExtension(file, "txt");

            // baseDirectory finally becomes the parent of the selected file, overriding the value
            // set just above.
            baseDirectory = chooser.getSelectedFile().getParentFile();

            String designText = sampleTable.getDesignText();

            try {
                FileUtils.writeStringToFile(file, designText, Charset.defaultCharset());
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Empties the table and passes nulls to the filter panel; reloadDesign calls this first so
     * that no rows from a previous project remain.
     */
    public void resetView() {
        sampleTable.clearTable();
        topPanel.update(null, null);
    }

    /**
     * Re-reads the current project and rebuilds the view. Load, add and clear are enabled whenever
     * a project exists; delete and export only when it has at least one sample; the kind switches
     * only for the two TRU_QUANT project types. Without a project every button is disabled and
     * experimentDesign becomes null. The filter panel gets the project and its active assay, both
     * null if there is none.
     */
    @Override
    public void reloadDesign() {
        resetView();

        // get current project
        currentProject = ClusterFinderCore.getCurrentProject();
        AssayMethod currentAssayMethod = null;
        if (currentProject != null) {
            currentAssayMethod = currentProject.getActiveAssay();
            experimentDesign = currentProject.getExperimentDesign();
            sampleTable.setProject(currentProject);
            loadDesignAction.setEnabled(true);
            addSampleAction.setEnabled(true);
            clearDesignAction.setEnabled(true);
            deleteSampleAction.setEnabled(experimentDesign.getSamples().size() > 0);
            exportDesignAction.setEnabled(experimentDesign.getSamples().size() > 0);
            if (currentProject.getProjectType().equals(ProjectType.TRU_QUANT) || currentProject.getProjectType().equals(ProjectType
                    .TRU_QUANT_CALIBRATION)) {
                ltrsOnlyAction.setEnabled(true);
                isOnlyAction.setEnabled(true);
                regularOnlyAction.setEnabled(true);
            } else {
                ltrsOnlyAction.setEnabled(false);
                isOnlyAction.setEnabled(false);
                regularOnlyAction.setEnabled(false);
            }

        } else {
            loadDesignAction.setEnabled(false);
            experimentDesign = null;
            addSampleAction.setEnabled(false);
            deleteSampleAction.setEnabled(false);
            exportDesignAction.setEnabled(false);
            clearDesignAction.setEnabled(false);
            ltrsOnlyAction.setEnabled(false);
            isOnlyAction.setEnabled(false);
            regularOnlyAction.setEnabled(false);
        }
        topPanel.update(currentProject, currentAssayMethod);
    }

    /**
     * Returns the project cached by the last reloadDesign, not necessarily ClusterFinderCore's
     * current one.
     */
    public ClusterFinderProject getCurrentProject() {
        return currentProject;
    }

    /**
     * Redraws the table rows without re-reading the project or changing the button states.
     */
    public void refreshSamples() {
        sampleTable.refresh();
    }


}
