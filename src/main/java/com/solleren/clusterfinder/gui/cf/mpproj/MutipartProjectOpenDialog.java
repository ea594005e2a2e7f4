/*
 * A modal Swing dialog that lets the user choose a project file and one saved version of its
 * analysis results, then opens the project with the checked results, with none, or with only the
 * preferences of that version. If the core already has a project open, the file is fixed and only
 * results are loaded into that project. Versions come from JSON snapshot manifests in a
 * "Snapshots" folder beside the project file when any exist; otherwise they are subfolders of a
 * results directory, and the jacksonFormat flag steers selection, deletion and opening between the
 * two sources. Selecting a list entry fills the results table and the notes, and the buttons reach
 * openProject through actionPerformed. The chooser's start folder is kept in user Preferences,
 * read in the constructor and written on dispose and after each chosen project file.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SortedListModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectRepository;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectObjectMapperFactory;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotManifest;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.utils.DirectoryUtils;
import com.solleren.clusterfinder.utils.PreferenceUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multipart project open dialog.
 */
public class MutipartProjectOpenDialog extends JDialog implements PreferencesHandler, ActionListener, ItemListener, ListSelectionListener {

    private static final Logger logger = LoggerFactory.getLogger(MutipartProjectOpenDialog.class);
    private static final long serialVersionUID = 3433826110316684098L;
    /**
     * Loaded once for all instances; the constructor casts it to ImageIcon to get the window icon
     * image.
     */
    private static final Icon dialogIcon = SwingComponents.loadSizedIcon("openAsMultipart", 32);
    private JButton openWithResultsButton;
    private ResultsTable resultTable;
    private JList resultFolderList;
    /**
     * Taken from the core at construction; when it is non-null the dialog only loads results into
     * this project and the project file cannot be changed.
     */
    private ClusterFinderProject project;
    private JTextField projectFileTextField;
    private JButton btnBrowse;
    /**
     * Set from the open project, the chooser or setProjectFile; the last two canonicalize it when
     * they can. The Snapshots folder and the legacy results folder are both resolved against its
     * parent.
     */
    private File projectFile;
    /**
     * Root of the legacy result versions; each list entry in legacy mode is a subfolder name
     * resolved against this directory.
     */
    private File versionedResultsDirectory;
    private JTextArea notesTextArea;
    private JButton openWithoutResultsButton;
    private ResultsPopupMenu listPopupMenu;
    private Preferences preferences;
    /**
     * User preferences node named after this class, so every instance shares the same stored base
     * directory.
     */
    public static final String preferencesNodeName = MutipartProjectOpenDialog.class.getName();
    public static final String BASE_DIRECTORY_KEY = "BASE_DIRECTORY";
    /**
     * Start folder of the project file chooser, stored under BASE_DIRECTORY_KEY.
     */
    private File baseDirectory;
    private JCheckBox onlyPrefsCheckBox;
    private final LegacySerializer serializer;
    private final ProjectRepository projectFileService;
    
    // Jackson format support
    private boolean jacksonFormat = false;
    /**
     * Kept in the same order as the list entries, so a list index is also an index into this list;
     * null in legacy mode.
     */
    private List<SnapshotManifest> snapshots;
    /**
     * Snapshot whose results are shown in the table; openProjectFromSnapshot loads results only
     * when this is set.
     */
    private SnapshotManifest selectedSnapshot;

    /**
     * Create the dialog.
     */
    public MutipartProjectOpenDialog(LegacySerializer serializer, ProjectRepository projectFileService) {
        this.serializer = serializer;
        this.projectFileService = projectFileService;

        // Application modal, so the main window stays blocked until dispose, which also saves
        // preferences.
        setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
        setTitle("Open project with selected analysis results");
        setIconImage(((ImageIcon) dialogIcon).getImage());
        setSize(new Dimension(800, 640));
        setPreferredSize(new Dimension(800, 640));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Setting up the content panel
        project = ClusterFinderCore.getCurrentProject();

        JPanel contentPanel = new JPanel();
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BorderLayout(0, 0));

        resultFolderList = new JList();
        resultFolderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultFolderList.setCellRenderer(new ResultsListCellRenderer());
        listPopupMenu = new ResultsPopupMenu(this);
        resultFolderList.setComponentPopupMenu(listPopupMenu);

        // Depending on the platform, the popup trigger arrives with either the press or the
        // release, so both events are checked.
        resultFolderList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                handlePopupTrigger(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                handlePopupTrigger(evt);
            }

            public void handlePopupTrigger(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    // The row under the pointer is selected before the popup shows, so menu
                    // actions such as delete apply to that row.
                    resultFolderList.setSelectedIndex(resultFolderList.locationToIndex(evt.getPoint()));
                    listPopupMenu.show(resultFolderList, evt.getX(), evt.getY());
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(resultFolderList);
        scrollPane.setBorder(new CompoundBorder(
                new EmptyBorder(10, 0, 0, 3),
                new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Result versions", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0))));
        // The versions list sits on the left, the results table in the centre, the project file on
        // top and the notes at the bottom.
        contentPanel.add(scrollPane, BorderLayout.WEST);

        resultTable = new ResultsTable();
        JScrollPane scrollPane_1 = new JScrollPane(resultTable);
        scrollPane_1.setBorder(new CompoundBorder(
                new EmptyBorder(10, 3, 0, 0),
                new TitledBorder(
                        UIManager.getBorder("TitledBorder.border"),
                        "Select results to load",
                        TitledBorder.LEADING,
                        TitledBorder.TOP, null,
                        new Color(0, 0, 0))));
        contentPanel.add(scrollPane_1, BorderLayout.CENTER);

        JPanel panel_1 = new JPanel();
        panel_1.setBorder(new CompoundBorder(
                new EmptyBorder(10, 0, 3, 0),
                new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Project file", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0))));
        contentPanel.add(panel_1, BorderLayout.NORTH);
        GridBagLayout gbl_panel_1 = new GridBagLayout();
        gbl_panel_1.columnWidths = new int[]{0, 0, 0};
        gbl_panel_1.rowHeights = new int[]{0, 0};
        // Only the first column has weight, so the path field takes the spare width and the button
        // keeps its preferred size.
        gbl_panel_1.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        gbl_panel_1.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        panel_1.setLayout(gbl_panel_1);

        projectFileTextField = new JTextField();
        // Read-only: the path only changes through the chooser or setProjectFile, which also
        // refresh the result list.
        projectFileTextField.setEditable(false);
        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.insets = new Insets(0, 0, 0, 5);
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.gridx = 0;
        gbc_textField.gridy = 0;
        panel_1.add(projectFileTextField, gbc_textField);
        projectFileTextField.setColumns(10);

        btnBrowse = new JButton("Choose project file");
        // actionPerformed matches this command string and calls chooseProjectFile.
        btnBrowse.setActionCommand(ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName());
        btnBrowse.addActionListener(this);
        GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
        gbc_btnNewButton.gridx = 1;
        gbc_btnNewButton.gridy = 0;
        panel_1.add(btnBrowse, gbc_btnNewButton);

        JPanel panel_2 = new JPanel();
        panel_2.setBorder(new CompoundBorder(
                new EmptyBorder(10, 0, 0, 0),
                new TitledBorder(
                        UIManager.getBorder("TitledBorder.border"),
                        "Notes",
                        TitledBorder.LEADING,
                        TitledBorder.TOP, null,
                        new Color(0, 0, 0))));
        contentPanel.add(panel_2, BorderLayout.SOUTH);
        panel_2.setLayout(new BorderLayout(0, 0));

        notesTextArea = new JTextArea();
        notesTextArea.setRows(3);
        notesTextArea.setWrapStyleWord(true);
        notesTextArea.setLineWrap(true);
        panel_2.add(notesTextArea, BorderLayout.CENTER);
        // Read-only; it shows the notes stored with the selected version.
        notesTextArea.setEditable(false);

        // Setting up buttons
        JPanel buttonPane = new JPanel();
        ((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        JButton btnCancel = new JButton("Cancel");
        buttonPane.add(btnCancel);

        // cancel button, also bound to the escape key
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Shared by the Cancel button and the Escape key; dispose is overridden, so closing this
        // way also saves preferences.
        final ActionListener closer = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        btnCancel.addActionListener(closer);

        // open with selected results button
        openWithResultsButton = new JButton(ClusterFinderCommand.OPEN_PROJECT_WITH_SELECTED_RESULTS_COMMAND.getName());
        // The button label and the action command are the same command name, which is what
        // actionPerformed compares.
        openWithResultsButton.setActionCommand(ClusterFinderCommand.OPEN_PROJECT_WITH_SELECTED_RESULTS_COMMAND.getName());
        openWithResultsButton.addActionListener(this);

        // open without results button
        openWithoutResultsButton = new JButton(ClusterFinderCommand.OPEN_PROJECT_WITHOUT_RESULTS_COMMAND.getName());
        openWithoutResultsButton.setActionCommand(ClusterFinderCommand.OPEN_PROJECT_WITHOUT_RESULTS_COMMAND.getName());
        openWithoutResultsButton.addActionListener(this);
        buttonPane.add(openWithoutResultsButton);

        // Added after the other button, so it is the rightmost one.
        buttonPane.add(openWithResultsButton);

        // This finds the root pane only because buttonPane was already added to the content pane
        // above.
        JRootPane rootPane = SwingUtilities.getRootPane(openWithResultsButton);
        rootPane.registerKeyboardAction(closer, key, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Enter triggers opening with the selected results.
        rootPane.setDefaultButton(openWithResultsButton);

        onlyPrefsCheckBox = new JCheckBox("Only load preferences for selected result set");
        buttonPane.add(onlyPrefsCheckBox);
        // itemStateChanged keeps the results table in step with this box.
        onlyPrefsCheckBox.addItemListener(this);

        // If a project is already open, only its result sets can be chosen
        if (this.project != null) {
            // With a project already open, its file is fixed and browsing is disabled, so only its
            // result versions can be picked.
            projectFile = this.project.getProjectFile();
            projectFileTextField.setText(projectFile.getAbsolutePath());
            btnBrowse.setEnabled(false);

            versionedResultsDirectory = project.getVersionedResultsDirectory();
            refreshResultSets();
        }

        // Runs after the components exist; it sets baseDirectory for later chooser use.
        loadPreferences();
        pack();
    }

    @Override
    public void dispose() {
        // Preferences are written before the window is released; the Cancel, Escape and both open
        // paths all end here.
        savePreferences();
        super.dispose();
    }

    /**
     * Set the result folder list from the passed file, and select the most recent
     * result file.
     *
     * @param file obtain result folders from this file
     */
    private void loadResultFolders(File file) {
        // An unusable directory gives an empty list, and no selection listener is added in that
        // case.
        if (file == null || !file.isDirectory()) {
            resultFolderList.setModel(new DefaultListModel());
            return;
        }

        // Temporarily switch commons-logging to a no-op logger
        String old = System.getProperty("org.apache.commons.logging.Log");
        // The switch lasts for the listing and the model build; the earlier value is put back only
        // when one existed.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");

        // File.list returns null on an I/O error and an empty array for an empty folder; both lead
        // to the empty model below.
        String[] resultFolders = file.list();
        if (resultFolders == null || resultFolders.length == 0) {
            resultFolderList.setModel(new DefaultListModel());
            // Restore logging
            if (old != null) {
                System.setProperty("org.apache.commons.logging.Log", old);
            }
            return;
        }
        SortedListModel sortedListModel = new SortedListModel(resultFolders);
        resultFolderList.setModel(sortedListModel);
        // The listener is added after the model is set; selecting the last index then fires
        // valueChanged, which loads the table and notes for that version.
        resultFolderList.addListSelectionListener(this);
        resultFolderList.setSelectedIndex(resultFolders.length - 1);

        // Restore logging
        if (old != null) {
            System.setProperty("org.apache.commons.logging.Log", old);
        }
    }

    /**
     * Refresh result sets - tries filesystem snapshots first, then falls back to
     * legacy directory.
     */
    private void refreshResultSets() {
        // Mode state is reset first, so a snapshot list or selection from a previously chosen
        // project cannot outlive a switch to legacy mode.
        jacksonFormat = false;
        snapshots = null;
        selectedSnapshot = null;
        
        // Try filesystem snapshots first (if we have a project file)
        if (projectFile != null && projectFile.exists()) {
            Path projectDir = projectFile.getParentFile().toPath();
            // Snapshots are looked for in a "Snapshots" folder beside the project file.
            Path snapshotsDir = projectDir.resolve("Snapshots");
            
            if (Files.isDirectory(snapshotsDir)) {
                try {
                    JsonSnapshotStore snapshotStore = new JsonSnapshotStore(
                            ProjectObjectMapperFactory.create());
                    List<SnapshotManifest> fsSnapshots = snapshotStore.listSnapshots(snapshotsDir);
                    // An existing but empty snapshot folder falls through to the legacy results
                    // directory, as does a read failure below.
                    if (!fsSnapshots.isEmpty()) {
                        jacksonFormat = true;
                        snapshots = fsSnapshots;
                        populateSnapshotList();
                        return;
                    }
                } catch (IOException e) {
                    logger.warn("Failed to read filesystem snapshots, trying fallbacks", e);
                }
            }
        }
        
        // Fall back to legacy directory-based result sets
        loadResultFolders(versionedResultsDirectory);
    }
    
    /**
     * Populates the result folder list with snapshot timestamps.
     */
    private void populateSnapshotList() {
        DefaultListModel model = new DefaultListModel();
        
        if (snapshots != null) {
            // The zone is needed to print a timestamp that carries no zone of its own, such as an
            // Instant, in the machine's local time.
            DateTimeFormatter formatter = DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss")
                    .withZone(ZoneId.systemDefault());
            
            for (SnapshotManifest manifest : snapshots) {
                // Entries are added in manifest order, so showSelectedResultDetails can map a list
                // index straight back to a snapshot.
                model.addElement(formatter.format(manifest.timestamp()));
            }
        }
        
        resultFolderList.setModel(model);
        resultFolderList.addListSelectionListener(this);
        // On an empty model no selection is made, so no valueChanged event follows.
        if (!model.isEmpty()) {
            resultFolderList.setSelectedIndex(model.getSize() - 1);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        // The commands are tested one after another by exact string match on the command names.
        if (evt.getActionCommand().equals(ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName())) {
            chooseProjectFile();
        }

        if (evt.getActionCommand().equals(ClusterFinderCommand.OPEN_PROJECT_WITH_SELECTED_RESULTS_COMMAND.getName())) {
            openProject(true);
        }

        if (evt.getActionCommand().equals(ClusterFinderCommand.OPEN_PROJECT_WITHOUT_RESULTS_COMMAND.getName())) {
            openProject(false);
        }

        if (evt.getActionCommand().equals(ClusterFinderCommand.DELETE_SELESTED_RESULT_SET_COMMAND.getName())) {
            deleteSelectedResultSet();
        }
    }

    /**
     * Deletes the selected result set.
     */
    private void deleteSelectedResultSet() {
        // Jackson format results are managed within the snapshot
        if (jacksonFormat) {
            // Snapshot entries are never deleted here; the call does nothing in snapshot mode.
            return;
        }
        if (resultFolderList.getSelectedValue() == null) {
            return;
        }

        // In legacy mode the list value is a folder name relative to versionedResultsDirectory.
        String selectedDirectoryName = (String) resultFolderList.getSelectedValue();
        int selectedFolderIndex = resultFolderList.getSelectedIndex();

        if (selectedDirectoryName != null) {
            String selectedResultFileName = selectedDirectoryName;

            File directory = Paths.get(versionedResultsDirectory.getAbsolutePath(), selectedResultFileName).toFile();
            String dirName = directory.getName();
            // Nothing is deleted unless the user confirms with OK.
            int choice = MessageDialogs.confirm("Do you really want to delete analysis results inside \"" + dirName + "\"?", this);

            if (choice == JOptionPane.OK_OPTION) {
                // Delete the selected result folder
                try {
                    // Commons IO deletes the folder recursively; if it throws, part of it may
                    // already be gone, but the entry stays in the list.
                    FileUtils.deleteDirectory(directory);
                    // Now remove it from the list
                    DefaultListModel lm = (DefaultListModel) resultFolderList.getModel();
                    // This cast relies on the current list model being a DefaultListModel. The
                    // entry is removed by its remembered index, and the last remaining entry is
                    // then selected (index -1 once the list is empty).
                    lm.remove(selectedFolderIndex);
                    resultFolderList.setSelectedIndex(lm.getSize() - 1);
                } catch (IOException ex) {
                    logger.error("Failed to delete result set directory '{}'", directory.getAbsolutePath(), ex);
                    MessageDialogs.showMessage(
                            "Could not delete result set \"" + dirName + "\": " + ex.getMessage(),
                            this);
                }
            }
        }
    }

    private void chooseProjectFile() {
        // Make a file chooser
        JFileChooser fileChooser = new DirectoryChooser();
        // Starts in the remembered base directory.
        fileChooser.setCurrentDirectory(baseDirectory);
        fileChooser.setDialogTitle("Select project file");
        fileChooser.setMultiSelectionEnabled(false);
        // Directories are accepted so a user can pick a project folder and let the code find the
        // project file inside.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        // Show the file chooser
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // If the directory was chossen, scan it its project metadata file
            if (selectedFile.isDirectory()) {
                // Scans the picked folder for files with the multipart project extension; none
                // found means the pick is rejected with a message.
                List<String> filesList = DirectoryUtils.listFilesWithExtension(
                        Paths.get(selectedFile.getAbsolutePath()), ClusterFinderConfiguration.getMultipartProjectFileExtension()
                );
                if (filesList == null || filesList.isEmpty()) {
                    MessageDialogs.showMessage(
                            selectedFile.getName() + " is not a valid project",
                            fileChooser);
                    return;
                }
                // Open the first one, if there are many, what are we doing?!
                projectFile = new File(filesList.get(0));
            } else {
                projectFile = selectedFile;
            }

            if (projectFile != null) {
                try {
                    // If canonicalization fails, the uncanonicalized file already stored in
                    // projectFile is kept.
                    projectFile = projectFile.getCanonicalFile();
                } catch (IOException ex) {
                    logger.warn("Could not canonicalize path, using as-is: {}", projectFile, ex);
                }
                // The base becomes the grandparent of the project file: for /data/projects/A/A.cfp
                // it is /data/projects, the folder that holds the project folders. A file directly
                // below the root gives null, which savePreferences skips.
                baseDirectory = projectFile.getParentFile().getParentFile();
                // Saved at once, so the folder is remembered even if the dialog is then cancelled.
                savePreferences();
                projectFileTextField.setText(projectFile.getAbsolutePath());
                // The results folder lies next to the project file
                versionedResultsDirectory = Paths.get(projectFile.getParent(), "ResultObjects").toFile();
                refreshResultSets();
            }
        }
    }

    /**
     * Sets the project file and refreshes the result sets available for it.
     *
     * @param projFile the project file; ignored when null
     */
    public void setProjectFile(File projFile) {
        // Unlike chooseProjectFile, this leaves baseDirectory unchanged and does not touch the
        // browse button; a null argument changes nothing.
        if (projFile != null) {
            try {
                this.projectFile = projFile.getCanonicalFile();
            } catch (IOException ex) {
                logger.warn("Could not canonicalize path, using as-is: {}", projFile, ex);
                // Falls back to the given file unchanged.
                this.projectFile = projFile;
            }
            projectFileTextField.setText(this.projectFile.getAbsolutePath());
            // The results folder lies next to the project file
            versionedResultsDirectory = Paths.get(this.projectFile.getParent(), "ResultObjects").toFile();
            refreshResultSets();
        }
    }

    /**
     * Opens the project, or only its results when a project is already open.
     *
     * @param withResults tells whether the results should be opened with the
     *                    project.
     */
    private void openProject(boolean withResults) {
        // Snapshot mode ignores the only-preferences box and the open project; the file and the
        // checked snapshot results go to the repository, and the dialog then closes.
        if (jacksonFormat) {
            openProjectFromSnapshot(withResults);
            dispose();
            return;
        }
        
        Collection<File> resultPropertyFiles = resultTable.getSelectedResultFiles();
        if (!withResults) {
            // Opening without results passes an empty collection, whatever is checked in the
            // table.
            resultPropertyFiles = new ArrayList<>();
        }
        MainWindow mainWindow = ClusterFinderCore.getMainWindow();
        if (project == null) {
            // With no open project, the repository opens the file together with the chosen result
            // files, the only-preferences flag and the preferences file of the selected version.
            projectFileService.openProject(projectFile, resultPropertyFiles, onlyPrefsCheckBox.isSelected(), resultTable.getPreferencesFile(), mainWindow);
        } else {
            // we already have a project in the current window so no
            // need to update the project globally. Just open results
            if (resultPropertyFiles.isEmpty()) {
                // An open project with no results chosen has its current results cleared instead
                // of kept.
                clearAnalysisResults();
            } else {
                projectFileService.openResults(project, resultPropertyFiles, mainWindow);
            }
        }
        // Closing here also saves preferences through the overridden dispose.
        this.dispose();
    }
    
    /**
     * Opens a project from a Jackson format snapshot.
     *
     * @param withResults whether to include analysis results
     */
    private void openProjectFromSnapshot(boolean withResults) {
        List<SnapshotResultRef> selectedRefs = null;
        // Without results, or with no snapshot selected, an empty list is passed, so the project
        // opens bare.
        if (withResults && selectedSnapshot != null) {
            // Get selected results from the result table model
            selectedRefs = getSelectedSnapshotResults();
        }
        if (selectedRefs == null) {
            selectedRefs = Collections.emptyList();
        }
        projectFileService.openSnapshotProject(projectFile, selectedRefs, ClusterFinderCore.getMainWindow());
    }
    
    /**
     * Gets the list of selected SnapshotResultRefs from the result table.
     *
     * @return list of selected result references
     */
    private List<SnapshotResultRef> getSelectedSnapshotResults() {
        if (selectedSnapshot == null) {
            return Collections.emptyList();
        }
        List<SnapshotResultRef> allRefs = selectedSnapshot.results();
        // Get the selected results from the table
        List<SnapshotResultRef> selected = new ArrayList<>();
        // Rows are read in view order and their "Save" checkbox column decides inclusion.
        int saveIndex = resultTable.getColumnIndex("Save");
        for (int i = 0; i < resultTable.getRowCount(); i++) {
            boolean isSelected = (Boolean) resultTable.getValueAt(i, saveIndex);
            if (isSelected) {
                // View rows are mapped to model rows because the table may be sorted; this relies
                // on model rows following the order of selectedSnapshot.results(), as loaded by
                // showSelectedResultDetails. For example, if view row 0 is model row 2,
                // allRefs.get(2) is taken.
                int modelRow = resultTable.convertRowIndexToModel(i);
                // Rows beyond the manifest's result list are dropped.
                if (modelRow >= 0 && modelRow < allRefs.size()) {
                    selected.add(allRefs.get(modelRow));
                }
            }
        }
        return selected;
    }

    private void clearAnalysisResults() {
        // Only called with a project already open; the three analysis panels are reset before the
        // project's stored results are emptied.
        ClusterFinderCore.getMainWindow().getPanel(CFPanels.UNTARGETED_ANALYSIS).reset();
        ClusterFinderCore.getMainWindow().getPanel(CFPanels.TARGETED_ANALYSIS).reset();
        ClusterFinderCore.getMainWindow().getPanel(CFPanels.PEAK_CORRELATION_ANALYSIS).reset();

        // Each assay gets empty targeted and untargeted result sets and empty correlation results
        // for both IROA search types.
        for (AssayMethod method : project.getAssays()) {
            project.getUntargetedResultsMap().put(method, new HashSet<>());
            project.getTargetedResultsMap().put(method, new HashSet<>());
            project.setCorrelationAnalysisResults(method, SearchType.UNTARGETED_IROA, new ArrayList<>());
            project.setCorrelationAnalysisResults(method, SearchType.TARGETED_IROA, new ArrayList<>());
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
        // Intermediate events while the selection is still changing are skipped, so details load
        // once per final selection.
        if (lse.getValueIsAdjusting()) {
            return;
        }
        showSelectedResultDetails();
    }

    /**
     * Shows the details for the selected result set.
     */
    private void showSelectedResultDetails() {
        if (jacksonFormat) {
            int selectedIndex = resultFolderList.getSelectedIndex();
            // Out-of-range indexes, including -1 for no selection, leave the previously shown
            // snapshot and notes in place.
            if (selectedIndex >= 0 && snapshots != null && selectedIndex < snapshots.size()) {
                selectedSnapshot = snapshots.get(selectedIndex);
                resultTable.loadSnapshotResults(selectedSnapshot.results());
                // A manifest without notes clears the notes area.
                notesTextArea.setText(selectedSnapshot.notes() != null ? selectedSnapshot.notes() : "");
            }
            return;
        }
        String selectedDirectoryName = (String) resultFolderList.getSelectedValue();
        if (selectedDirectoryName != null) {
            // The selected folder is resolved inside the versioned results directory and handed to
            // the table to list its result files.
            File searchableResultFile = Paths.get(versionedResultsDirectory.getAbsolutePath(), selectedDirectoryName).toFile();

            resultTable.loadResultFiles(searchableResultFile);

            // Load the notes of the selected result set, if there are any
            notesTextArea.setText("");
            Path notesFile = Paths.get(versionedResultsDirectory.getAbsolutePath(), selectedDirectoryName, "notes.txt");
            if (notesFile.toFile().exists()) {
                try (BufferedReader reader = Files.newBufferedReader(notesFile)) {
                    StringBuilder notesBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is re-terminated with a newline, so the text ends with one.
                        notesBuilder.append(line).append("\n");
                    }
                    notesTextArea.setText(notesBuilder.toString());
                } catch (IOException ex) {
                    // The text is set only after a full read, so a failed read leaves the notes
                    // area empty.
                    logger.warn("Could not read notes file '{}'", notesFile, ex);
                }
            }
        }
    }

    @Override
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
        // The stored base directory is resolved with the configured default project directory as
        // the fallback.
        this.baseDirectory = PreferenceUtils.resolvePreferredFile(this.preferences, BASE_DIRECTORY_KEY,
                ClusterFinderConfiguration.getDefaultProjectDirectory());
    }

    @Override
    public void loadPreferences() {
        // Always reads from the class-named user node, whatever node was set before.
        preferences = Preferences.userRoot().node(preferencesNodeName);
        this.setPreferences(preferences);
    }

    @Override
    public void savePreferences() {
        preferences = Preferences.userRoot().node(preferencesNodeName);
        // A null base directory is not written, so the previously stored value stays.
        if (baseDirectory != null) {
            preferences.put(BASE_DIRECTORY_KEY, baseDirectory.getAbsolutePath());
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // Checking the box with no version selected shows a message and unchecks it; that
            // uncheck fires DESELECTED, which re-enables the table.
            if (resultFolderList.getSelectedValue() == null) {
                MessageDialogs.showMessage("No result set selected.", this);
                onlyPrefsCheckBox.setSelected(false);
            } else {
                // With a version selected, all table checkmarks are cleared and the table is
                // locked, so only that version's preferences load.
                resultTable.unselectAllResults();
                resultTable.setEnabled(false);
            }
        }
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            // Unchecking unlocks the table but does not restore the checkmarks that were cleared.
            resultTable.setEnabled(true);
        }
    }
}
