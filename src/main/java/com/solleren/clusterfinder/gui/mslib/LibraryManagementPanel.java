/*
 * Runs the spectral library workspace: one docking panel holding the library listing with its
 * feature table, structure view and feature detail editor, a second listing panel, a compound
 * database search panel, a toolbar and dock buttons. Every command arrives in actionPerformed as a
 * command name and goes to a private handler. The handler checks state, asks the user when needed,
 * and then either calls LibraryDao directly or queues a task on the main window. Queued tasks
 * report back through statusChanged, which finishes the work for each task class, for example by
 * showing a library that was just loaded or imported. The state shared by all handlers is
 * currentLibrary, together with the detail panel, whose unsaved edits valueChanged guards.
 */
package com.solleren.clusterfinder.gui.mslib;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.*;

import bibliothek.gui.dock.action.DefaultDockActionSource;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.enums.DbDumpFormat;
import com.solleren.clusterfinder.data.enums.LibraryImportRules;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.adduct.population.DuplicateLibraryTask;
import com.solleren.clusterfinder.adduct.population.LibraryImporter;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.adduct.population.PopulateMsmsAdductsTask;
import com.solleren.clusterfinder.dbdump.DatabaseDumpExportTask;
import com.solleren.clusterfinder.dbdump.DatabaseDumpImportTask;
import com.solleren.clusterfinder.dbdump.DatabaseExportTask;
import com.solleren.clusterfinder.dbdump.DatabaseImportTask;
import com.solleren.clusterfinder.gui.dbsearch.CompoundDatabasePanel;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.mslib.detail.FeatureDetailPanel;
import com.solleren.clusterfinder.gui.mslib.library.LibraryDuplicateDialog;
import com.solleren.clusterfinder.gui.mslib.library.LibraryEditorDialog;
import com.solleren.clusterfinder.gui.mslib.library.LibraryManagerDialog;
import com.solleren.clusterfinder.gui.mslib.ratiopair.AddRatioPairDialog;
import com.solleren.clusterfinder.gui.mslib.ratiopair.RatioPairManagerDialog;
import com.solleren.clusterfinder.gui.mslib.table.AddBinToLibraryDialog;
import com.solleren.clusterfinder.gui.mslib.table.AddMultipleBinsToLibraryDialog;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ApplicationPaths;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is its own listener for commands, library combo items, table selection and task
 * status, so all of its child views and queued tasks report back into the overrides below.
 */
public class LibraryManagementPanel extends DockablePanel {

    private static final Logger LOG = LoggerFactory.getLogger(LibraryManagementPanel.class);

    /**
     * The icons are static, so they are loaded once when the class is initialised and shared by
     * every instance. The 16-pixel icon is passed to the DockablePanel constructor, and the
     * 24-pixel icons label the dock buttons.
     */
    private static final Icon LIBRARY_MANAGER_ICON_16 = SwingComponents.loadSizedIcon("libraryManager",16);
    /**
     * Docking layout file in the configuration directory. It is the template that setTemplateFile
     * reads or writes, and it is also the value that getProjectFile returns.
     */
    private final File layoutFile;
    private static final Icon LIBRARY_MANAGER_ICON_24 = SwingComponents.loadSizedIcon("libraryManager",24);
    private static final Icon CLOSE_ICON = SwingComponents.loadSizedIcon("close",24);
    private static final Icon EXPORT_LIBRARY_ICON = SwingComponents.loadSizedIcon("libraryExport",24);
    private static final Icon EXPORT_FILTERED_ICON = SwingComponents.loadSizedIcon("libraryExportFiltered",24);
    private static final Icon REMOVE_COMPOUND_ICON = SwingComponents.loadSizedIcon("removeCompound",24);
    private static final Icon CHECKBOX_FULL_ICON = SwingComponents.loadSizedIcon("checkboxFull",24);
    private static final Icon CHECKBOX_EMPTY_ICON = SwingComponents.loadSizedIcon("checkboxEmpty",24);
    private static final Icon EXPORT_DBDUMP_ICON = SwingComponents.loadSizedIcon("exportLibraryToFile",24);
    private static final Icon LOAD_DBDUMP_ICON = SwingComponents.loadSizedIcon("loadDbDump",24);
    private static final Icon LINK_ICON = SwingComponents.loadSizedIcon("link",24);
    private static final Icon UNLINK_ICON = SwingComponents.loadSizedIcon("unlink",24);

    private LibraryToolBar topBar;
    private LibraryManagerDialog libraryManager;
    /**
     * The library whose features fill the table, or null when none is open. Several feature
     * handlers return early, or report an error, while it is null.
     */
    private CompoundLibrary currentLibrary;
    /**
     * Folder where file choosers start. chooseLibraryFile moves it to the folder of the last
     * picked file, and importDatabaseDump resets it to the database export folder.
     */
    private File baseDirectory;
    private LibraryListingPanel libraryTablePanel;
    private LtrsLibraryListingPanel libraryFeaturesPanel;
    /**
     * The feature table, the structure view and the detail panel come from libraryTablePanel's
     * getters in the constructor; they are not built here.
     */
    private LibraryFeatureDockable featureTablePanel;
    private StructureView molStructurePanel;
    private FeatureDetailPanel featureDetailPanel;
    private LibraryExportDialog exportDialog;
    private AddBinToLibraryDialog adductBinPanel;
    private AddMultipleBinsToLibraryDialog binPanel;
    /**
     * Holds the latest progress dialog. Each feature command, deletion or save replaces it with a
     * new one.
     */
    private ProgressDialog progressDialog;
    private RatioPairManagerDialog ratioPairManager;

    private CompoundDatabasePanel compoundDatabasePanel;
    /**
     * Set in createDockActions to the inherited commandActions source, which holds the dock
     * buttons.
     */
    private DefaultDockActionSource actionSource;

    private final ApplicationPaths applicationPaths;

    public LibraryManagementPanel(Path configDir, ApplicationPaths paths) {
        super(CFPanels.LIBRARY_MANAGEMENT.name(), CFPanels.LIBRARY_MANAGEMENT.getName(), LIBRARY_MANAGER_ICON_16);
        this.applicationPaths = paths;
        // The file name is fixed, so the layout is kept once per configuration directory.
        layoutFile = configDir.resolve("LibraryManagerPanelV3.layout").toFile();
        this.topBar = new LibraryToolBar(this);
        add(topBar,BorderLayout.NORTH);
        // libraryTablePanel has to exist before the next three lines, which read the table,
        // structure and detail views from it.
        this.libraryTablePanel = new LibraryListingPanel(this,paths.configDir());
        this.featureTablePanel = this.libraryTablePanel.getFeatureTable();
        this.molStructurePanel = this.libraryTablePanel.getMolStructurePanel();
        this.featureDetailPanel = this.libraryTablePanel.getDetailPanel();
        this.compoundDatabasePanel = new CompoundDatabasePanel(paths.configDir());
        this.libraryFeaturesPanel = new LtrsLibraryListingPanel(paths.configDir());
        // All three sub-panels are added to the same grid cell covering the whole area of the
        // docking station.
        grid.add(0,0,100,100, this.libraryTablePanel, this.libraryFeaturesPanel, this.compoundDatabasePanel);
        control.getContentArea().deploy(grid);
        // The template is applied only after the grid is deployed, so a stored layout finds the
        // dockables already in place to arrange.
        setTemplateFile(layoutFile);
        // File choosers start in the default project folder until a choice moves baseDirectory.
        baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory());
        createDockActions();
        populatePanelsMenu();
    }

    @Override
    protected void createDockActions() {
        super.createDockActions();
        actionSource = commandActions;
        actionSource.add(SwingComponents.createButtonAction(SHOW_LIBRARY_MANAGER_COMMAND.getName(), SHOW_LIBRARY_MANAGER_COMMAND.getName(),
                LIBRARY_MANAGER_ICON_24, this));
        actionSource.add(SwingComponents.createButtonAction(CLOSE_LIBRARY_COMMAND.getName(), CLOSE_LIBRARY_COMMAND.getName(),
                CLOSE_ICON, this));
        // The separators split the buttons into four groups: manager and close; enabling,
        // disabling and deleting features; full and filtered export; dump export and import.
        actionSource.addSeparator();
        actionSource.add(SwingComponents.createButtonAction(ENABLE_SELECTED_FEATURES_COMMAND.getName(), ENABLE_SELECTED_FEATURES_COMMAND.getName(),
                CHECKBOX_FULL_ICON, this));
        actionSource.add(SwingComponents.createButtonAction(DISABLE_SELECTED_FEATURES_COMMAND.getName(), DISABLE_SELECTED_FEATURES_COMMAND.getName(),
                CHECKBOX_EMPTY_ICON, this));
        actionSource.add(SwingComponents.createButtonAction(DELETE_LIBRARY_FEATURES_COMMAND.getName(), DELETE_LIBRARY_FEATURES_COMMAND.getName(),
                REMOVE_COMPOUND_ICON, this));
        actionSource.addSeparator();
        actionSource.add(SwingComponents.createButtonAction(EXPORT_LIBRARY_COMMAND.getName(), EXPORT_LIBRARY_COMMAND.getName(),
                EXPORT_LIBRARY_ICON, this));
        actionSource.add(SwingComponents.createButtonAction(EXPORT_LIBRARY_FILTERED_COMMAND.getName(), EXPORT_LIBRARY_FILTERED_COMMAND.getName(),
                EXPORT_FILTERED_ICON, this));
        actionSource.addSeparator();
        actionSource.add(SwingComponents.createButtonAction(EXPORT_DBDUMP_COMMAND.getName(), EXPORT_DBDUMP_COMMAND.getName(),
                EXPORT_DBDUMP_ICON, this));
        actionSource.add(SwingComponents.createButtonAction(IMPORT_DBDUMP_COMMAND.getName(), IMPORT_DBDUMP_COMMAND.getName(),
                LOAD_DBDUMP_ICON, this));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Each command name is tested by its own if, not else-if, so every branch whose name
        // matches runs. The export branch accepts two names and passes the name on, so
        // exportLibrary can tell a full export from a filtered one.
        String s = actionEvent.getActionCommand();
        if (s.equals(SHOW_LIBRARY_MANAGER_COMMAND.getName())) {
            showLibraryManager();
        }
        if (s.equals(DELETE_LIBRARY_COMMAND.getName())) {
            deleteLibrary();
        }
        if (s.equals(EXPORT_LIBRARY_COMMAND.getName()) || s.equals(EXPORT_LIBRARY_FILTERED_COMMAND.getName())) {
            exportLibrary(s);
        }
        if (s.equals(EDIT_MS_LIBRARY_INFO_COMMAND.getName())) {
            editLibraryInfo();
        }
        if (s.equals(CREATE_NEW_LIBRARY_COMMAND.getName())) {
            createNewLibrary();
        }
        if (s.equals(UNDO_LIBRARY_FEATURE_EDIT_COMMAND.getName())) {
            undoFeatureEdit();
        }
        if (s.equals(SAVE_LIBRARY_FEATURE_COMMAND.getName())) {
            saveFeatureEdits(true);
        }
        if (s.equals(DUPLICATE_LIBRARY_COMMAND.getName())) {
            duplicateLibrary();
        }
        if (s.equals(POPULATE_MSMS_ADDUCTS_COMMAND.getName())) {
            populateMsmsAdducts();
        }
        if (s.equals(POPULATE_MSMS_ADDUCTS_FOR_SELECTED_COMMAND.getName())) {
            populateMsmsAdductsForSelected();
        }
        if (s.equals(CLOSE_LIBRARY_COMMAND.getName())) {
            closeLibrary();
        }
        if (s.equals(OPEN_LIBRARY_COMMAND.getName())) {
            openLibrary();
        }
        if (s.equals(DELETE_LIBRARY_FEATURES_COMMAND.getName())) {
            deleteLibraryFeatures();
        }
        if (s.equals(DUPLICATE_LIBRARY_FEATURE_COMMAND.getName())) {
            duplicateFeature();
        }
        if (s.equals(SEARCH_FEATURE_FORMULA_IN_DATABASE_COMMAND.getName())) {
            searchFormulaInDatabase();
        }
        if (s.equals(SEARCH_FEATURE_MASS_IN_DATABASE_COMMAND.getName())) {
            searchMassInDatabase();
        }
        if (s.equals(SEARCH_FEATURE_ACCESSION_IN_DATABASE_COMMAND.getName())) {
            searchAccessionInDatabase();
        }
        if (s.equals(ENABLE_SELECTED_FEATURES_COMMAND.getName())) {
            // Enable and disable commands act on the features selected in the table.
            runFeatureCommand(s, featureTablePanel.getFeatureTable().getSelectedFeatures());
        }
        if (s.equals(DISABLE_SELECTED_FEATURES_COMMAND.getName())) {
            runFeatureCommand(s, featureTablePanel.getFeatureTable().getSelectedFeatures());
        }
        // The QC variants also run through FeatureSelectionTask, which tells them apart by the
        // command string alone.
        if (s.equals(ENABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName())) {
            runFeatureCommand(s, featureTablePanel.getFeatureTable().getSelectedFeatures());
        }
        if (s.equals(DISABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName())) {
            runFeatureCommand(s, featureTablePanel.getFeatureTable().getSelectedFeatures());
        }
        // This command queues a DatabaseExportTask through exportDatabaseDump; the finish message
        // comes from statusChanged.
        if (s.equals(EXPORT_DBDUMP_COMMAND.getName())) {
            exportDatabaseDump();
        }
        if (s.equals(IMPORT_DBDUMP_COMMAND.getName())) {
            importDatabaseDump();
        }
        // The bin commands work on the dialog that createAdductMatchingPanel or
        // createBinMatchingPanel last stored in a field.
        if (s.equals(ADD_BIN_TO_LIBRARY.getName())) {
            addBinToLibrary();
        }
        if (s.equals(ADD_MULTIPLE_BINS_TO_LIBRARY.getName())) {
            addMultipleBinsToLibrary();
        }
        if (s.equals(SHOW_FEATURES_RATIO_PAIR_MANAGER_COMMAND.getName())) {
            showFeaturesRatioPairManager();
        }
        if (s.equals(CREATE_LIBRARY_FEATURES_RATIO_PAIR_COMMAND.getName())) {
            createFeaturesRatioPair();
        }
    }

    private void showLibraryManager() {
        // When the dialog is missing or no longer displayable, as after dispose, a new one is
        // built. Otherwise the existing dialog is shown again.
        if (libraryManager == null || !libraryManager.isDisplayable()) {
            libraryManager = new LibraryManagerDialog(this);
        }
        libraryManager.setLocationRelativeTo(getContentPane());
        libraryManager.setVisible(true);
    }

    private void createFeaturesRatioPair() {
        // Exactly two selected features are needed. Their order in the collection decides which
        // one becomes the first member of the pair and which the second.
        if (currentLibrary == null) {
            return;
        }
        Collection<LibraryMsFeature> selectedFeatures = featureTablePanel.getFeatureTable().getSelectedFeatures();
        if (selectedFeatures != null && selectedFeatures.size() == 2) {
            LibraryMsFeature[] pairArray = selectedFeatures.toArray(new LibraryMsFeature[selectedFeatures.size()]);
            AddRatioPairDialog ratioPairPanel =
                    new AddRatioPairDialog(pairArray[0], pairArray[1]);
            ratioPairPanel.setLocationRelativeTo(getContentPane());
            ratioPairPanel.setVisible(true);
        } else {
            MessageDialogs.showError("Please select two features in the table.",getContentPane());
        }
    }

    private void showFeaturesRatioPairManager() {
        // A new manager dialog is built on every call; the previous one is not reused.
        ratioPairManager = new RatioPairManagerDialog();
        ratioPairManager.setLocationRelativeTo(getContentPane());
        ratioPairManager.setVisible(true);
    }

    private void runFeatureCommand(String command, Collection<LibraryMsFeature> features) {
        // The command name is the ProgressDialog's first argument and also what the task switches
        // on. The features are fixed when the task is created, so later selection changes do not
        // affect it.
        FeatureSelectionTask selectionTask = new FeatureSelectionTask(command,features);
        progressDialog = new ProgressDialog(command,getContentPane(),selectionTask);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    private void exportDatabaseDump() {
        // The export goes into the database export folder. The panel listens, so statusChanged can
        // show that folder once the task finishes.
        DatabaseExportTask exportTask = new DatabaseExportTask(applicationPaths.databaseExportDir());
        exportTask.addListener(this);
        MainWindow.getInstance().addTask(exportTask);
    }

    private void importDatabaseDump() {
        // Nothing is picked or replaced unless the user first confirms overwriting the database.
        // The chooser takes one file only, offers only the V4T dump extension, and opens in the
        // database export folder.
        if (MessageDialogs.showConfirm("Do you want to replace current database contents\n with data from database dump?", getContentPane()) == JOptionPane.YES_OPTION) {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setBorder(new EmptyBorder(10, 10, 10, 10));
            chooser.addActionListener(this);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setApproveButtonText("Import database dump");
            FileNameExtensionFilter binaryFilter =
                    new FileNameExtensionFilter(DbDumpFormat.V4T.getName(), DbDumpFormat.V4T.getFileExtension());
            chooser.addChoosableFileFilter(binaryFilter);
            chooser.setFileFilter(binaryFilter);
            // baseDirectory moves to the export folder here, so chooseLibraryFile also starts
            // there afterwards.
            baseDirectory = applicationPaths.databaseExportDir().toFile();
            chooser.setCurrentDirectory(baseDirectory);
            int returnValue = chooser.showOpenDialog(getContentPane());
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                File selectedFile = chooser.getSelectedFile();
                // The import task gets both the chosen dump file and the export folder. When it
                // finishes, statusChanged shows "Database dump loaded".
                DatabaseImportTask importTask = new DatabaseImportTask(selectedFile, applicationPaths.databaseExportDir());
                importTask.addListener(this);
                MainWindow.getInstance().addTask(importTask);
            }
        }
    }

    /**
     * Background task that applies one feature command to a fixed collection. For each command,
     * LibraryDao is called first, and then the in-memory features and the table are updated.
     */
    class FeatureSelectionTask extends BackgroundTask {
        private String command;
        private Collection<LibraryMsFeature> entriesCandidates;

        public FeatureSelectionTask(String command, Collection<LibraryMsFeature> selection) {
            this.command = command;
            this.entriesCandidates = selection;
        }

        @Override
        public Void computeInBackground() {
            // A null or empty collection makes the task do nothing, and the selection listener is
            // then never removed or re-added.
            if (entriesCandidates != null && !entriesCandidates.isEmpty()) {
                // The panel stops listening to table selection while rows are refreshed or
                // reloaded, so these table changes do not reach valueChanged, which would show
                // details or ask about unsaved edits.
                featureTablePanel.getFeatureTable().getSelectionModel().removeListSelectionListener(LibraryManagementPanel.this);
                if (command.equals(ClusterFinderCommand.ENABLE_SELECTED_FEATURES_COMMAND.getName())) {
                    // A failing DAO call is only printed. The in-memory active flags below are set
                    // even so.
                    try {
                        LibraryDao.setFeaturesEnabled(entriesCandidates, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    entriesCandidates.stream().forEach(feature -> feature.setActive(true));
                    featureTablePanel.refreshFeatures(entriesCandidates);
                }
                if (command.equals(ClusterFinderCommand.DISABLE_SELECTED_FEATURES_COMMAND.getName())) {
                    try {
                        LibraryDao.setFeaturesEnabled(entriesCandidates, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    entriesCandidates.stream().forEach(feature -> feature.setActive(false));
                    featureTablePanel.refreshFeatures(entriesCandidates);
                }
                // QC marking also enables the features: each is set active and its primary
                // identity flagged as a QC standard, and each of the two changes has its own DAO
                // call.
                if (command.equals(ClusterFinderCommand.ENABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName())) {
                    try {
                        LibraryDao.setFeaturesEnabled(entriesCandidates, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    entriesCandidates.stream().forEach(feature -> feature.setActive(true));
                    try {
                        LibraryDao.setFeaturesQc(entriesCandidates, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    entriesCandidates.stream().forEach(feature -> feature.getPrimaryIdentity().setQcStandard(true));
                    featureTablePanel.refreshFeatures(entriesCandidates);
                }
                // Clearing QC leaves each feature's active flag as it was.
                if (command.equals(ClusterFinderCommand.DISABLE_SELECTED_FEATURES_AS_QC_COMMAND.getName())) {
                    try {
                        LibraryDao.setFeaturesQc(entriesCandidates, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    entriesCandidates.stream().forEach(feature -> feature.getPrimaryIdentity().setQcStandard(false));
                    featureTablePanel.refreshFeatures(entriesCandidates);
                }
                // Deletion clears the detail and structure views, which may be showing a deleted
                // feature. It then removes the features from currentLibrary, which must be set,
                // and reloads the whole table instead of refreshing single rows.
                if (command.equals(ClusterFinderCommand.DELETE_LIBRARY_FEATURES_COMMAND.getName())) {
                    try {
                        LibraryDao.deleteFeatures(entriesCandidates);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    featureDetailPanel.clear();
                    molStructurePanel.clearStructure();
                    currentLibrary.removeFeatures(entriesCandidates);
                    featureTablePanel.loadLibrary(currentLibrary);
                }
                // The listener is added back once the command has run, so later user selections
                // reach valueChanged again.
                featureTablePanel.getFeatureTable().getSelectionModel().addListSelectionListener(LibraryManagementPanel.this);
            }
            return null;
        }

        @Override
        public Object doInBackground() throws Exception {
            return computeInBackground();
        }
    }

    private void undoFeatureEdit() {
        // Undo shows the held feature again with the library polarity, which overwrites any edits
        // in the fields; currentLibrary must be set for this. With no feature held, the panel is
        // just cleared.
        LibraryMsFeature feature = featureDetailPanel.getCurrentFeature();
        if (feature != null) {
            featureDetailPanel.showFeature(feature,currentLibrary.getPolarity());
        } else {
            featureDetailPanel.clear();
        }
    }

    public void saveFeatureEdits(boolean updateRetentionTimes) {
        // The flag travels through SaveFeatureTask into saveFeatureManual and then to the row
        // refresh. The save command passes true, and valueChanged passes false so that switching
        // features does not update retention times.
        SaveFeatureTask saveFeatureTask = new SaveFeatureTask(updateRetentionTimes);
        progressDialog = new ProgressDialog("Saving changes",getContentPane(),saveFeatureTask);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    class SaveFeatureTask extends BackgroundTask {

        /**
         * Copied into saveFeatureManual when the task runs.
         */
        private boolean retentionTime;

        public SaveFeatureTask(boolean retentionTime) {
            this.retentionTime = retentionTime;
        }

        @Override
        public Void computeInBackground() {
            saveFeatureManual(retentionTime);
            return null;
        }

        @Override
        public Object doInBackground() throws Exception {
            return computeInBackground();
        }
    }

    public void saveFeatureManual(boolean updateRetentionTimes) {
        // Manual saves always use this fixed review label, so they can be told apart from saves
        // made with other labels.
        saveFeatureWithReview(updateRetentionTimes,
                "MS2 review (manual)");
    }

    /**
     * Applies the edits of the detail panel with the given review label and refreshes the views.
     * @param reviewString review label
     */
    public void saveFeatureWithReview(boolean updateRetentionTimes,
                                      String reviewString) {
        LibraryMsFeature updatedFeature =
                LibraryFeatureUpdater.updateLibraryFeature(getContentPane(), featureDetailPanel,
                        reviewString);
        // A null result from the updater stops the save here, and the views are not refreshed.
        if (updatedFeature == null) {
            return;
        }
        Runnable refreshRunnable = () -> LibraryFeatureUpdater.refreshFeatureRow(updatedFeature,
                featureDetailPanel,
                featureTablePanel,
                molStructurePanel,
                currentLibrary,
                updateRetentionTimes);
        // The refresh touches Swing components. It runs at once on the event dispatch thread and
        // is otherwise queued there, because SaveFeatureTask calls this method from its background
        // work.
        if (SwingUtilities.isEventDispatchThread()) {
            refreshRunnable.run();
        } else {
            SwingUtilities.invokeLater(refreshRunnable);
        }
    }

    /**
     * Updates the row of the given feature in the feature table.
     */
    public void refreshFeatureRow(LibraryMsFeature feature) {
        ((FeatureTableModel) featureTablePanel.getFeatureTable().getModel()).updateRow(feature);
    }

    private void deleteLibraryFeatures() {
        // With no selection, the table's lead feature is used instead.
        Collection<LibraryMsFeature> features = featureTablePanel.getFeatureTable().getSelectedFeatures();
        if (features == null || features.isEmpty()) {
            features = Collections.singleton(featureTablePanel.getFeatureTable().getLeadFeature());
        }
        if (features == null || features.isEmpty()) {
            return;
        }
        // Any answer other than YES, including closing the dialog, leaves the features in place.
        if (MessageDialogs.showConfirm("Do you really want to delete selected entries from the library?", getContentPane())
                != JOptionPane.YES_OPTION) {
            return;
        }
        // Deletion reuses the enable and disable task, so it also runs with the selection listener
        // removed and reloads the table at the end.
        FeatureSelectionTask deleteFeatureTask =
                new FeatureSelectionTask(DELETE_LIBRARY_FEATURES_COMMAND.getName(), features);
        progressDialog = new ProgressDialog(DELETE_LIBRARY_FEATURES_COMMAND.getName(),getContentPane(),deleteFeatureTask);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    private void duplicateFeature() {
        // A single selected feature is preferred, and the table's lead feature is the fallback.
        // Without a feature or an open library nothing happens.
        LibraryMsFeature singleFeature = featureTablePanel.getFeatureTable().getSelectedFeature();
        if (singleFeature == null) {
            singleFeature = featureTablePanel.getFeatureTable().getLeadFeature();
        }
        if (singleFeature == null || currentLibrary == null) {
            return;
        }
        if (MessageDialogs.askYesNo("Duplicate " + singleFeature.getName() + "?", getContentPane()) != JOptionPane.YES_OPTION) {
            return;
        }
        CompoundIdentity identity = singleFeature.getPrimaryIdentity().getCompoundIdentity();
        // The count includes the source feature. For example, with the original and one earlier
        // copy sharing the identity, numberWithIdentity is 2, and the new copy is named with the
        // identity name followed by " #3".
        long numberWithIdentity = currentLibrary.getFeatures().stream().filter(f ->
                f.getPrimaryIdentity().getCompoundIdentity().equals(identity)).count();
        String name = identity.getName() + " #" + Integer.toString((int) (numberWithIdentity + 1));
        LibraryMsFeature newLibraryFeature = new LibraryMsFeature(singleFeature,true);
        // The copy keeps the source's library id and library name, and only its name and identity
        // name are changed to the numbered name.
        newLibraryFeature.setLibraryId(singleFeature.getLibraryId());
        newLibraryFeature.setLibraryName(singleFeature.getLibraryName());
        newLibraryFeature.setName(name);
        newLibraryFeature.getPrimaryIdentity().setIdentityName(name);
        // result stays false if saveFeature throws, so the in-memory library and the table change
        // only after a successful insert.
        boolean result = false;
        try {
            LibraryDao.saveFeature(newLibraryFeature);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result) {
            currentLibrary.addFeature(newLibraryFeature);
            // The table is reloaded while the panel is not listening. The new row is then selected
            // after the listener is back, so only that last selection reaches valueChanged and
            // shows the copy.
            featureTablePanel.getFeatureTable().getSelectionModel().removeListSelectionListener(this);
            featureTablePanel.getFeatureTable().loadLibrary(currentLibrary);
            featureTablePanel.getFeatureTable().getSelectionModel().addListSelectionListener(this);
            selectFeatureRow(newLibraryFeature);
        } else {
            MessageDialogs.showError("Inserting new library entry failed!", getContentPane());
        }
    }

    /**
     * Searches compound in compound database by accession id
     */
    private void searchAccessionInDatabase() {
        LibraryMsFeature feature = this.featureTablePanel.getFeatureTable().getSelectedFeature();
        // The search returns without a message when there is no selected or lead feature, no
        // primary identity, or a null or empty accession.
        if (feature == null) {
            feature = this.featureTablePanel.getFeatureTable().getLeadFeature();
        }
        if (feature == null) {
            return;
        }
        if (feature.getPrimaryIdentity() == null) {
            return;
        }
        String accession = feature.getPrimaryIdentity().getCompoundIdentity().getPrimaryDatabaseId();
        if (accession == null) {
            return;
        }
        if (accession.isEmpty()) {
            return;
        }
        // The database panel is brought to focus before the search runs.
        control.getController().setFocusedDockable(compoundDatabasePanel.intern(),true);
        compoundDatabasePanel.searchByAccession(accession);
    }

    /**
     * Searches compound in compound database by mass
     */
    private void searchMassInDatabase() {
        LibraryMsFeature feature = this.featureTablePanel.getFeatureTable().getSelectedFeature();
        if (feature == null) {
            feature = this.featureTablePanel.getFeatureTable().getLeadFeature();
        }
        if (feature == null) {
            return;
        }
        if (feature.getPrimaryIdentity() == null) {
            return;
        }
        String formula = feature.getPrimaryIdentity().getCompoundIdentity().getFormula();
        // Features without a formula are skipped, because the mass is computed from the formula
        // and not read from the feature.
        if (formula == null) {
            return;
        }
        if (formula.isEmpty()) {
            return;
        }
        IMolecularFormula molecularFormula = MolecularFormulaManipulator.getMolecularFormula(formula,
                DefaultChemObjectBuilder.getInstance());
        // getMajorIsotopeMass adds up the mass of the most abundant isotope of each atom. For H2O
        // that is 2 × 1.007825 + 15.994915 = 18.010565.
        double monoisotopicMass = MolecularFormulaManipulator.getMajorIsotopeMass(molecularFormula);
        control.getController().setFocusedDockable(compoundDatabasePanel.intern(),true);
        compoundDatabasePanel.searchByMass(monoisotopicMass);
    }

    /**
     * Searches compound in compound database by formula
     */
    private void searchFormulaInDatabase() {
        LibraryMsFeature feature = this.featureTablePanel.getFeatureTable().getSelectedFeature();
        if (feature == null) {
            feature = this.featureTablePanel.getFeatureTable().getLeadFeature();
        }
        if (feature == null) {
            return;
        }
        if (feature.getPrimaryIdentity() == null) {
            return;
        }
        String formula = feature.getPrimaryIdentity().getCompoundIdentity().getFormula();
        if (formula == null) {
            return;
        }
        if (formula.isEmpty()) {
            return;
        }
        control.getController().setFocusedDockable(compoundDatabasePanel.intern(),true);
        // The formula string is passed to the database search unchanged, as stored on the compound
        // identity.
        compoundDatabasePanel.searchByFormula(formula);
    }

    /**
     * Selects feature row in the libraries table
     *
     * @param feature given feature
     */
    public boolean selectFeatureRow(LibraryMsFeature feature) {
        boolean found = false;
        // The selection is cleared first, so a feature that is not in the table leaves no row
        // selected and false is returned. rowIndexOf gives -1 for such a miss.
        this.featureTablePanel.getFeatureTable().clearSelection();
        int row = this.featureTablePanel.getFeatureTable().rowIndexOf(feature);
        if (row > -1) {
            // Selecting the row fires table selection events, which reach valueChanged whenever
            // the panel is listening.
            this.featureTablePanel.getFeatureTable().setRowSelectionInterval(row,row);
            this.featureTablePanel.getFeatureTable().scrollToSelected();
            found = true;
        }
        return found;
    }

    private void createNewLibrary() {
        // All validation problems are collected and shown together in one message, one per line.
        List<String> errorList = new ArrayList<>();
        // The editor belongs to the manager dialog, so the manager is rebuilt first when it is
        // missing or has been disposed.
        if (libraryManager == null || !libraryManager.isDisplayable()) {
            libraryManager = new LibraryManagerDialog(this);
        }
        LibraryEditorDialog newLibraryPanel = libraryManager.getLibraryEditor();
        String libraryName = newLibraryPanel.getLibraryName();
        if (libraryName.isEmpty()) {
            errorList.add("Library name can not be empty.");
        }
        boolean available = false;
        // If the availability check throws, available stays false and the name is reported as
        // already taken.
        try {
            available = LibraryDao.isLibraryNameAvailable(libraryName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!available) {
            errorList.add("Different library named \"" + libraryName + "\" already exists, please select unique name.");
        }
        if (newLibraryPanel.getPolarity() == null) {
            errorList.add("Library polarity should be specified");
        }
        if (newLibraryPanel.getLibraryType() == null) {
            errorList.add("Library type should be specified");
        }
        if (!errorList.isEmpty()) {
            MessageDialogs.showError(StringUtils.join(errorList,"\n"),newLibraryPanel);
            return;
        }
        String description = newLibraryPanel.getLibraryDescription();
        // An empty description falls back to the library name; for example, a library named
        // "Lipids" with no description is stored with the description "Lipids".
        if (description.isEmpty()) {
            description = newLibraryPanel.getLibraryName();
        }
        CompoundLibrary library = new CompoundLibrary(libraryName,description);
        library.setPolarity(newLibraryPanel.getPolarity());
        library.setLibraryType(newLibraryPanel.getLibraryType());
        // The library row is inserted before any import, so the importer always gets a stored
        // library. A failed insert shows an error and stops here.
        try {
            LibraryDao.insertLibrary(library);
        } catch (Exception ex) {
            MessageDialogs.showError("Failed to create new library!",getContentPane());
            ex.printStackTrace();
            return;
        }
        // With a source file, the editor stays open until the importer finishes and
        // onLibraryImported disposes it. Without one, the list is refreshed and the editor is
        // closed at once.
        if (newLibraryPanel.getSelectedFile() != null) {
            LibraryImporter importer = new LibraryImporter(newLibraryPanel.getSelectedFile(),library,
                    LibraryImportRules.APPEND,newLibraryPanel.getImportOptionOne(),newLibraryPanel.getImportOptionTwo());
            importer.addListener(this);
            MainWindow.getInstance().addTask(importer);
        } else {
            libraryManager.refreshLibraries();
            newLibraryPanel.dispose();
        }
    }

    private void editLibraryInfo() {
        if (libraryManager == null || !libraryManager.isDisplayable()) {
            libraryManager = new LibraryManagerDialog(this);
        }
        LibraryEditorDialog editor = libraryManager.getLibraryEditor();
        CompoundLibrary library = editor.getLibrary();
        // With no library loaded into the editor, the editor is only hidden and nothing is saved.
        if (library == null) {
            editor.setVisible(false);
            return;
        }
        List<String> errorList = new ArrayList<>();
        String newName = editor.getLibraryName();
        if (newName.isEmpty()) {
            errorList.add("Library name can not be empty.");
        }
        if (LibraryDao.isLibraryNameTakenByOther(newName, library)) {
            errorList.add("Different library named \"" + newName + "\" already exists, please select unique name.");
        }
        if (!errorList.isEmpty()) {
            MessageDialogs.showError(StringUtils.join(errorList, "\n"), editor);
            return;
        }
        // Confirmation is asked only when REPLACE would overwrite a library that already has
        // entries. Any answer other than YES, including closing the dialog, cancels the update.
        if (editor.getSelectedFile() != null && library.getFeatures().size() > 0) {
            if (editor.getImportRules().equals(LibraryImportRules.REPLACE)) {

                if (MessageDialogs.showConfirm("Do you want to replace all existing entries in the library?", editor)
                        != JOptionPane.YES_OPTION) {
                    return;
                }
            }
        }
        // Name, description and modification time are changed in memory before updateLibrary. A
        // failed update is only printed, and the import below still runs.
        library.setLibraryName(newName);
        library.setLibraryDescription(editor.getLibraryDescription());
        library.setLastModified(new Date());
        try {
            LibraryDao.updateLibrary(library);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (editor.getSelectedFile() != null) {
            // The import uses the rules chosen in the editor, which can be the REPLACE case
            // confirmed above.
            LibraryImporter importer = new LibraryImporter(editor.getSelectedFile(), library, editor.getImportRules(),
                    editor.getImportOptionOne(), editor.getImportOptionTwo());
            importer.addListener(this);
            MainWindow.getInstance().addTask(importer);
        } else {
            libraryManager.refreshLibraries();
            editor.dispose();
        }
    }

    private void duplicateLibrary() {
        if (libraryManager == null || !libraryManager.isDisplayable()) {
            libraryManager = new LibraryManagerDialog(this);
        }
        // The source library, the new name and three copy options all come from the duplicate
        // dialog. The dialog is disposed only in statusChanged, after DuplicateLibraryTask
        // finishes.
        LibraryDuplicateDialog duplicateLibPanel = libraryManager.getDuplicateDialog();
        CompoundLibrary library = duplicateLibPanel.getLibrary();
        String name = duplicateLibPanel.getLibraryName();
        if (LibraryDao.isLibraryNameTakenByOther(name, library)) {
            MessageDialogs.showError("Library named \"" + name +  " already exists!",getContentPane());
            return;
        }
        DuplicateLibraryTask copyLibraryTask = new DuplicateLibraryTask(library,name,
                duplicateLibPanel.getCopyOptionOne(),duplicateLibPanel.getCopyOptionTwo(),
                duplicateLibPanel.getCopyOptionThree());
        copyLibraryTask.addListener(this);
        MainWindow.getInstance().addTask(copyLibraryTask);
    }

    private void populateMsmsAdducts() {
        if (currentLibrary == null) {
            MessageDialogs.showError("No active library selected.",getContentPane());
            return;
        }
        // The default is read from the user preferences node for the untargeted settings and falls
        // back to 20 ppm when the key is absent.
        double defaultPpm = Preferences.userRoot().node(SettingsClassMap.UNTARGETED_IROA.getName())
                .getDouble("MSMS precursor M/Z tolerance, ppm", 20);
        String input = (String) JOptionPane.showInputDialog(
                getContentPane(),
                "<HTML>Enter mass tolerance for MS/MS adduct matching (ppm).<BR>"
                        + "Use 10-20 ppm for high-resolution MS/MS (Orbitrap, Q-TOF);<BR>"
                        + "use 50-200 ppm for low-resolution (ion trap, triple quad).",
                "MS/MS Adduct Matching Tolerance",
                JOptionPane.QUESTION_MESSAGE,
                null, null, Double.toString(defaultPpm));
        // A null result means the input dialog was cancelled, so nothing is queued.
        if (input == null) {
            return;
        }
        double ppmTolerance;
        try {
            // Spaces around the input are trimmed. Zero and negative values go through the same
            // NumberFormatException path as unparsable text, so "0" and "abc" both show "Invalid
            // ppm value".
            ppmTolerance = Double.parseDouble(input.trim());
            if (ppmTolerance <= 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            MessageDialogs.showError("Invalid ppm value: " + input, getContentPane());
            return;
        }
        // The task covers the whole library. When it finishes, statusChanged shows the selected
        // feature again so that new adducts appear.
        PopulateMsmsAdductsTask populateTask = new PopulateMsmsAdductsTask(currentLibrary, ppmTolerance);
        populateTask.addListener(this);
        MainWindow.getInstance().addTask(populateTask);
    }

    private void populateMsmsAdductsForSelected() {
        if (currentLibrary == null) {
            MessageDialogs.showError("No active library selected.",getContentPane());
            return;
        }
        // Same tolerance prompt and checks as populateMsmsAdducts. Here one selected feature is
        // required, and the task is limited to that feature.
        LibraryMsFeature feature = featureTablePanel.getSelectedFeature();
        if (feature == null) {
            MessageDialogs.showError("No feature selected.", getContentPane());
            return;
        }
        double defaultPpm = Preferences.userRoot().node(SettingsClassMap.UNTARGETED_IROA.getName())
                .getDouble("MSMS precursor M/Z tolerance, ppm", 20);
        String input = (String) JOptionPane.showInputDialog(
                getContentPane(),
                "<HTML>Enter mass tolerance for MS/MS adduct matching (ppm).<BR>"
                        + "Use 10-20 ppm for high-resolution MS/MS (Orbitrap, Q-TOF);<BR>"
                        + "use 50-200 ppm for low-resolution (ion trap, triple quad).",
                "MS/MS Adduct Matching Tolerance",
                JOptionPane.QUESTION_MESSAGE,
                null, null, Double.toString(defaultPpm));
        if (input == null) {
            return;
        }
        double ppmTolerance;
        try {
            ppmTolerance = Double.parseDouble(input.trim());
            if (ppmTolerance <= 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            MessageDialogs.showError("Invalid ppm value: " + input, getContentPane());
            return;
        }
        PopulateMsmsAdductsTask populateTask = new PopulateMsmsAdductsTask(currentLibrary,
                Collections.singleton(feature), ppmTolerance);
        populateTask.addListener(this);
        MainWindow.getInstance().addTask(populateTask);
    }

    private File chooseLibraryFile() {
        // Returns the chosen XML or IROA library file, or null when the dialog is not approved. On
        // approval, baseDirectory moves to the file's folder, so the next call opens there.
        DirectoryChooser chooser = new DirectoryChooser(baseDirectory);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("XML Library files", MsLibraryFormat.CEF.getFileExtension()));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("IROA Library files", MsLibraryFormat.IROA.getFileExtension()));
        int action = chooser.showOpenDialog(getContentPane());
        if (action == JFileChooser.APPROVE_OPTION) {
            baseDirectory = chooser.getSelectedFile().getParentFile();
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    private void exportLibrary(String command) {
        if (currentLibrary == null) {
            return;
        }
        if (command.equals(ClusterFinderCommand.EXPORT_LIBRARY_COMMAND.getName())) {
            // The full export passes null as the feature list. The filtered export passes the
            // table's features sorted by retention time.
            this.exportDialog = new LibraryExportDialog(currentLibrary,null, applicationPaths.libraryDir());
        }
        if (command.equals(ClusterFinderCommand.EXPORT_LIBRARY_FILTERED_COMMAND.getName())) {
            this.exportDialog = new LibraryExportDialog(currentLibrary,
                    featureTablePanel.getFeaturesSortedByRetentionTime(), applicationPaths.libraryDir());
        }
        // actionPerformed calls this method only with one of the two export names, so one of the
        // branches above has always set exportDialog by now.
        this.exportDialog.setLocationRelativeTo(getContentPane());
        exportDialog.setVisible(true);
    }

    private void deleteLibrary() {
        // Expects libraryManager to exist, since the library to delete is the one selected in it.
        CompoundLibrary library = libraryManager.getSelectedLibrary();
        if (library == null) {
            return;
        }
        int result = MessageDialogs.showConfirm("Do you really want to delete the library \"" + library.getLibraryName() + "\"?", libraryManager);
        if (result == JOptionPane.YES_OPTION) {
            // The library leaves the in-memory list of loaded libraries before the database
            // delete. A failed delete is only printed, and the manager list is refreshed either
            // way.
            libraryManager.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ClusterFinderCore.getCompoundLibraries().remove(library);
            try {
                LibraryDao.deleteLibrary(library);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            libraryManager.refreshLibraries();
            libraryManager.setCursor(Cursor.getDefaultCursor());
        }
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        // The views are cleared when the deleted library was the open one, or when no library is
        // open. Nothing is cleared when deletion was declined.
        if (currentLibrary != null) {
            if (currentLibrary.equals(library)) {
                clear();
                currentLibrary = null;
            }
        } else {
            clear();
        }
        // The toolbar shows whatever currentLibrary now is, so it shows null when the open library
        // was the one deleted.
        this.topBar.setActiveLibrary(currentLibrary);
    }

    @Override
    public void statusChanged(TaskStatusEvent statusEvent) {
        // Only FINISHED events are handled. The panel unregisters from the task first, so it
        // receives nothing more from it.
        if (statusEvent.getState() == TaskState.FINISHED) {
            ((BaseTask) statusEvent.getTask()).removeListener(this);
            // Tasks are matched by exact class, so a subclass of any of these task types matches
            // none of the branches.
            if (statusEvent.getTask().getClass().equals(LibraryImporter.class)) {
                onLibraryImported((LibraryImporter) statusEvent.getTask());
            }
            if (statusEvent.getTask().getClass().equals(DuplicateLibraryTask.class)) {
                this.libraryManager.refreshLibraries();
                libraryManager.getDuplicateDialog().dispose();
            }
            if (statusEvent.getTask().getClass().equals(LibraryLoadTask.class)) {
                onLibraryLoaded((LibraryLoadTask) statusEvent.getTask());
            }
            if (statusEvent.getTask().getClass().equals(DatabaseDumpExportTask.class)) {
                File file = ((DatabaseDumpExportTask) statusEvent.getTask()).getExportFile();
                // Each database task branch clears the main window's running-task list and hides
                // the log window before showing its message.
                MainWindow.getInstance().getRunningTasks().clear();
                MainWindow.hideLogWindow();
                MessageDialogs.showInfo("Database dump saved to file\n" + file.getAbsolutePath(),getContentPane());
            }
            if (statusEvent.getTask().getClass().equals(DatabaseDumpImportTask.class)) {
                MainWindow.getInstance().getRunningTasks().clear();
                MainWindow.hideLogWindow();
                MessageDialogs.showInfo("Database dump loaded",getContentPane());
            }
            if (statusEvent.getTask().getClass().equals(DatabaseExportTask.class)) {
                MainWindow.getInstance().getRunningTasks().clear();
                MainWindow.hideLogWindow();
                MessageDialogs.showInfo("Database export created in \"" + applicationPaths.databaseExportDir() + "\"",getContentPane());
            }
            if (statusEvent.getTask().getClass().equals(DatabaseImportTask.class)) {
                MainWindow.getInstance().getRunningTasks().clear();
                MainWindow.hideLogWindow();
                MessageDialogs.showInfo("Database dump loaded",getContentPane());
            }
            // After adducts are populated, the selected feature is shown again so that the detail
            // panel reflects the new data.
            if (statusEvent.getTask().getClass().equals(PopulateMsmsAdductsTask.class)) {
                LibraryMsFeature selectedFeature = featureTablePanel.getSelectedFeature();
                if (selectedFeature != null) {
                    showFeatureDetails(selectedFeature);
                }
            }
        }
    }

    public void onLibraryLoaded(LibraryLoadTask task) {
        // selectLibrary sets currentLibrary again, clears the views and loads the table for this
        // library.
        this.currentLibrary = task.getLibrary();
        selectLibrary(this.currentLibrary);
    }

    private void onLibraryImported(LibraryImporter importer) {
        // The editor is closed here rather than in createNewLibrary or editLibraryInfo, so it
        // stays open while an import runs. An import without warnings opens no log.
        libraryManager.getLibraryEditor().dispose();
        if (!importer.getWarnings().isEmpty()) {
            new TaskError("Library import log", "Log contents", StringUtils.join(importer.getWarnings(), "\n"), libraryManager);
        }
        // The imported library becomes the open library, replacing the one that was open before.
        libraryManager.refreshLibraries();
        this.currentLibrary = importer.getLibrary();
        selectLibrary(this.currentLibrary);
    }

    @Override
    public void clear() {
        // Empties the table, the structure and detail views and the toolbar's library display, but
        // leaves currentLibrary unchanged. Callers that close a library set it to null themselves.
        featureTablePanel.clearTable();
        molStructurePanel.clearStructure();
        featureDetailPanel.clear();
        topBar.setActiveLibrary(null);
    }

    private void closeLibrary() {
        if (currentLibrary == null) {
            return;
        }
        // currentProject is the value stored by onProjectChanged. A library whose id is among that
        // project's custom library ids stays open, and an error explains why.
        if (currentProject != null && currentProject.getCustomLibtraryIds().contains(currentLibrary.getLibraryId())) {
            MessageDialogs.showError("Library \"" + currentLibrary.getLibraryName()
                            + "\" is linked to active project.\n"
                            + "It can not be closed since this will disrupt the library search procedure.",
                    getContentPane());
            return;
        }
        // Closing removes the library from the loaded list, so a later openLibrary goes through
        // LibraryLoadTask again.
        ClusterFinderCore.getCompoundLibraries().remove(currentLibrary);
        topBar.setActiveLibrary(null);
        clear();
        this.currentLibrary = null;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events that carry a CompoundLibrary switch the library; deselection events
        // are ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getItem() instanceof CompoundLibrary) {
                this.currentLibrary = (CompoundLibrary) e.getItem();

                featureDetailPanel.clear();
                molStructurePanel.clearStructure();

                selectLibrary(currentLibrary);
            }
        }
    }


    @Override
    public void valueChanged(ListSelectionEvent e) {
        // A selection change with no selected feature does nothing. The new feature is shown
        // directly when the detail panel holds nothing or has no unsaved changes; otherwise the
        // user decides.
        LibraryMsFeature feature = featureTablePanel.getSelectedFeature();
        if (feature == null) {
            return;
        }
        LibraryMsFeature featureToUpdate =  featureDetailPanel.getCurrentFeature();
        if (featureToUpdate == null) {
            showFeatureDetails(feature);
            return;
        }
        if (!featureDetailPanel.hasUnsavedChanges()) {
            showFeatureDetails(feature);
            return;
        }
        int result = MessageDialogs.showConfirm("<HTML>Some data for "
                        + "<B>" + featureToUpdate.getName() + "</B> were changed.<BR>"
                        + "Click <B>YES</B> to save the changes<BR>"
                        + "Click <B>NO</B> to discard the changes and switch to the different feature."
                , getContentPane());
        // YES saves without updating retention times and then shows the new feature. Any other
        // answer, including closing the dialog, discards the edits, because the new feature is
        // shown over them.
        if (result == JOptionPane.YES_OPTION) {
            saveFeatureEdits(false);
            showFeatureDetails(feature);
        } else {
            showFeatureDetails(feature);
        }
    }

    @Override
    public void setTemplateFile(File templateFile) {
        // Existence is checked on layoutFile, and the constructor passes layoutFile as the
        // argument. An existing file is read into the docking control; otherwise the current
        // layout is written to create it. Failures are only printed.
        if (layoutFile.exists()) {
            try {
                control.readXML(templateFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                control.writeXML(templateFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each child panel then applies its own project file as its template.
        libraryTablePanel.setTemplateFile(libraryTablePanel.getProjectFile());
        libraryFeaturesPanel.setTemplateFile(libraryFeaturesPanel.getProjectFile());
        compoundDatabasePanel.setTemplateFile(compoundDatabasePanel.getProjectFile());
    }

    @Override
    public void setProjectFile(File projectFile) {
        // Each child panel applies its own project file again, and then the docking layout is
        // written to the given file. A write failure is only printed.
        libraryTablePanel.setProjectFile(libraryTablePanel.getProjectFile());
        libraryFeaturesPanel.setProjectFile(libraryFeaturesPanel.getProjectFile());
        compoundDatabasePanel.setProjectFile(compoundDatabasePanel.getProjectFile());
        try {
            control.writeXML(projectFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public File getProjectFile() {
        // The layout file stands in as the project file of this panel.
        return layoutFile;
    }

    public void openLibrary() {
        // A library already in the loaded list is shown from memory and no load task runs.
        // Otherwise LibraryLoadTask reads it by id, and statusChanged passes the result to
        // onLibraryLoaded. Expects libraryManager to exist.
        if (libraryManager.getSelectedLibrary() == null) {
            return;
        }
        for (CompoundLibrary library : ClusterFinderCore.getCompoundLibraries()) {
            if (library.equals(libraryManager.getSelectedLibrary())) {
                // The loaded instance found by equals, not the manager's selection, becomes
                // currentLibrary. The manager is disposed on both paths.
                selectLibrary(library);
                libraryManager.dispose();
                return;
            }
        }
        LibraryLoadTask libraryLoadTask = new LibraryLoadTask(libraryManager.getSelectedLibrary().getLibraryId());
        libraryLoadTask.addListener(this);
        MainWindow.getInstance().addTask(libraryLoadTask);
        libraryManager.dispose();
    }

    public void selectLibrary(CompoundLibrary compoundLibrary) {
        // Expects a non-null library, because its type is read below. IROA libraries open with
        // detail editing disabled, and all other types with it enabled.
        clear();
        this.currentLibrary = compoundLibrary;
        featureTablePanel.loadLibrary(currentLibrary);
        this.topBar.setActiveLibrary(currentLibrary);
        featureDetailPanel.setEditingEnabled(!this.currentLibrary.getLibraryType().equals(MsLibraryType.IROA));
    }

    public void refreshLibraryTree() {
        // Only the toolbar's library display is updated; the table and the detail views are left
        // as they are.
        this.topBar.setActiveLibrary(currentLibrary);
    }

    public void showFeatureDetails(LibraryMsFeature feature) {
        // Both views are cleared first, so a null feature leaves them empty. A missing compound
        // identity passes a null SMILES to depictSmiles. currentLibrary must be set, because its
        // polarity is read.
        molStructurePanel.clearStructure();
        featureDetailPanel.clear();
        if (feature != null) {
            String imageCode = null;
            CompoundIdentity identity = feature.getPrimaryIdentity().getCompoundIdentity();
            if (identity != null) {
                imageCode = identity.getSmiles();
            }
            molStructurePanel.depictSmiles(imageCode);
            featureDetailPanel.showFeature(feature,currentLibrary.getPolarity());
        }
    }

    /**
     * Experiment design events do not affect the library views and are ignored.
     */
    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent designEvent) {}

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent subsetEvent) {}

    @Override
    public void onProjectChanged(ClusterFinderProject project, AssayMethod method) {
        this.currentProject = project;
        this.activeAssay = method;
        // The views are cleared on every project change, even when the same library is shown again
        // below.
        clear();
        if (this.currentProject == null || this.activeAssay == null) {
            return;
        }
        // An assay with no libraries leaves no library open.
        if (this.currentProject.getCompoundLibrariesForMethod(this.activeAssay).isEmpty()) {
            this.currentLibrary = null;
            return;
        }
        // Only the first library id that the assay's entry yields is used, and only a library
        // already loaded in ClusterFinderCore is shown. An id that is not loaded leaves
        // currentLibrary null with empty views.
        String libId = this.currentProject.getLibraryMap().get(this.activeAssay).iterator().next();
        this.currentLibrary = ClusterFinderCore.getCompoundLibraries().stream()
                .filter(lib -> lib.getLibraryId().equals(libId)).findFirst().orElse(null);
        if (this.currentLibrary == null) {
            return;
        }
        selectLibrary(this.currentLibrary);
    }

    public CompoundLibrary getCurrentLibrary() {
        return currentLibrary;
    }

    public CompoundLibrary getActiveLibrary() {
        // Same value as getCurrentLibrary, under a second name.
        return getCurrentLibrary();
    }

    /**
     * Takes a library read by a project load: it joins the loaded libraries and is shown.
     */
    public void addLibrary(LibraryLoadTask task) {
        // A null library from the task is ignored. The contains check stops a second equal entry
        // from joining the loaded list.
        if (task.getLibrary() == null) {
            return;
        }
        if (!ClusterFinderCore.getCompoundLibraries().contains(task.getLibrary())) {
            ClusterFinderCore.getCompoundLibraries().add(task.getLibrary());
        }
        onLibraryLoaded(task);
    }

    public LibraryManagerDialog getLibraryManager() {
        // The manager is rebuilt when it is missing or no longer displayable, so callers always
        // get a dialog that can be shown.
        if (libraryManager == null || !libraryManager.isDisplayable()) {
            libraryManager = new LibraryManagerDialog(this);
        }
        return libraryManager;
    }

    public AddBinToLibraryDialog createAdductMatchingPanel() {
        // Returns null when no project or assay is active. The dialog is also kept in
        // adductBinPanel, which addBinToLibrary reads when the add command arrives.
        if (currentProject == null || activeAssay == null) {
            return null;
        }
        adductBinPanel = new AddBinToLibraryDialog(this,activeAssay);
        return adductBinPanel;
    }

    public AddMultipleBinsToLibraryDialog createBinMatchingPanel() {
        // Same rule as createAdductMatchingPanel. The dialog is kept in binPanel for
        // addMultipleBinsToLibrary.
        if (currentProject == null || activeAssay == null) {
            return null;
        }
        binPanel = new AddMultipleBinsToLibraryDialog(this,activeAssay);
        return binPanel;
    }

    private void addBinToLibrary() {
        // Without a project, assay or library the dialog is closed and nothing is added.
        // adductBinPanel must already have been built by createAdductMatchingPanel.
        if (currentProject == null || activeAssay == null || currentLibrary == null) {
            adductBinPanel.dispose();
            return;
        }
        // When the dialog's chosen library differs from the current one, it is selected and
        // becomes currentLibrary, so new features are written to the dialog's selection.
        CompoundLibrary library = adductBinPanel.getSelectedLibrary();
        if (library != null && !currentLibrary.equals(library)) {
            selectLibrary(library);
        }
        IROAFeatureBin vBin = adductBinPanel.getBinToAdd();
        LibraryMsFeature feat = adductBinPanel.getSelectedFeature();
        // With no matching feature chosen in the dialog, the bin always becomes a new library
        // entry.
        if (feat == null) {
            addBinAsNewFeature(vBin);
        } else {
            // A feature RT of exactly 0.0 counts as no RT, so the bin is merged and supplies the
            // RT.
            if (feat.getRt() == 0.0) {
                mergeBinIntoFeature(feat, vBin);
            } else {
                // Example: a feature at 5.20 min and a bin at 5.35 min give an rtError of 0.15.
                // Any difference above zero asks the user: YES makes a new entry, NO merges and
                // keeps 5.20, and cancel closes the dialog.
                double rtError = Math.abs(feat.getRt() - vBin.getRetentionTime());
                if (rtError > 0.0) {
                    int answer = MessageDialogs.askYesNoCancelChoice("The library already contains an entry for " +
                            feat.getPrimaryIdentity().getIdentityName() + " at RT "
                            + ClusterFinderConfiguration.getRtFormat().format(feat.getRt())
                            + ".\nThe RT difference with new entry is "
                            + ClusterFinderConfiguration.getRtFormat().format(rtError) + " min.\n" +
                            "Do you want to create a separate library entry at new RT (\"YES\") \n" +
                            "or to merge data into exiting library entry and keep old RT (\"NO\")?",adductBinPanel
                            );
                    if (answer == JOptionPane.CANCEL_OPTION) {
                        adductBinPanel.dispose();
                        return;
                    } else if (answer == JOptionPane.YES_OPTION) {
                        addBinAsNewFeature(vBin);
                    } else if (answer == JOptionPane.NO_OPTION) {
                        mergeBinIntoFeature(feat, vBin);
                    }
                } else {
                    // Only an exact RT match merges without asking.
                    mergeBinIntoFeature(feat, vBin);
                }
            }
        }
        // After adding or merging, the library panel is shown and the dialog is closed. Cancel
        // returns earlier, without showing the panel.
        ClusterFinderCore.getMainWindow().showPanel(CFPanels.LIBRARY_MANAGEMENT);
        adductBinPanel.dispose();
    }

    private void mergeBinIntoFeature(LibraryMsFeature feature, IROAFeatureBin vBin) {
        // Fills in only what the feature lacks: the RT when it is 0.0, and a spectrum for the
        // bin's primary adduct when the adduct map has no entry for it. That spectrum is built
        // from the compound formula by SpectrumUtils.defaultFormulaPattern.
        boolean changed = false;
        if (feature.getRt() == 0.0) {
            feature.setRetentionTime(vBin.getRetentionTime());
            changed = true;
        }
        ChemicalModification primary = vBin.getPrimaryAdduct();
        if (!feature.getSpectrum().getAdductMap().containsKey(primary)) {
            Collection patterns = SpectrumUtils.defaultFormulaPattern(
                    feature.getPrimaryIdentity().getCompoundIdentity().getFormula(),primary
            );
            feature.getSpectrum().addSpectrumForAdduct(primary,patterns);
            changed = true;
        }
        // Only a change is written through replaceFeature, with failures printed, and only a
        // change reloads the table. Otherwise an info message says there was nothing to add. Both
        // paths pass the feature to the table's addFeature.
        if (changed) {
            try {
                LibraryDao.replaceFeature(feature);
            } catch (Exception e) {
                e.printStackTrace();
            }
            featureTablePanel.loadLibrary(currentLibrary);
            featureTablePanel.addFeature(feature);
        } else {
            MessageDialogs.showInfo(feature.getPrimaryIdentity().getIdentityName() +
                  " already has RT and adduct data for " + vBin.getPrimaryAdduct().getName(),
                    adductBinPanel);
            featureTablePanel.addFeature(feature);
        }

    }
    private void addBinAsNewFeature(IROAFeatureBin vBin) {
            // The bin's representative feature is copied and assigned to currentLibrary's id and
            // name. A failing saveFeature is only printed, and the feature is still added to the
            // library and the table.
            LibraryMsFeature newFeature = new LibraryMsFeature(vBin.getRepresentativeFeature());
            newFeature.setLibraryId(currentLibrary.getLibraryId());
            newFeature.setLibraryName(currentLibrary.getLibraryName());
            try {
                LibraryDao.saveFeature(newFeature);
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentLibrary.addFeature(newFeature);
            featureTablePanel.loadLibrary(currentLibrary);
            featureTablePanel.addFeature(newFeature);
    }

    private void addMultipleBinsToLibrary() {
        // The dialog is only closed when no project, assay or library is active
        if (currentProject != null && activeAssay != null && currentLibrary != null) {
            return;
        }
        binPanel.dispose();
    }
}
