/*
 * Builds the batch-processing dock panel: a toolbar above a grid of dockables for the raw-file
 * table, the library, task results, the log and progress, with the grid layout stored in a file in
 * the given project directory. actionPerformed dispatches command strings. Project create, open,
 * save and close run inside a CommandTask under a progress dialog; the other commands run
 * directly. Library loading and one targeted search per raw file are queued on the main window's
 * task controller with this panel as listener. statusChanged sends finished tasks to
 * onLibraryLoaded or onSearchFinished, which write a log, set a sample correction coefficient and
 * write a tab-separated results file recorded in the project's input-output map. mergeResults
 * later joins those files into one, and the last-used directories persist in a user Preferences
 * node.
 */
package com.solleren.clusterfinder.gui.batch;

import bibliothek.gui.dock.common.intern.CDockable;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.tasks.TaskPriority;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.iroa.targeted.IroaTargetedSearch;
import com.solleren.clusterfinder.iroa.batch.IroaLibraryBatchTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.assaymethod.AcquisitionMethodDialog;
import com.solleren.clusterfinder.gui.batch.a.BatchLibraryPanel;
import com.solleren.clusterfinder.gui.batch.preferences.PreferencesDialog;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.main.ProjectViewUpdater;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.DirectoryUtils;
import com.solleren.clusterfinder.utils.PreferenceUtils;
import com.solleren.clusterfinder.utils.ProjectFileUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Dockable panel for batch processing management tables.
 */
public class BatchProcessingPanel extends DockablePanel implements PreferencesHandler {

    /**
     * Shared by every instance and loaded once when the class loads, at 16 pixels; the constructor
     * hands it to the dock superclass as the panel icon.
     */
    private static final Icon scriptIcon = SwingComponents.loadSizedIcon("Script", 16);
    /**
     * Fixed in the constructor as "BatchProcessingPanel.layout" inside the directory passed in.
     * setTemplateFile reads the layout from it when it exists, and getProjectFile returns it.
     */
    private final File layoutFile;

    /*
    Settings
     */
    private Preferences preferences;
    /**
     * The node is the fully qualified class name under the user root. loadPreferences and
     * savePreferences each reopen it there rather than relying on the field.
     */
    public static final String PREFERENCES_NODE_NAME = BatchProcessingPanel.class.getName();
    /**
     * These three keys hold absolute paths of the last-used project, raw-file and library
     * directories. savePreferences writes a key only when its field is non-null, so an older
     * stored path survives a null field.
     */
    public static final String BASE_DIRECTORY_KEY = "BASE_DIRECTORY";
    public static final String RAW_FILES_BASE_DIRECTORY_KEY = "RAW_FILES_BASE_DIRECTORY";
    public static final String LIBRARY_BASE_DIRECTORY_KEY = "LIBRARY_BASE_DIRECTORY";
    /**
     * Start directory of the open-project chooser. It is replaced by the parent of whatever the
     * user picks, even if that pick turns out not to be a valid project.
     */
    private File baseDirectory;
    /**
     * Start directory of the raw-file chooser, set to the parent of the first file in the last
     * accepted selection.
     */
    private File rawFilesDirectory;
    /**
     * Start directory of the library chooser, set to the parent of the last readable library file
     * chosen.
     */
    private File libraryDirectory;

    /*
    Panels
     */
    private BatchToolBar northPanel;
    /**
     * Table of the project's raw files and their processing state. It is reloaded from
     * batchProject after each change to the input-output map.
     */
    private FileProcessingPanel batchProjectTreePanel;
    /**
     * Receives this panel so its commands come back through actionPerformed; its selected tasks
     * are what the cancel-selected command acts on.
     */
    private TaskResultsPanel resultsPanel;
    private BatchLogPanel logPanel;
    /**
     * Progress console docked in the same cell as the log panel.
     */
    private ConsoleDockable progressPanel;
    /**
     * Shows the loaded compound library; it is filled by openProject and onLibraryLoaded and
     * cleared by clearPanels and selectLibrary.
     */
    private BatchLibraryPanel libraryPanel;

    /*
    Tasks
     */
    private Collection<Task> runningTasks;

    /*
    Data
    */
    private CFBatchProject batchProject;

    /*
    Dialogs
     */
    private NewBatchProjectDialog newProjectDialog;
    /**
     * Kept as a field because addSelectedAssay, run by a later command, reads the chosen method
     * from this dialog and disposes it only when the assay is accepted.
     */
    private AcquisitionMethodDialog assayMethodSelector;

    /*
    Search logs
     */
    private Map<DataFile, Collection<SearchLogObject>> fileSearchLogs;
    private Map<IROALibraryFeature, Map<DataFile, Collection<String>>> featureFileLogs;
    private Map<DataFile, Collection<SearchLogObject>> sortedFileSearchLogs;
    private Map<IROALibraryFeature, Map<DataFile, Collection<String>>> sortedFeatureFileLogs;

    /**
     * Supported file type filters for raw data
     */
    private static final FileFilter[] rawDataFileFilters = {
            new FileNameExtensionFilter("All raw data files", "mzML", "mzXML"),
            new FileNameExtensionFilter("mzML files", "mzML"),
            new FileNameExtensionFilter("mzXML files", "mzXML")
    };

    /**
     * Creates the panel and restores its dock layout from the given directory.
     */
    public BatchProcessingPanel(Path projectDir) {

        // The enum constant's name() is passed as the dockable identifier and its getName() as the
        // visible title.
        super(CFPanels.BATCH_PROCESSING.name(), CFPanels.BATCH_PROCESSING.getName(), scriptIcon);

        // Resolved before any layout work, because setTemplateFile below checks this file to
        // choose between reading and writing the layout.
        layoutFile = projectDir.resolve("BatchProcessingPanel.layout").toFile();

        /*
        Top
         */
        northPanel = new BatchToolBar(this);
        // The toolbar gets this panel as its handler, so its buttons raise the commands that
        // actionPerformed dispatches.
        add(northPanel, BorderLayout.NORTH);

        /*
        Center
         */
        batchProjectTreePanel = new FileProcessingPanel();
        // Center dockables are created before the grid is filled, since grid.add takes the
        // instances directly.
        resultsPanel = new TaskResultsPanel(this);
        logPanel = new BatchLogPanel();
        progressPanel = new ConsoleDockable();
        // The library panel receives the same project directory as this panel.
        libraryPanel = new BatchLibraryPanel(projectDir);

        // Arguments are x, y, width and height in grid units followed by the dockables for that
        // cell; the file table and library panel share the top-left cell.
        grid.add(0, 0, 75, 60, batchProjectTreePanel, libraryPanel);
        // Results pane takes the top cell starting at x 25, with the same 75 by 60 size.
        grid.add(25, 0, 75, 60, resultsPanel);
        // Log and progress share the lower cell, 40 units high, below the results.
        grid.add(25, 60, 75, 40, logPanel, progressPanel);

        /*
        Finalize
         */
        control.getContentArea().deploy(grid);
        // The content area is added to the Swing layout only after the grid has been deployed into
        // it.
        add(control.getContentArea(), BorderLayout.CENTER);

        // Dock actions are created before the saved layout is applied.
        createDockActions();
        // Deploys the default grid first so that on the first run there is a layout to write; on
        // later runs the stored layout replaces it.
        setTemplateFile(layoutFile);

        // Directories must be loaded before any chooser opens, because the choosers start in these
        // fields.
        loadPreferences();

        populatePanelsMenu();

        // Created last, after panels, layout and preferences are set up.
        runningTasks = new ArrayList<>();

    }

    /*
        Methods
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Each command is matched against a ClusterFinderCommand name with separate if statements,
        // so a command not matched by any branch falls through without effect.
        String command = e.getActionCommand();

        /*
        Dialogs
         */
        if (command.equals(ClusterFinderCommand.NEW_BATCH_ANALYSIS_PROJECT_SETUP_COMMAND.getName())) {
            // showNewProjectDialog repeats the active-project check itself, so the setup command
            // shows an error instead of a dialog while another project is open.
            showNewProjectDialog();
        }

        /*
        Check if any other project is active to avoid project conflicts
         */
        if (command.equals(ClusterFinderCommand.CREATE_NEW_BATCH_ANALYSIS_PROJECT_COMMAND.getName()) || command.equals(ClusterFinderCommand.OPEN_BATCH_ANALYSIS_PROJECT_COMMAND.getName())) {
            // hasActiveProject has already shown the error message, so returning here is enough to
            // keep create or open from reaching runCommand below.
            if (hasActiveProject()) {
                return;
            }
        }

        /*
        Check if running batch analysis is in progress before closing the project
         */
        if (command.equals(ClusterFinderCommand.CLOSE_BATCH_ANALYSIS_PROJECT_COMMAND.getName())) {
            // When analysis is running the user must confirm; declining leaves the tasks and the
            // project untouched.
            if (isAnalysisInProgress()) {

                if (MessageDialogs.showWarningConfirm(
                        "Batch analysis is in progress\n" +
                                "Do you want to cancell all pending tasks and close the project?",
                        getContentPane()
                ) != JOptionPane.OK_OPTION) {
                    return;
                }

                // Every task in the controller is cancelled before the close runs, so no queued
                // search starts against a project that is being cleared.
                MainWindow.getTaskController().cancelAllTasks();

                // The close is started here in the background, same as in the general branch
                // below.
                runCommand(command);

                // Returning here keeps the close from reaching runCommand a second time in the
                // background branch below.
                return;

            }
        }

        /*
        Some commands are handled in background
         */
        if (command.equals(ClusterFinderCommand.CREATE_NEW_BATCH_ANALYSIS_PROJECT_COMMAND.getName()) ||
                command.equals(ClusterFinderCommand.SAVE_BATCH_ANALYSIS_PROJECT_COMMAND.getName()) ||
                command.equals(ClusterFinderCommand.OPEN_BATCH_ANALYSIS_PROJECT_COMMAND.getName()) ||
                command.equals(ClusterFinderCommand.CLOSE_BATCH_ANALYSIS_PROJECT_COMMAND.getName())
                ) {

            // Create, save, open and close go through runCommand, which runs them in a CommandTask
            // shown with a progress dialog.
            runCommand(command);

        } else {

            /*
            Handle everything else on Swing thread
             */
            if (command.equals(ClusterFinderCommand.SELECT_ASSAY_FOR_BATCH_ANALYSIS_COMMAND.getName())) {
                // Each of the following branches starts with its own check for an open project or
                // a prerequisite, so they can be invoked at any time.
                selectAssay();
            }

            if (command.equals(ClusterFinderCommand.ADD_SELECTED_DATABASE_METHOD_COMMAND.getName())) {
                // Reached from the assay dialog built by selectAssay, which receives this panel;
                // it depends on assayMethodSelector having been created there.
                addSelectedAssay();
            }

            if (command.equals(ClusterFinderCommand.EDIT_BATCH_ANALYSIS_PREFERENCES_COMMAND.getName())) {
                editPreferences();
            }

            if (command.equals(ClusterFinderCommand.SELECT_LIBRARY_FOR_BATCH_ANALYSIS_COMMAND.getName())) {
                selectLibrary();
            }

            if (command.equals(ClusterFinderCommand.ADD_FILES_TO_BATCH_ANALYSIS_COMMAND.getName())) {
                addRawFiles();
            }

            if (command.equals(ClusterFinderCommand.RUN_BATCH_ANALYSIS_COMMAND.getName())) {
                runBatchAnalysis();
            }

            if (command.equals(ClusterFinderCommand.PAUSE_BATCH_ANALYSIS_COMMAND.getName())) {
                pauseAnalysis();
            }

            if (command.equals(ClusterFinderCommand.RESUME_BATCH_ANALYSIS_COMMAND.getName())) {
                resumeAnalysis();
            }

            if (command.equals(ClusterFinderCommand.RERUN_FAILED_PROCESSING_COMMAND.getName())) {
                rerunFailedProcessing();
            }

            if (command.equals(ClusterFinderCommand.STOP_BATCH_ANALYSIS_COMMAND.getName())) {
                stopAnalysis();
            }

            // Merge is the first arm of an if/else, so the cancel-all and cancel-selected handling
            // below runs only for commands other than merge.
            if (command.equals(ClusterFinderCommand.MERGE_BATCH_ANALYSIS_RESULTS_COMMAND.getName())) {
                mergeResults();
            } else {

                // Cancel-all clears every controller task and refreshes the main task view, then
                // returns before the selected-task loop.
                if (command.equals(ClusterFinderCommand.CANCEL_ALL_TASKS_COMMAND.getName())) {

                    // Cancels every task the controller holds, not only tasks started from this
                    // panel.
                    MainWindow.getTaskController().cancelAllTasks();
                    MainWindow.refreshTaskView();

                    return;
                }

                /*
                If not found above, check if a project result pane command has been invoked
                 */
                for (Task task : this.resultsPanel.getSelectedTasks()) {
                    // The loop runs for any remaining command but acts only on cancel-selected;
                    // null entries in the selection are skipped.
                    if (task != null && command.equals(ClusterFinderCommand.CANCEL_SELECTED_TASK_COMMAND.getName())) {
                        // Only waiting or processing tasks are cancelled, so finished or already
                        // cancelled rows are left as they are.
                        if (task.getStatus() == TaskState.WAITING || task.getStatus() == TaskState.PROCESSING) {
                            task.cancel();
                        }
                    }
                }

            }

        }
    }

    /**
     * Starts the commands in background
     *
     * @param command action command to run
     */
    public void runCommand(String command) {

        // The CommandTask dispatches the command name to create, open, save or close inside
        // computeInBackground.
        CommandTask task = new CommandTask(command);

        // The progress dialog receives the task and is centered on this panel before it is shown.
        ProgressDialog dialog = new ProgressDialog(command, this.getContentPane(), task);
        dialog.setLocationRelativeTo(getContentPane());
        dialog.setVisible(true);

    }

    /**
     * Display new project dialog, if no other active projects are present. If
     * any of the projects is active, new one will not be created.
     */
    private void showNewProjectDialog() {

        // If another project is open the error has already been shown by hasActiveProject and no
        // dialog appears.
        if (hasActiveProject()) {
            return;
        }

        /*
        Show new project dialog.
         */
        this.newProjectDialog = new NewBatchProjectDialog(this);
        // A new dialog is built on each call and stored in newProjectDialog, where
        // createProjectFromDialog later reads the name, description and directory.
        newProjectDialog.setLocationRelativeTo(getContentPane());
        newProjectDialog.setVisible(true);

    }

    public boolean isAnalysisInProgress() {

        return false;
    }

    /**
     * Create project from user entries in new project dialog
     */
    private void createProjectFromDialog() {

        // Validation happens before anything is built. If it fails, the dialog stays open so the
        // user can correct the entries and create again.
        Collection<String> errors = newProjectDialog.getValidationErrors();
        if (!errors.isEmpty()) {
            // All validation messages are shown together, one per line.
            String message = StringUtils.join(errors, "\n");
            // The error is parented to the dialog, not the panel, so it appears over the form
            // being corrected.
            MessageDialogs.showErrorMsg(message, this.newProjectDialog);
            return;
        }

        /*
        Set data as project description
         */
        CFBatchProject project = new CFBatchProject(
                newProjectDialog.getProjectName(),
                newProjectDialog.getProjectDescription(),
                newProjectDialog.getProjectDirectory()
        );

        // openProject clears the panels, makes this the current batch project, registers it with
        // the core and shows it in the main window.
        openProject(project);

        // The dialog is disposed only after a valid project has been opened.
        newProjectDialog.dispose();

    }

    /**
     * Shows a warning if an MS data processing project or a batch project is
     * active
     *
     * @return true if another project is active
     */
    private boolean hasActiveProject() {

        /*
        If active MS data processing project, cancel.
         */
        if (ClusterFinderCore.getCurrentProject() != null) {

            // The message names the open processing project. This check comes first, so when both
            // kinds of project are open only this message appears.
            MessageDialogs.showErrorMsg(
                    "Please close current active project" + "\n" + "\""
                            + ClusterFinderCore.getCurrentProject().getProjectName() + "\"",
                    this.getContentPane()
            );

            // true tells callers to stop; the user has already been informed.
            return true;

        }


        /*
        If active batch project
         */
        if (ClusterFinderCore.getBatchProject() != null) {

            // Same pattern for an already open batch project, whose name is shown in quotes.
            MessageDialogs.showErrorMsg(
                    "Please close current active batch project" + "\n" + "\""
                            + ClusterFinderCore.getBatchProject().getProjectName() + "\"",
                    this.getContentPane()
            );

            return true;

        }

        // Neither kind of project is open, so the caller may go ahead.
        return false;

    }

    /**
     * Implements open batch project command.
     *
     */
    private void openBatchProject() {

        // Stops before any chooser appears when another project is open.
        if (hasActiveProject() == true) {
            return;
        }

        /*
        Set up file chooser.
         */
        DirectoryChooser chooser = new DirectoryChooser();
        // One selection only, and both files and directories are accepted, so the user can pick
        // either the project file or the folder holding it.
        chooser.setMultiSelectionEnabled(false);
        // Allowing directories is what makes the directory scan below reachable.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setDialogTitle("Select batch project");

        // Starts from the remembered project base directory.
        chooser.setCurrentDirectory(this.baseDirectory);

        /*
        Scan for projects.
         */
        if (chooser.showOpenDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION) {

            // The parent of the selection is remembered even if the selection later proves not to
            // be a project.
            this.baseDirectory = chooser.getSelectedFile().getParentFile();

            File projectFile = null;

            // Assumes the user picked the project file itself; the directory case below replaces
            // it.
            projectFile = chooser.getSelectedFile();

            /*
            If user chose directory instead of project file
             */
            if (projectFile.isDirectory()) {

                // For a directory, its files with the batch project extension are listed and the
                // first one is taken as the project file.
                List<String> localProjects = DirectoryUtils.listFilesWithExtension(
                        Paths.get(
                                projectFile.getAbsolutePath()
                        ),
                        ClusterFinderConfiguration.getBatchProjectFileExtension()
                );

                // A null or empty listing means no project file in that folder; the warning is
                // shown over the chooser and preferences are not saved.
                if (localProjects == null || localProjects.isEmpty()) {

                    MessageDialogs.showWarningMsg(
                            projectFile.getName() + " is not a valid batch project",
                            chooser
                    );

                    return;

                }

                // With several matching files, the first entry of the listing is used, as a path
                // string.
                projectFile = new File(localProjects.get(0));

            }

            CFBatchProject project = null;

            // Preferences, including the new base directory, are saved before loading, so they
            // persist even if the load fails.
            if (projectFile != null) {

                /*
                    Save preferences.
                 */
                savePreferences();

                try {
                    // ProjectFileUtils reads the batch project from the chosen file.
                    project = ProjectFileUtils.loadBatchProject(projectFile);
                } catch (IOException ex) {
                    // A read failure is only printed; project stays null and nothing is opened.
                    ex.printStackTrace();
                }

            }

            /*
            Load project into main window.
             */
            if (project != null) {
                // Only a successfully loaded project reaches openProject.
                openProject(project);
            }

        }

    }

    /**
     * Implements save batch project command.
     *
     */
    private void saveBatchProject() {

        // With no project open, save does nothing, so save and close are harmless when no project
        // is loaded.
        if (batchProject == null) {
            return;
        }

        try {
            // Writes the batch project through ProjectFileUtils.
            ProjectFileUtils.saveBatchProject(batchProject);
        } catch (Exception e) {
            // Any failure is reported through the core's exception display and the in-memory
            // project is kept unchanged.
            ClusterFinderCore.showException("Failed to save batch project", e);

        }

    }

    /**
     * Teardown order is save, clear the main window view, clear the panels, then drop the local
     * and core references. hasActiveProject reads the core reference, so a new project can be
     * opened only after the last step.
     */
    private void closeBatchProject() {

        // Saving first means a close never discards changes; saveBatchProject reports its own
        // failures and the close continues anyway.
        this.saveBatchProject();

        // Clears the main window's project view first.
        ClusterFinderCore.getMainWindow().clearProjectView();

        this.clearPanels();

        this.batchProject = null;

        // Clearing the core reference is the step that lets hasActiveProject report no active
        // project.
        ClusterFinderCore.setBatchProject(null);

    }

    /**
     * Implements open raw data files command.
     */
    private void addRawFiles() {

        // Raw files can be added only to an open project.
        if (this.batchProject == null) {
            return;
        }

        // The assay must be chosen before raw files are added; the same rule guards library
        // selection.
        if (this.batchProject.getAssay() == null) {
            MessageDialogs.showErrorMsg("Please specyfy project assay first!", this.getContentPane());
            return;
        }

        /*
        Scan for files
         */
        DirectoryChooser chooser = new DirectoryChooser();
        // Several files may be picked at once.
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setCurrentDirectory(this.rawFilesDirectory);

        // The generic all-files entry is turned off, so only the raw data filters are offered.
        chooser.setAcceptAllFileFilterUsed(false);
        // JFileChooser.setFileFilter also adds each filter to the choosable list, so this loop
        // registers all three filters.
        for (FileFilter filter : BatchProcessingPanel.rawDataFileFilters) {
            chooser.setFileFilter(filter);
        }

        // The combined mzML and mzXML filter is then made the active one.
        chooser.setFileFilter(BatchProcessingPanel.rawDataFileFilters[0]);

        chooser.setMultiSelectionEnabled(true);

        if (chooser.showOpenDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION) {

            File[] selectedFiles = chooser.getSelectedFiles();

            // An empty approval changes nothing.
            if (selectedFiles.length > 0) {

                // The parent of the first selected file becomes the next start directory.
                this.rawFilesDirectory = selectedFiles[0].getParentFile();

                // The selection is passed to the project as a list.
                this.batchProject.addRawData(Arrays.asList(selectedFiles));

                // The table is reloaded from the project so the new files appear.
                this.batchProjectTreePanel.loadProject(batchProject);

                // The new raw-file directory is persisted at once.
                savePreferences();

            }
        }

    }

    private void editPreferences() {

        // Preferences are edited only for an open project.
        if (this.batchProject == null) {
            return;
        }

        // A fresh dialog is built on each call.
        PreferencesDialog dialog = new PreferencesDialog();
        // The dialog is loaded with the project's own preferences object.
        dialog.loadAssayPreferences(this.batchProject.getPreferences());

        dialog.setLocationRelativeTo(this.getContentPane());
        dialog.setVisible(true);

    }

    /**
     * Implements select assay command.
     */
    private void selectAssay() {

        // An assay can be chosen only for an open project.
        if (this.batchProject == null) {
            return;
        }

        /*
        Check if assay is already currently selected
         */
        if (this.batchProject.getAssay() != null) {
            // Replacing an existing assay needs confirmation; declining returns before any dialog
            // is built.
            if (MessageDialogs.showConfirm("Assay \"" + this.batchProject.getAssay().getMethodName()
                            + "\" is already specified for the project.\n"
                            + "Do you want to replace it?",
                    this.getContentPane()
            ) != JOptionPane.OK_OPTION) {
                return;
            }
        }

        /*
        Show selection dialog with only one method to be selected
         */
        this.assayMethodSelector = new AcquisitionMethodDialog(this, true);
        // Single selection, so getSelectedAssayMethod in addSelectedAssay yields one method or
        // null.
        this.assayMethodSelector.setMultipleSelection(false);
        // Loads the methods to pick from before the dialog is shown.
        assayMethodSelector.loadMethods(true);

        this.assayMethodSelector.setLocationRelativeTo(this.getContentPane());
        this.assayMethodSelector.setVisible(true);

    }

    /**
     * Implements add database methods command.
     */
    private void addSelectedAssay() {

        /*
        Get the selected assay from dialog.
         */
        AssayMethod assay = this.assayMethodSelector.getSelectedAssayMethod();
        // With nothing selected the error is shown over the dialog, which stays open for another
        // try.
        if (assay == null) {
            MessageDialogs.showErrorMsg("No assay selected!", this.assayMethodSelector);
            return;
        }

        /*
        If library is already in the project, cancel if the polarity does not match
         */
        if (this.batchProject.getAssay() != null && this.batchProject.getLibrary() != null) {

            // Polarity is compared only when both an assay and a library are already set; with no
            // current assay, any polarity is accepted.
            if (!this.batchProject.getAssay().getPolarity().equals(assay.getPolarity())) {

                MessageDialogs.showErrorMsg("New assay polarity is not compatible with the project library!", this.assayMethodSelector);

                return;

            }

        }

        /*
        Update the project
         */
        this.batchProject.setAssay(assay);

        // Refreshes the project view so the new assay is displayed.
        ProjectViewUpdater.updateProjectView();

        // The dialog is disposed only after the assay has been set.
        this.assayMethodSelector.dispose();
    }

    /**
     * Implements select compound library command.
     */
    private void selectLibrary() {

        // A library can be chosen only for an open project.
        if (this.batchProject == null) {
            return;
        }

        // A library can be loaded only after an assay is chosen, which addSelectedAssay later
        // relies on for its polarity check.
        if (this.batchProject.getAssay() == null) {
            MessageDialogs.showErrorMsg("Please specyfy project assay first!", this.getContentPane());
            return;
        }

        /*
        Check if library is already currently selected
         */
        if (this.batchProject.getLibrary() != null) {

            // Replacing a library needs confirmation; declining leaves the current library in
            // place.
            if (MessageDialogs.showWarningConfirm("The library " + this.batchProject.getLibrary().getLibraryName() + " is currently specified for the project.\n"
                            + "Do you want to replace it?",
                    this.getContentPane()
            ) != JOptionPane.OK_OPTION) {
                return;
            }

        }

        /*
        If library loaded, clear library panels
         */
        if (this.batchProject.getLibrary() != null) {
            // The old library is removed from the project and its panel cleared before the chooser
            // opens. If the user then cancels the chooser, the project has no library.
            this.batchProject.setLibrary(null);
            // The library panel is emptied together with the project's library.
            this.libraryPanel.clearPanels();
        }

        /*
        Set up file chooser.
         */
        DirectoryChooser chooser = new DirectoryChooser();
        // All-files is turned off and a single file is chosen.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Select IROA library file");

        // Starts in the last library directory.
        chooser.setCurrentDirectory(this.libraryDirectory);

        /*
        Limits to IROA library
         */
        chooser.addChoosableFileFilter(new FileNameExtensionFilter(MsLibraryFormat.IROA.getName(), MsLibraryFormat.IROA.getFileExtension()));

        // Cancelling the chooser changes nothing further.
        if (chooser.showOpenDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION) {

            /*
            Get selected file and check if exists.
             */
            File libraryFile = chooser.getSelectedFile();

            /*
            Check that the file can be loaded.
             */
            if (!libraryFile.exists() || !libraryFile.canRead()) {
                // A missing or unreadable file returns without a message and without updating the
                // library directory.
                return;
            }

            // Only a readable file updates the remembered library directory.
            this.libraryDirectory = libraryFile.getParentFile();

            /*
            Consolidate settings into user preferences.
             */
            savePreferences();

            /*
                Start library loader
             */
            IroaLibraryBatchTask task = new IroaLibraryBatchTask(
                    this.batchProject,
                    libraryFile
            );

            // Registering the listener makes statusChanged receive the FINISHED event, which calls
            // onLibraryLoaded to attach the library.
            task.addTaskListener(this);

            // The load runs as a controller task, so the project gets the library only when that
            // task finishes.
            MainWindow.getTaskController().addTask(task);

        }

    }

    /**
     * Implements run batch analysis command.
     */
    private void runBatchAnalysis() {

        // Analysis needs an open project.
        if (this.batchProject == null) {
            return;
        }

        // Any task in the controller blocks a new run, including a library load still in progress.
        if (!MainWindow.getTaskController().getTasks().isEmpty()) {
            MessageDialogs.showErrorMsg("Batch analysis already in progress!", this.getContentPane());
            return;
        }

        /*
        Check if any files are already processed to display warning
         */
        if (this.getResultFiles().size() > 0) {
            // Any entry in the results directory counts as an existing result. On confirmation,
            // clearResults empties the results and logs directories and resets every map value to
            // null.
            if (MessageDialogs.showWarningConfirm(
                    "Project alraedy contains analysis results,\n"
                            + "Do you want to clear all results and reanalyse all data files?",
                    this.getContentPane()
            ) != JOptionPane.OK_OPTION) {
                return;
            }

            // Results are cleared before the settings check below, so a run that then fails that
            // check has already removed the old results.
            clearResults();

        };

        // Assay, library and at least one raw file are required before any search is queued; every
        // missing item is listed in one message.
        Collection<String> settingsCheck = this.collectMissingSettings();
        if (!settingsCheck.isEmpty()) {

            MessageDialogs.showErrorMsg(StringUtils.join(settingsCheck, "\n"), this.getContentPane());

            return;

        };

        /*
        Initialize data structures
         */
        this.featureFileLogs = new HashMap<>();
        this.fileSearchLogs = new TreeMap<>();
        this.sortedFeatureFileLogs = new HashMap<>();
        this.sortedFileSearchLogs = new TreeMap<>();

        // The targeted IROA parameter set is taken from the project preferences and shared by
        // every search task.
        ParameterSet parameters = this.batchProject.getPreferences().getParametersMap().get(SettingsClassMap.TARGETED_IROA);

        // Every search receives the same library feature collection.
        Collection<IROALibraryFeature> features = this.batchProject.getLibrary().getFeatures();

        /*
        Create new task for each raw data file
         */
        for (DataFile file : this.batchProject.getInputOutputFilemap().keySet()) {

            // One search is created per key of the input-output map; the value for each key stays
            // null until that file's results file is written.
            IroaTargetedSearch task = new IroaTargetedSearch(
                    file,
                    parameters,
                    features

            );

            // This panel listens so statusChanged can update the table and, on FINISHED, run
            // onSearchFinished.
            task.addTaskListener(this);

            // Searches are queued at high priority in the main task controller.
            MainWindow.getTaskController().addTaskWithPriority(task, TaskPriority.HIGH);

        }

    }

    /**
     * Removes already existing files before re-running the process
     */
    private void clearResults() {

        // Without an open project there is nothing to clear.
        if (this.batchProject == null) {
            return;
        }

        /*
        Results
         */
        try {
            // cleanDirectory deletes the directory's contents but keeps the directory. A failure
            // is printed and the logs are still cleaned.
            FileUtils.cleanDirectory(this.batchProject.getResultsDirectory());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        /*
        Logs
         */
        try {
            // The logs directory is cleaned the same way, independent of whether the results step
            // succeeded.
            FileUtils.cleanDirectory(this.batchProject.getLogsDirectory());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        /*
        Update table
         */
        this.batchProject.getInputOutputFilemap().replaceAll((i, v) -> null);

        // The table is reloaded after every map value has been reset to null.
        this.batchProjectTreePanel.loadProject(batchProject);

    }

    /**
     * Return warnings for missing project settings to be fulfilled before
     * running any task
     *
     * @return messages for missing settings, empty if none are missing
     */
    private Collection<String> collectMissingSettings() {

        // Messages follow a fixed order. For example, a project with an assay but no library and
        // no raw files yields two lines: library first, then raw files.
        Collection<String> messages = new ArrayList<>();

        if (this.batchProject.getAssay() == null) {
            messages.add("Project assay not specified.");
        }

        if (this.batchProject.getLibrary() == null) {
            messages.add("Compound library not specified.");
        }

        if (this.batchProject.getInputOutputFilemap().isEmpty()) {
            messages.add("No raw data files in the project.");
        }

        // An empty collection tells runBatchAnalysis it may go on.
        return messages;

    }

    /**
     * Implements pause data processing command.
     */
    private void pauseAnalysis() {

        // Pausing needs an open project.
        if (this.batchProject == null) {
            return;
        }
        /*
        Return if confirmation dialog is cancelled
         */
        if (MessageDialogs.showWarningConfirm(
                "Analysis is in progress,\n"
                        + "Do you want to pause it? "
                        + " (Already created results and log files"
                        + "will be preserved)",
                this.getContentPane()
        ) == JOptionPane.OK_OPTION) {

            // Pausing cancels every controller task but does not call clearResults, so results and
            // logs written so far remain.
            MainWindow.getTaskController().cancelAllTasks();

        }

    }

    /**
     * Implements resume data processing command.
     */
    private void resumeAnalysis() {

        if (this.batchProject == null) {
            return;
        }

    }

    /**
     * Implements stop data processing command.
     */
    private void stopAnalysis() {

        // Stopping needs an open project.
        if (this.batchProject == null) {
            return;
        }

        /*
        Return if confirmation dialog is cancelled
         */
        if (MessageDialogs.showWarningConfirm(
                "Analysis is in progress,\n"
                        + "Do you want to stop it "
                        + "and clear all results and log files?",
                this.getContentPane()
        )
                == JOptionPane.OK_OPTION) {

            // Tasks are cancelled before the results are cleared, so searches are no longer
            // running when the files are deleted.
            MainWindow.getTaskController().cancelAllTasks();

            /*
            Clear results
             */
            this.clearResults();

            this.batchProjectTreePanel.loadProject(batchProject);

        }

    }

    /**
     * Implements rerun failed tasks processing command.
     */
    private void rerunFailedProcessing() {

        if (this.batchProject == null) {
            return;
        }

    }

    /**
     * Create merged results from all processed raw data files in the batch
     * project
     */
    private void mergeResults() {

        // Merging needs an open project.
        if (this.batchProject == null) {
            return;
        }

        // getResultFiles returns null only without a project, which is excluded above; an empty
        // results directory gives the no-results message.
        List<File> resultFilesList = this.getResultFiles();
        // Nothing to merge means only a plain message and no chooser.
        if (resultFilesList == null || resultFilesList.isEmpty()) {
            MessageDialogs.showPlainMsg(
                    "No results to merge."
            );
            return;
        }

        /*
            Alert if not complete
         */
        this.refreshResultEntries();

        // Counts every entry of the results directory, listed before the refresh. For example, 3
        // files against 5 map entries gives "3 processed files vs 5 total" and asks for
        // confirmation.
        int completeFiles = resultFilesList.size();
        // The total is the number of raw files in the project.
        int totalFiles = batchProject.getInputOutputFilemap().size();

        // Equal or larger counts skip the warning.
        if (completeFiles < totalFiles) {
            if (MessageDialogs.showConfirm("Batch processing is incomplete\n"
                            + "(" + Integer.toString(completeFiles) + " processed files vs " + Integer.toString(totalFiles) + " total)\n"
                            + "Do you still want to create the merged results file?",
                    this.getContentPane()
            ) != JOptionPane.OK_OPTION) {
                return;
            }
        }

        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Save merged results file");

        // The save chooser starts in the project's results directory.
        chooser.setCurrentDirectory(this.batchProject.getResultsDirectory());

        chooser.addChoosableFileFilter(
                new FileNameExtensionFilter("TAB-sepatated text",
                        "txt", "TXT", "tsv", "TSV"
                )
        );

        // The date stamp uses the configured file time stamp format, so each merge proposes a
        // distinct name.
        String dateStamp = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String proposedName = this.batchProject.getProjectName()
                + "_combinedBatchAnalysisResults_"
                + dateStamp + ".TXT";

        // For a project named P, the proposed name is P_combinedBatchAnalysisResults_ followed by
        // the stamp and .TXT.
        chooser.setSelectedFile(new File(proposedName));

        // Uses a save dialog, so a name that does not yet exist can be entered.
        if (chooser.showSaveDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION) {

            File resultsFile = chooser.getSelectedFile();
            // The merge starts only when a file was chosen.
            if (resultsFile != null) {
                this.startMergeTask(resultsFile);
            }

        }

    }

    /**
     * Reading and writing happen in writeMergedResults, called from computeInBackground while the
     * progress dialog is shown.
     */
    private void startMergeTask(File resultsFile) {

        // The target file is handed to the task's constructor.
        MergeResultsTask task = new MergeResultsTask(resultsFile);
        ProgressDialog dialog = new ProgressDialog("Creating merged results", this.getContentPane(), task);
        dialog.setLocationRelativeTo(this.getContentPane());
        dialog.setVisible(true);

    }

    /**
     * Runs the task of merging results to output file
     */
    class MergeResultsTask extends BackgroundTask {

        /**
         * Output file chosen in mergeResults.
         */
        private File resultsFile;

        public MergeResultsTask(File file) {
            resultsFile = file;
        }

        @Override
        public Void computeInBackground() {

            // Runs the merge; any errors are shown by writeMergedResults itself.
            writeMergedResults(this.resultsFile);

            return null;

        }

    }

    /**
     * Put all existing results into one file
     */
    private void writeMergedResults(File resultsFile) {

        // Lines are collected in memory and written in one call at the end.
        Collection<String> allResults = new ArrayList<>();
        // The results directory is listed again here, so files are merged in the order listFiles
        // returns them.
        List<File> resultsList = this.getResultFiles();

        List<String> fileLines = null;

        // Index i is used so the first file can be told apart from the rest when headers are
        // handled.
        for (int i = 0; i < resultsList.size(); i++) {

            // Files.lines reads UTF-8, and try-with-resources closes each stream.
            try (Stream<String> stream = Files.lines(Paths.get(resultsList.get(i).getAbsolutePath()))) {
                fileLines = stream.collect(Collectors.toList());
            } catch (IOException e) {
                // A read failure stops the whole merge before anything is written.
                e.printStackTrace();
                MessageDialogs.showErrorMsg(
                        "Error reading results file " + resultsList.get(i).getName() + "\n"
                                + "(" + e.getMessage() + ")\n"
                                + "Merged results not created.",
                        this.getContentPane()
                );
                // Returns before Files.write, so an unreadable input leaves no merged file.
                return;
            }

            /*
            If first file, append everything, if not skip column headers
             */
            if (i == 0) {
                // The first file is kept whole, header included.
                allResults.addAll(fileLines);
            } else {
                // Later files drop their first line, the header. For example, files of 1+10 and
                // 1+5 lines give 16 merged lines.
                fileLines.remove(0);
                allResults.addAll(fileLines);
            }

        }

        // The chosen file's absolute path is converted to a Path for Files.write.
        Path mergedFilePath = Paths.get(resultsFile.getAbsolutePath());

        try {
            // CREATE with TRUNCATE_EXISTING replaces any existing file of that name.
            Files.write(mergedFilePath, allResults, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Confirmation shown on the panel once the write step has run.
        MessageDialogs.showInfoMsg("Merged results file created.", this.getContentPane());

    }

    /**
     * Run task in background
     */
    class CommandTask extends BackgroundTask {

        /**
         * Command name passed from runCommand.
         */
        private String command;

        public CommandTask(String command) {
            this.command = command;
        }

        /**
         * Each comparison is independent; one command runs its single handler, and an unknown name
         * does nothing and returns null.
         */
        @Override
        public Void computeInBackground() {

            if (command.equals(ClusterFinderCommand.CREATE_NEW_BATCH_ANALYSIS_PROJECT_COMMAND.getName())) {
                createProjectFromDialog();
            }

            if (command.equals(ClusterFinderCommand.OPEN_BATCH_ANALYSIS_PROJECT_COMMAND.getName())) {
                openBatchProject();
            }

            if (command.equals(ClusterFinderCommand.SAVE_BATCH_ANALYSIS_PROJECT_COMMAND.getName())) {
                saveBatchProject();
            }

            if (command.equals(ClusterFinderCommand.CLOSE_BATCH_ANALYSIS_PROJECT_COMMAND.getName())) {
                closeBatchProject();
            }

            return null;

        }

    }

    /**
     * Load project into batch processing panel. Afterwards, the project is
     * opened in main window of application.
     *
     * @param project batch project to open
     */
    public void openProject(CFBatchProject project) {

        // Panels are cleared first, so a null project still leaves empty panels while batchProject
        // keeps its old value.
        clearPanels();

        // Null leaves the core and the main window unchanged.
        if (project == null) {
            return;
        }

        /*
        Set project.
         */
        this.batchProject = project;

        /*
        Library
         */
        if (project.getLibrary() != null) {
            // The library panel is filled only when the project already has a library; otherwise
            // it stays cleared.
            this.libraryPanel.setLibrary(project.getLibrary());
        }

        /*
        Refresh results panel
         */
        this.refreshResultEntries();

        /*
        Notify main class that project is open now.
         */
        ClusterFinderCore.setBatchProject(project);

        /*
        Finally show the project in the main window.
         */
        ClusterFinderCore.getMainWindow().showBatchProject(project);

    }

    /**
     * Resets the input map entries whose result file is missing from the
     * results directory and reloads the table
     */
    private void refreshResultEntries() {

        // Needs an open project.
        if (this.batchProject == null) {
            return;
        }

        /*
        Compare actual contents of results directory with map references
         */
        List<File> resultFiles = getResultFiles();

        // Keys with a missing result are gathered first and reset only after the loop has
        // finished.
        Collection<DataFile> filesWithoutResult = new ArrayList<>();

        for (Map.Entry<DataFile, File> entry : batchProject.getInputOutputFilemap().entrySet()) {
            // contains compares with File.equals, which compares path strings, so a stored value
            // matches only if it uses the same path form as the directory listing. Null values
            // never match and are set to null again.
            if (!resultFiles.contains(entry.getValue())) {
                filesWithoutResult.add(entry.getKey());
            }
        }

        // When every result file exists, the map is left as is.
        if (!filesWithoutResult.isEmpty()) {
            for (DataFile file : filesWithoutResult) {
                // A null value marks a raw file as not yet processed.
                batchProject.getInputOutputFilemap().put(file, null);
            }
        }

        /*
        Finally, update table entries
         */
        this.batchProjectTreePanel.loadProject(this.batchProject);

    }

    /*
        Tasks
     */
    @Override
    public void statusChanged(TaskStatusEvent e) {

        /*
            If task not finished
         */
        if (e.getNewStatus() != TaskState.FINISHED) {

            // An exact class match is used, so subclasses of IroaTargetedSearch do not update the
            // table. Non-finished states are shown with a null result file.
            if (e.getTask().getClass().equals(IroaTargetedSearch.class)) {
                // The table row for the task's data file receives the new state.
                this.batchProjectTreePanel.updateStatus(((IroaTargetedSearch) e.getTask()).getDataFile(), e.getNewStatus(), null);
            }

        }

        /*
            Finished task, remove listener
         */
        if (e.getNewStatus() == TaskState.FINISHED) {

            ((BaseTask) (e.getTask())).removeTaskListener(this);

            /*
            Sub tasks
             */
            if (e.getTask().getClass().equals(IroaLibraryBatchTask.class)) {
                // The library task result is attached to the project and saved.
                this.onLibraryLoaded((IroaLibraryBatchTask) e.getTask());
            }

            // A finished search writes its log and results; its listener has already been removed
            // above.
            if (e.getTask().getClass().equals(IroaTargetedSearch.class)) {
                this.onSearchFinished((IroaTargetedSearch) e.getTask());
            }

        }

    }

    /**
     * After finished search, write targeted search log and results file
     */
    private void onSearchFinished(IroaTargetedSearch task) {

        /*
        Write log file
         */
        this.writeTargetedSearchLog(task);

        /*
        Apply sample correction
         */
        this.applySampleCorrection(task);

        /*
        Write results file
         */
        File resultsFile = this.writeResultsFile(task);
        // writeResultsFile returns null on a write failure, so the map then records null for this
        // data file.
        this.batchProject.getInputOutputFilemap().put(task.getDataFile(), resultsFile);

        // The table shows FINISHED with whatever file was written, possibly null.
        this.batchProjectTreePanel.updateStatus(task.getDataFile(), TaskState.FINISHED, resultsFile);

    }

    /**
     * Calculates the sample correction coefficient as ratio of the sum of
     * expected peaks intensities from the internal standard correction to the
     * measruement sample peaks and adds it to feature properties
     *
     * @param task finished targeted search
     */
    private void applySampleCorrection(IroaTargetedSearch task) {

        // currentSum totals the corrected intensities and targetSum the suppression values, over
        // the same found features.
        double currentSum, targetSum;

        // For each found feature, computeCorrectedIntensity uses that library feature's minimally
        // suppressed value as SI.
        currentSum = task.getResults().entrySet().stream()
                .mapToDouble(feature -> this.computeCorrectedIntensity(feature.getValue(), feature.getKey().getMinimallySuppressedValue()))
                .sum();

        // targetSum is the plain sum of those SI values.
        targetSum = task.getResults().keySet().stream().mapToDouble(feat -> feat.getMinimallySuppressedValue()).sum();

        /*
         Set coefficient on all found features
         */
        if (currentSum > 0) {

            // For example, SI values of 100 and 200 with ratios 0.5 and 1.5 give corrected values
            // of 50 and 300; currentSum is 350, targetSum 300, and the coefficient is about 0.857.
            double coefficient = targetSum / currentSum;

            // The same coefficient is set on every found feature. With currentSum at zero, for
            // example when no feature has C12 points, none is set.
            task.getResults().values().forEach(feat -> feat.setSampleCorrectionCoefficient(coefficient));

        }

    }

    /**
     * Write tab-separated results file of the search
     *
     */
    private File writeResultsFile(IroaTargetedSearch task) {

        // The header line goes first, then one line per found feature.
        Collection<String> lines = new ArrayList<>();

        // The configured tab delimiter separates both the header and the data rows.
        char tab = ClusterFinderConfiguration.getTabDelimiter();

        // m/z and retention time use the application's configured formats.
        NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
        NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();
        // "###" prints a rounded integer with no grouping; DecimalFormat's default HALF_EVEN
        // rounding turns 1234.5 into "1234".
        NumberFormat intFormat = new DecimalFormat("###");
        // "###.###" keeps up to three decimals and no leading zero: 0.12345 becomes ".123" and 2.5
        // becomes "2.5".
        NumberFormat relatFormat = new DecimalFormat("###.###");

        /*
        Column titles.
         */
        lines.add(
                StringUtils.join(this.getResultColumnHeaders(), tab)
        );

        /*
        Add features to results.
         */
        String assayName = this.batchProject.getAssay().getMethodName();
        // The raw file name is repeated in every row, so rows remain traceable after merging.
        String rawFileName = task.getDataFile().getFileName();

        // One row per found library feature, paired with the best matching sample feature.
        for (Map.Entry<IROALibraryFeature, IROAFeature> feature : task.getResults().entrySet()) {

            IROALibraryFeature libFeat = feature.getKey();
            IROAFeature topFeat = feature.getValue();

            String uniqueId = libFeat.getUniqueId();

            // C12 m/z comes from the sample feature's monoisotopic mass.
            String C12mono = mzFormat.format(topFeat.getMonoisotopicMz());
            // C13 m/z is taken from the sample feature's C13 monoisotopic peak.
            String C13mono = mzFormat.format(topFeat.getC13monoisotopicPeak().getMz());
            String rt = rtFormat.format(topFeat.getRt());

            String name = libFeat.getName();
            String inchi = "";
            String inchiKey = "";
            String hmdbId = "";

            // Database id and formula come from the library feature's compound identity.
            CompoundIdentity compound = libFeat.getIdentity().getCompoundIdentity();
            String primaryDbId = compound.getPrimaryDatabaseId();
            // Written in the ID source column.
            String idSource = libFeat.getIdentity().getIdSource().getName();
            String formula = compound.getFormula();

            // Same correction used by applySampleCorrection, with this library feature's
            // suppression value as SI.
            double corrC12 = this.computeCorrectedIntensity(topFeat, libFeat.getMinimallySuppressedValue());
            double corrC13 = topFeat.getTotalC12Intensity();

            // Double division does not throw. For example, ratio 0.5, SI 200 and total C12 400
            // give corrC12 100 and normalAbundance 0.25, printed as ".25".
            double normalAbundance = corrC12 / topFeat.getTotalC12Intensity();

            /**
             * If sample correction was already applied
             */
            double corrSpeakArea;
            // Uses the coefficient only when applySampleCorrection set a positive one; for
            // example, 100 times 0.857 prints as "86", otherwise the area equals corrC12.
            if (topFeat.getSampleCorrectionCoefficient() > 0.0) {
                corrSpeakArea = corrC12 * topFeat.getSampleCorrectionCoefficient();
            } else {
                corrSpeakArea = corrC12;
            }

            /**
             * Preserve column order
             */
            List<String> result = new ArrayList<>();

            // Both the row and the header list hold 20 entries; entry i of this row falls under
            // entry i of getResultColumnHeaders, so a change to one needs the same change to the
            // other.
            result.add(uniqueId);
            result.add(assayName);
            result.add(C12mono);
            result.add(C13mono);
            result.add(rt);
            // Carbon count is printed as a plain integer.
            result.add(Integer.toString(topFeat.getNumberOfCarbons()));

            result.add(primaryDbId);
            result.add(name);
            result.add(formula);

            result.add(rawFileName);
            result.add(intFormat.format(topFeat.getTotalC12Intensity()));
            result.add(intFormat.format(topFeat.getTotalC13Intensity()));
            result.add(relatFormat.format(topFeat.getC12toC13ThreeApexScansIntensityRatio()));
            result.add(intFormat.format(corrC12));
            result.add(intFormat.format(libFeat.getMinimallySuppressedValue()));
            result.add(intFormat.format(corrSpeakArea));
            result.add(topFeat.getUniqueId());
            result.add(idSource);
            result.add(relatFormat.format(normalAbundance));
            result.add(libFeat.getSuppressionCorrectionValueSource().getName());

            // The row is joined with the same tab delimiter as the header.
            lines.add(StringUtils.join(result, tab));

        }

        // Named after the raw file, so "sample1.mzML" gives "sample1.mzML_results.txt". A rerun
        // overwrites the earlier file.
        Path filePath = Paths.get(
                this.batchProject.getResultsDirectory().getAbsolutePath(),
                task.getDataFile().getFileName() + "_results.txt"
        );

        try {
            // UTF-8, created or truncated, matching how writeMergedResults reads it.
            Files.write(filePath, lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);

        } catch (IOException ex) {
            // On failure the exception is printed and null is returned, which the caller stores in
            // the map.
            ex.printStackTrace();
            return null;
        }

        // The written file is what the map and table reference from now on.
        return filePath.toFile();

    }

    /**
     * No C12 points gives 0, C12 points without C13 points gives the total C12 intensity,
     * otherwise the result is the apex ratio times SI; ratio 1.5 and SI 200 give 300.
     */
    private double computeCorrectedIntensity(IROAFeature feature, double SI) {

        // Returns 0 so the feature adds nothing to currentSum.
        if (feature.getC12points().isEmpty()) {
            return 0;
        }

        // SI is not used in this case.
        if (feature.getC13points().isEmpty()) {
            return feature.getTotalC12Intensity();
        }

        // The three-apex-scan C12 to C13 intensity ratio scales the expected, minimally suppressed
        // value.
        double result = feature.getC12toC13ThreeApexScansIntensityRatio() * SI;

        // NaN is turned into 0 so it cannot spread into the sums in applySampleCorrection.
        if (Double.isNaN(result)) {
            result = 0;
        }

        return result;

    }

    /**
     * Order of the header columns in each results file. writeMergedResults keeps only the first
     * file's header, so every results file must share this order.
     */
    private Collection<String> getResultColumnHeaders() {

        Collection<String> result = new ArrayList<>();

        result.add(StatResultsField.BIN_ID.getName());
        result.add(StatResultsField.ACQ_METHOD.getName());
        result.add(StatResultsField.BIN_C12MONO.getName());
        result.add(StatResultsField.BIN_C13MONO.getName());
        result.add(StatResultsField.BIN_RT.getName());
        result.add(StatResultsField.NUMBER_OF_CARBONS.getName());

        result.add(StatResultsField.COMPOUND_ID.getName());
        result.add(StatResultsField.COMPOUND_NAME.getName());
        result.add(StatResultsField.MOLECULAR_FORMULA.getName());

        result.add(StatResultsField.FILE_NAME.getName());
        result.add(StatResultsField.C12_TOTAL_INTENSITY.getName());
        result.add(StatResultsField.C13_TOTAL_INTENSITY.getName());
        result.add(StatResultsField.C12_TO_C13_APEX_AREA_RATIO.getName());
        result.add(StatResultsField.C12_SUPRESSION_CORRECTED_INTENSITY.getName());
        result.add(StatResultsField.C13_SUPRESSION_CORRECTED_INTENSITY.getName());
        result.add(StatResultsField.C12_SUPRESSION_NORMALIZED.getName());
        result.add(StatResultsField.UUID.getName());
        result.add(StatResultsField.ID_SOURCE.getName());
        result.add(StatResultsField.SUPRESSION_CORRECTION_COEFFICIENT.getName());
        result.add(StatResultsField.SUPRESSION_CORRECTION_TYPE.getName());

        return result;

    }

    /**
     * Writes a log file listing the library features not found by the
     * targeted search in the sample, followed by the search messages for each
     * feature. The log file is written to the project logs directory.
     *
     */
    protected void writeTargetedSearchLog(IroaTargetedSearch task) {

        // Identities of every library feature form the full set searched for.
        List<MsFeatureIdentity> allFeaturesIds = batchProject.getLibrary().
                getFeatures()
                .stream()
                .map(f -> f.getIdentity())
                .collect(Collectors.toList());

        // Identities of the features the search found, taken from the keys of its results map.
        List<MsFeatureIdentity> successFeaturesIds = task.getResults()
                .keySet()
                .stream()
                .map(f -> f.getIdentity())
                .collect(Collectors.toList());

        /*
        Find features that have failed to match targeted search.
         */
        List<MsFeatureIdentity> missingFeaturesIds = allFeaturesIds.stream()
                .filter(f -> !successFeaturesIds.contains(f))
                .collect(Collectors.toList());

        // The data file names both the log heading and the log file.
        DataFile file = task.getDataFile();
        // Per-feature messages collected by the search, written after the list of missing
        // features.
        Map<IROALibraryFeature, Collection<String>> featureErrors = task.getFeatureErrors();

        /*
        Prepare lines of output
         */
        Collection<String> lines = new ArrayList<>();

        // The missing-features section appears only when at least one library feature was not
        // found.
        if (!missingFeaturesIds.isEmpty()) {

            lines.add("\n"
                    + "Features not found by targeted search in the file " + file.getFileName() + "\n"
                    + "*****************************************************\n");

            for (MsFeatureIdentity feature : missingFeaturesIds) {

                // Each missing feature is listed with its expected retention time in the
                // configured format.
                lines.add(feature.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(feature.getExpectedRetention()));

            }

            // Closing banner of the missing-features section.
            lines.add(
                    "\n"
                            + "*****************************************************\n"
                            + "\n"
            );

        }

        // Each feature with messages gets a header of unique id and description, then its
        // messages.
        for (Map.Entry<IROALibraryFeature, Collection<String>> entry : featureErrors.entrySet()) {

            IROALibraryFeature libFeature = entry.getKey();

            lines.add(libFeature.getUniqueId() + " - " + libFeature.toString());
            lines.addAll(entry.getValue());
            // "***" ends each feature's block.
            lines.add("***");

        }

        // The time stamp gives each run its own log file rather than reusing one name.
        String stamp = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String assayMethodName = this.batchProject.getAssay().getMethodName();
        // For example, "sample1.mzML-" then the assay name, "-TARGETED-SEARCH-LOG-", the stamp and
        // ".txt".
        String logFileName = file.getFileName() + "-" + assayMethodName + "-TARGETED-SEARCH-LOG-" + stamp + ".txt";

        try {
            // The lines are joined with newlines and encoded by getBytes() in the platform default
            // charset, unlike the UTF-8 results files.
            Files.write(Paths.get(this.batchProject.getLogsDirectory().getAbsolutePath(), logFileName),
                    StringUtils.join(lines, "\n").getBytes(), StandardOpenOption.CREATE);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Called from statusChanged once the library task has finished.
     */
    private void onLibraryLoaded(IroaLibraryBatchTask task) {

        // The loaded library is attached to the project before saving, so the saved project
        // includes it.
        batchProject.setLibrary(task.getLibrary());

        // Saving goes through runCommand and so runs in the background under a progress dialog.
        this.runCommand(ClusterFinderCommand.SAVE_BATCH_ANALYSIS_PROJECT_COMMAND.getName());

        // The panel shows the library now held by the project.
        this.libraryPanel.setLibrary(this.batchProject.getLibrary());

    }

    /*
    Listeners
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

    }

    @Override
    public void valueChanged(ListSelectionEvent event) {

    }

    /*
        Persistent settings
     */
    @Override
    public void setTemplateFile(File templateFile) {

        /*
            Check if project layout file exists. If not, save current layout so
            that next time the file exists.
         */
        if (layoutFile.exists()) {
            // Existence is checked on layoutFile while reading uses the argument; the constructor
            // passes layoutFile, so both refer to the same file.
            try {
                // A read failure is printed and the default grid deployed in the constructor
                // stays.
                control.readXML(templateFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // Writes the current default layout so the file exists on the next start.
                control.writeXML(templateFile);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void setProjectFile(File projectLayoutFile) {

        // No control means no dockables and nothing to write.
        if (control != null) {

            // Each dockable that handles project files gets setProjectFile with its own current
            // file before this panel's layout is written.
            for (int i = 0; i < control.getCDockableCount(); i++) {
                // Dockables are visited by index up to the control's count.
                CDockable d = control.getCDockable(i);
                if (d instanceof ProjectFileHandler) {
                    ((ProjectFileHandler) d).setProjectFile(((ProjectFileHandler) d).getProjectFile());
                }
            }

            try {
                // This panel's whole layout is written to the file passed in; a failure is only
                // printed.
                control.writeXML(projectLayoutFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public File getProjectFile() {
        // Always the constructor's layout file, not the file last passed to setProjectFile.
        return this.layoutFile;
    }

    /*
        Panel handlers
     */
    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent event) {

    }

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {

    }

    @Override
    public void clearPanels() {
        // Clears the file table and the library panel; the results and log panels are not touched
        // here.
        this.batchProjectTreePanel.clearTable();
        this.libraryPanel.clearPanels();
    }

    @Override
    public void refresh(ClusterFinderProject project, AssayMethod assay) {

    }

    @Override
    public void setPreferences(Preferences preferences) {

        // Each directory is resolved from its key, with the configured default project directory
        // as the fallback.
        this.preferences = preferences;

        // Base project directory for the open chooser.
        this.baseDirectory = PreferenceUtils.resolvePreferredFile(
                preferences,
                BASE_DIRECTORY_KEY,
                ClusterFinderConfiguration.getDefaultProjectDirectory()
        );

        this.rawFilesDirectory = PreferenceUtils.resolvePreferredFile(
                preferences,
                RAW_FILES_BASE_DIRECTORY_KEY,
                ClusterFinderConfiguration.getDefaultProjectDirectory()
        );

        this.libraryDirectory = PreferenceUtils.resolvePreferredFile(
                preferences,
                LIBRARY_BASE_DIRECTORY_KEY,
                ClusterFinderConfiguration.getDefaultProjectDirectory()
        );

    }

    @Override
    public void loadPreferences() {

        // Reopens the class-named node and delegates to setPreferences so both entry points fill
        // the fields the same way.
        this.preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);

        // Fills the three directory fields from the node.
        setPreferences(this.preferences);

    }

    @Override
    public void savePreferences() {

        // The node is reopened here too, so saving works even when the field was never set.
        this.preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);

        // A null field leaves its stored key unchanged.
        if (this.baseDirectory != null) {
            this.preferences.put(BASE_DIRECTORY_KEY, this.baseDirectory.getAbsolutePath());
        }

        if (this.rawFilesDirectory != null) {
            this.preferences.put(RAW_FILES_BASE_DIRECTORY_KEY, this.rawFilesDirectory.getAbsolutePath());
        }

        if (this.libraryDirectory != null) {
            this.preferences.put(LIBRARY_BASE_DIRECTORY_KEY, this.libraryDirectory.getAbsolutePath());
        }

    }

    /**
     * Lists the files in the project results directory.
     *
     * @return result files, or null if no project is open
     */
    private List<File> getResultFiles() {

        // Null only without a project; mergeResults checks for it.
        if (this.batchProject == null) {
            return null;
        }

        // Lists every entry of the results directory, including subdirectories and files not
        // written by this panel, in the unspecified order that listFiles returns.
        return Arrays.asList(this.batchProject.getResultsDirectory().listFiles());

    }

}
