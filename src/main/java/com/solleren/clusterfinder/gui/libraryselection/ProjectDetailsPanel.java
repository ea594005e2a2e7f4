/*
 * Shows the loaded project's name, description, type, timestamps and file path in a dockable
 * panel, along with a table of its assay methods and buttons to add, edit or remove them. Every
 * button reports to actionPerformed, which dispatches by comparing the action command string with
 * ClusterFinderCommand names. The name and description Edit buttons swap their own command to the
 * matching save command, so one button toggles between editing and saving. setProject stores the
 * project and active assay that all handlers act on, and actionPerformed ignores every command
 * while no project is set. The dialogs opened here get this panel as their listener and are kept
 * in fields, so the commit commands that no button here sets are handled by reading back from the
 * dialog opened last, after which changes go to the main window through updateProject and
 * refreshViews.
 */
package com.solleren.clusterfinder.gui.libraryselection;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.assaymethod.AcquisitionMethodDialog;
import com.solleren.clusterfinder.gui.assaymethod.AssayMethodDialog;
import com.solleren.clusterfinder.gui.compounds.MlsProjectSetupPanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectListener;
import com.solleren.clusterfinder.gui.rawfiles.MethodTable;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.utils.ProjectFileUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ProjectListener so setProject and clear can be driven from outside, and
 * ActionListener so a single handler serves its own buttons and the dialogs it opens.
 */
public class ProjectDetailsPanel extends DefaultSingleCDockable implements ProjectListener, ActionListener {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectDetailsPanel.class);

    /**
     * Serves both as the dock title icon passed to the constructor and as the panel's general edit
     * icon; each icon is loaded once at class load at 16 pixels.
     */
    private static final Icon editIcon = SwingComponents.loadSizedIcon("edit", 16);
    private static final Icon addAssayIcon = SwingComponents.loadSizedIcon("addAcqMethod", 16);
    private static final Icon deleteAssayIcon = SwingComponents.loadSizedIcon("deleteAcqMethod", 16);
    private static final Icon editAssayIcon = SwingComponents.loadSizedIcon("editAcqMethod", 16);

    private static final Icon addLibraryIcon = SwingComponents.loadSizedIcon("addLibrary", 16);
    private static final Icon deleteLibraryIcon = SwingComponents.loadSizedIcon("deleteLibrary", 16);
    private static final Icon editLibraryIcon = SwingComponents.loadSizedIcon("editLibrary", 16);

    private static final Icon addMlsLibraryIcon = SwingComponents.loadSizedIcon("addMlsLibrary", 16);
    private static final Icon deleteMlsLibraryIcon = SwingComponents.loadSizedIcon("deleteMlsLibrary", 16);
    private static final Icon editMlsLibraryIcon = SwingComponents.loadSizedIcon("editMlsLibrary", 16);

    private JLabel lastModifiedLabel;
    private JLabel createdOnLabel;
    private JButton editDescriptionButton;
    private JTextField nameTextField;
    private JTextField projectFileTextField;
    private JTextArea descriptionTextArea;

    /**
     * Null while no project is loaded; actionPerformed returns before any handler runs in that
     * case.
     */
    private ClusterFinderProject currentProject;
    /**
     * Passed back to updateProject after changes; it is replaced when assays are added or removed
     * so it keeps pointing at an assay of the project.
     */
    private AssayMethod activeAssay;

    private MethodTable assayTable;
    private JButton removeAssayButton;
    /**
     * Set by showAssayMethodSelector and read by addSelectedAssayMethods, so the add step depends
     * on the selector having been opened first.
     */
    private AcquisitionMethodDialog assayMethodSelector;
    private JLabel projectTypeLabel;
    private JLabel projectTypeValueLabel;
    private JButton addAssayButton;
    private JButton changeProjectTypeButton;
    /**
     * Created by showProjectTypeDialog; saveProjectType reads the chosen type from it and disposes
     * it.
     */
    private ProjectTypeDialog projectTypeDialog;
    private JButton editAssayButton;
    private JButton editNameButton;
    /**
     * Created anew by each showAssayEditDialog call; saveAssayMethod reads the edited values from
     * whichever instance was opened last.
     */
    private AssayMethodDialog assayMethodEditDialog;


    /**
     * Registers under the title "Project details" with minimise, maximise and stack permissions.
     */
    public ProjectDetailsPanel() {
        super("Project details", editIcon, "Project details", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        // Not closeable, so the panel stays in the dock layout while projects change.
        setCloseable(false);
        buildLayout();
    }

    /**
     * Lays out a five-column, ten-row grid: labels and values in rows 0 to 8, the assay table with
     * its buttons in row 9.
     */
    private void buildLayout() {
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        contentPanel.setMinimumSize(new Dimension(50, 50));
        GridBagLayout gbl_contentPanel = new GridBagLayout();
        // Ten row entries match gridy 0 to 9; only the last row has weight 1.0, so extra height
        // goes to the assay panel.
        gbl_contentPanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Only column 1 has weight, so widening the panel stretches the value fields while label
        // and button columns keep their preferred width.
        gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0};
        gbl_contentPanel.columnWidths = new int[]{0, 0, 0, 0, 0};
        gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
        contentPanel.setLayout(gbl_contentPanel);

        JLabel nameLabel = new JLabel("Name: ");
        SwingComponents.applyFontAndColor(nameLabel, null, Font.BOLD);
        GridBagConstraints gbc_nameLabel = new GridBagConstraints();
        gbc_nameLabel.anchor = GridBagConstraints.WEST;
        gbc_nameLabel.insets = new Insets(0, 0, 5, 5);
        gbc_nameLabel.gridx = 0;
        gbc_nameLabel.gridy = 0;
        contentPanel.add(nameLabel, gbc_nameLabel);

        // Read-only until the Edit button switches it into editing through
        // startEditingProjectName.
        nameTextField = new JTextField();
        nameTextField.setEditable(false);
        nameTextField.setColumns(10);
        GridBagConstraints gbc_nameTextField = new GridBagConstraints();
        // Starting at column 0 with width 4 covers columns 0 to 3, leaving column 4 free for the
        // Edit button on the same row.
        gbc_nameTextField.gridwidth = 4;
        gbc_nameTextField.insets = new Insets(0, 0, 5, 5);
        gbc_nameTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_nameTextField.gridx = 0;
        gbc_nameTextField.gridy = 1;
        contentPanel.add(nameTextField, gbc_nameTextField);

        // Starts with the edit command; startEditingProjectName and saveProjectName swap it
        // between the edit and save commands.
        editNameButton = new JButton("Edit");
        editNameButton.addActionListener(this);
        editNameButton.setActionCommand(ClusterFinderCommand.EDIT_PROJECT_NAME_COMMAND.getName());
        GridBagConstraints gbc_editNameButton = new GridBagConstraints();
        gbc_editNameButton.fill = GridBagConstraints.HORIZONTAL;
        gbc_editNameButton.insets = new Insets(0, 0, 5, 0);
        gbc_editNameButton.gridx = 4;
        gbc_editNameButton.gridy = 1;
        contentPanel.add(editNameButton, gbc_editNameButton);

        JLabel descriptionLabel = new JLabel("Description: ");
        SwingComponents.applyFontAndColor(descriptionLabel, null, Font.BOLD);
        GridBagConstraints gbc_descriptionLabel = new GridBagConstraints();
        gbc_descriptionLabel.anchor = GridBagConstraints.NORTHWEST;
        gbc_descriptionLabel.insets = new Insets(0, 0, 5, 5);
        gbc_descriptionLabel.gridx = 0;
        gbc_descriptionLabel.gridy = 2;
        contentPanel.add(descriptionLabel, gbc_descriptionLabel);

        descriptionTextArea = new JTextArea();
        descriptionTextArea.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        descriptionTextArea.setRows(3);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setEditable(false);
        GridBagConstraints gbc_descriptionTextArea = new GridBagConstraints();
        // Spans all five columns on row 3, so its Edit button sits below it on row 4 instead of
        // beside it.
        gbc_descriptionTextArea.gridwidth = 5;
        gbc_descriptionTextArea.insets = new Insets(0, 0, 5, 0);
        gbc_descriptionTextArea.fill = GridBagConstraints.BOTH;
        gbc_descriptionTextArea.gridx = 0;
        gbc_descriptionTextArea.gridy = 3;
        contentPanel.add(descriptionTextArea, gbc_descriptionTextArea);

        editDescriptionButton = new JButton("Edit");
        editDescriptionButton.setActionCommand(ClusterFinderCommand.EDIT_PROJECT_DESCRIPTION_COMMAND.getName());
        editDescriptionButton.addActionListener(this);
        // Under GridBagLayout the preferred size is what counts, and the HORIZONTAL fill can still
        // widen the button to the width of column 4.
        editDescriptionButton.setSize(new Dimension(50, 25));
        editDescriptionButton.setPreferredSize(new Dimension(50, 25));
        GridBagConstraints gbc_editDescriptionButton = new GridBagConstraints();
        gbc_editDescriptionButton.fill = GridBagConstraints.HORIZONTAL;
        gbc_editDescriptionButton.anchor = GridBagConstraints.NORTH;
        gbc_editDescriptionButton.insets = new Insets(0, 0, 5, 0);
        gbc_editDescriptionButton.gridx = 4;
        gbc_editDescriptionButton.gridy = 4;
        contentPanel.add(editDescriptionButton, gbc_editDescriptionButton);

        projectTypeLabel = new JLabel("Project type: ");
        SwingComponents.applyFontAndColor(projectTypeLabel, null, Font.BOLD);
        GridBagConstraints gbc_projectTypeLabel = new GridBagConstraints();
        gbc_projectTypeLabel.anchor = GridBagConstraints.EAST;
        gbc_projectTypeLabel.insets = new Insets(0, 0, 5, 5);
        gbc_projectTypeLabel.gridx = 0;
        gbc_projectTypeLabel.gridy = 5;
        contentPanel.add(projectTypeLabel, gbc_projectTypeLabel);

        // Left blank here; setProject fills it with the project type's name.
        projectTypeValueLabel = new JLabel("");
        GridBagConstraints gbc_projectTypeValueLabel = new GridBagConstraints();
        gbc_projectTypeValueLabel.anchor = GridBagConstraints.WEST;
        gbc_projectTypeValueLabel.gridwidth = 3;
        gbc_projectTypeValueLabel.insets = new Insets(0, 0, 5, 5);
        gbc_projectTypeValueLabel.gridx = 1;
        gbc_projectTypeValueLabel.gridy = 5;
        contentPanel.add(projectTypeValueLabel, gbc_projectTypeValueLabel);

        changeProjectTypeButton = new JButton("Change");
        changeProjectTypeButton.setActionCommand(ClusterFinderCommand.EDIT_PROJECT_TYPE_COMMAND.getName());
        changeProjectTypeButton.addActionListener(this);
        GridBagConstraints gbc_changeProjectTypeButton = new GridBagConstraints();
        gbc_changeProjectTypeButton.fill = GridBagConstraints.HORIZONTAL;
        gbc_changeProjectTypeButton.insets = new Insets(0, 0, 5, 0);
        gbc_changeProjectTypeButton.gridx = 4;
        gbc_changeProjectTypeButton.gridy = 5;
        contentPanel.add(changeProjectTypeButton, gbc_changeProjectTypeButton);

        JLabel createdOnTitle = new JLabel("Created on: ");
        SwingComponents.applyFontAndColor(createdOnTitle, null, Font.BOLD);
        GridBagConstraints gbc_createdOnTitle = new GridBagConstraints();
        gbc_createdOnTitle.anchor = GridBagConstraints.EAST;
        gbc_createdOnTitle.insets = new Insets(0, 0, 5, 5);
        gbc_createdOnTitle.gridx = 0;
        gbc_createdOnTitle.gridy = 6;
        contentPanel.add(createdOnTitle, gbc_createdOnTitle);

        createdOnLabel = new JLabel("");
        GridBagConstraints gbc_createdOnLabel = new GridBagConstraints();
        gbc_createdOnLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_createdOnLabel.gridwidth = 4;
        gbc_createdOnLabel.insets = new Insets(0, 0, 5, 0);
        gbc_createdOnLabel.gridx = 1;
        gbc_createdOnLabel.gridy = 6;
        contentPanel.add(createdOnLabel, gbc_createdOnLabel);

        JLabel lastModifiedTitle = new JLabel("Last modified: ");
        SwingComponents.applyFontAndColor(lastModifiedTitle, null, Font.BOLD);
        GridBagConstraints gbc_lastModifiedTitle = new GridBagConstraints();
        gbc_lastModifiedTitle.anchor = GridBagConstraints.EAST;
        gbc_lastModifiedTitle.insets = new Insets(0, 0, 5, 5);
        gbc_lastModifiedTitle.gridx = 0;
        gbc_lastModifiedTitle.gridy = 7;
        contentPanel.add(lastModifiedTitle, gbc_lastModifiedTitle);

        lastModifiedLabel = new JLabel("");
        GridBagConstraints gbc_lastModifiedLabel = new GridBagConstraints();
        gbc_lastModifiedLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_lastModifiedLabel.gridwidth = 4;
        gbc_lastModifiedLabel.insets = new Insets(0, 0, 5, 0);
        gbc_lastModifiedLabel.gridx = 1;
        gbc_lastModifiedLabel.gridy = 7;
        contentPanel.add(lastModifiedLabel, gbc_lastModifiedLabel);

        JLabel projectFileTitle = new JLabel("Project file: ");
        SwingComponents.applyFontAndColor(projectFileTitle, null, Font.BOLD);
        GridBagConstraints gbc_projectFileTitle = new GridBagConstraints();
        gbc_projectFileTitle.anchor = GridBagConstraints.EAST;
        gbc_projectFileTitle.insets = new Insets(0, 0, 5, 5);
        gbc_projectFileTitle.gridx = 0;
        gbc_projectFileTitle.gridy = 8;
        contentPanel.add(projectFileTitle, gbc_projectFileTitle);

        // Read-only; showProjectFile fills it with the resolved file path.
        projectFileTextField = new JTextField();
        projectFileTextField.setEditable(false);
        projectFileTextField.setColumns(10);
        GridBagConstraints gbc_projectFileTextField = new GridBagConstraints();
        gbc_projectFileTextField.gridwidth = 4;
        gbc_projectFileTextField.insets = new Insets(0, 0, 5, 0);
        gbc_projectFileTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_projectFileTextField.gridx = 1;
        gbc_projectFileTextField.gridy = 8;
        contentPanel.add(projectFileTextField, gbc_projectFileTextField);

        JPanel assayPanel = new JPanel(new BorderLayout(0, 0));
        assayTable = new MethodTable();
        // A double click on a row opens the same editor as the "Edit selected assay" button.
        assayTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly 2 opens the editor; a third rapid click reports 3
                // and does not open a second dialog.
                if (e.getClickCount() == 2) {
                    showAssayEditDialog();
                }
            }
        });
        assayPanel.add(new JScrollPane(assayTable), BorderLayout.CENTER);

        JPanel assayButtonPanel = new JPanel();
        ((FlowLayout) assayButtonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        addAssayButton = new JButton("Add assay");
        assayButtonPanel.add(addAssayButton);
        addAssayButton.setActionCommand(ClusterFinderCommand.SHOW_DATABASE_METHOD_SELECTOR_COMMAND.getName());
        addAssayButton.addActionListener(this);
        addAssayButton.setIcon(addAssayIcon);

        editAssayButton = new JButton("Edit selected assay");
        editAssayButton.setActionCommand(ClusterFinderCommand.EDIT_ASSAY_METHOD_DIALOG_COMMAND.getName());
        editAssayButton.addActionListener(this);
        editAssayButton.setIcon(editAssayIcon);
        assayButtonPanel.add(editAssayButton);

        removeAssayButton = new JButton("Remove assay");
        assayButtonPanel.add(removeAssayButton);
        removeAssayButton.setActionCommand(ClusterFinderCommand.REMOVE_ASSAY_METHOD.getName());
        removeAssayButton.addActionListener(this);
        removeAssayButton.setIcon(deleteAssayIcon);

        assayPanel.add(assayButtonPanel, BorderLayout.SOUTH);

        GridBagConstraints gbc_assayPanel = new GridBagConstraints();
        gbc_assayPanel.gridwidth = 5;
        gbc_assayPanel.fill = GridBagConstraints.BOTH;
        gbc_assayPanel.gridx = 0;
        // Row 9 carries the only nonzero row weight, so the table grows with the panel in both
        // directions.
        gbc_assayPanel.gridy = 9;
        contentPanel.add(assayPanel, gbc_assayPanel);

        // The finished grid becomes the dockable's whole content.
        add(contentPanel);
    }

    /**
     * Dispatches by equality between the event's command and each ClusterFinderCommand name; a
     * command matching none of them does nothing.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Guards every handler below, including the save commands sent back by open dialogs.
        if (currentProject == null) {
            return;
        }
        final String actionCommand = event.getActionCommand();

        // The name button's command alternates between this edit command and the save command
        // below, so one button drives both steps.
        if (actionCommand.equals(ClusterFinderCommand.EDIT_PROJECT_NAME_COMMAND.getName())) {
            startEditingProjectName();
        }
        if (actionCommand.equals(ClusterFinderCommand.SAVE_NEW_PROJECT_NAME_COMMAND.getName())) {
            saveProjectName();
        }
        if (actionCommand.equals(ClusterFinderCommand.EDIT_PROJECT_DESCRIPTION_COMMAND.getName())) {
            startEditingDescription();
        }
        if (actionCommand.equals(ClusterFinderCommand.SAVE_NEW_PROJECT_DESCRIPTION_COMMAND.getName())) {
            saveDescription();
        }
        if (actionCommand.equals(ClusterFinderCommand.SHOW_DATABASE_METHOD_SELECTOR_COMMAND.getName())) {
            showAssayMethodSelector();
        }
        // This command and the other commit commands below are not set on any button here; they
        // arrive from the dialogs that were given this panel as listener.
        if (actionCommand.equals(ClusterFinderCommand.ADD_SELECTED_DATABASE_METHOD_COMMAND.getName())) {
            addSelectedAssayMethods();
        }
        if (actionCommand.equals(ClusterFinderCommand.REMOVE_ASSAY_METHOD.getName())) {
            removeAssay();
        }

        if (actionCommand.equals(ClusterFinderCommand.SHOW_MZRT_LIBRARY_SELECTOR.getName())) {
            showMzrtLibrarySelector();
        }
        if (actionCommand.equals(ClusterFinderCommand.ADD_MZRT_LIBRARIES.getName())) {
            addMzrtLibraries();
        }
        if (actionCommand.equals(ClusterFinderCommand.REMOVE_MZRT_LIBRARIES.getName())) {
            removeMzrtLibraries();
        }

        if (actionCommand.equals(ClusterFinderCommand.SHOW_MLS_LIBRARY_SELECTOR.getName())) {
            // The MLS selector also needs an active assay; without one the command is ignored.
            if (currentProject == null || activeAssay == null) {
                return;
            }
            // The panel is shown before its selector is opened, and the cast requires the
            // MLS_PROJECT_SETUP panel to be an MlsProjectSetupPanel.
            ClusterFinderCore.getMainWindow().showPanel(CFPanels.MLS_PROJECT_SETUP);
            ((MlsProjectSetupPanel) ClusterFinderCore.getMainWindow().getPanel(CFPanels.MLS_PROJECT_SETUP)).showLibrarySelector();
        }

        if (actionCommand.equals(ClusterFinderCommand.REMOVE_MLS_LIBRARIES.getName())) {
        }

        if (actionCommand.equals(ClusterFinderCommand.EDIT_PROJECT_TYPE_COMMAND.getName())) {
            showProjectTypeDialog();
        }
        if (actionCommand.equals(ClusterFinderCommand.SAVE_PROJECT_TYPE_COMMAND.getName())) {
            saveProjectType();
        }
        if (actionCommand.equals(ClusterFinderCommand.EDIT_ASSAY_METHOD_DIALOG_COMMAND.getName())) {
            showAssayEditDialog();
        }
        if (actionCommand.equals(ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND.getName())) {
            saveAssayMethod();
        }
    }

    /**
     * With nothing selected in the table, no dialog opens.
     */
    private void showAssayEditDialog() {
        final AssayMethod method = assayTable.getSelectedMethod();
        if (method == null) {
            return;
        }
        // A fresh dialog per open replaces the field, so a later save reads from this instance.
        assayMethodEditDialog = new AssayMethodDialog(this);
        assayMethodEditDialog.open(method, false);
        assayMethodEditDialog.lockPolarity();
        assayMethodEditDialog.setLocationRelativeTo(getContentPane());
        assayMethodEditDialog.setVisible(true);
    }

    /**
     * Handles the editor's commit: it validates the name, writes the method to the database,
     * aligns the project's library links with the dialog, drops ids of libraries gone from the
     * database, notifies the views and queues loads for libraries not yet in memory.
     */
    private void saveAssayMethod() {
        final AssayMethod method = assayMethodEditDialog.getActiveMethod();
        final String methodName = assayMethodEditDialog.getMethodName();
        // An empty name keeps the dialog open with a warning and changes nothing.
        if (methodName.isEmpty()) {
            MessageDialogs.showWarning("Method name can not be empty!", getContentPane());
            return;
        }
        AssayMethod existingMethod = null;
        // A failed lookup is only printed; existingMethod stays null, so the duplicate check
        // passes and the save goes on.
        try {
            existingMethod = AssayMethodDao.findAssayMethodByName(methodName);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // A name found under a different id is refused: renaming method 7 to a name held by method
        // 3 warns and returns, while finding method 7 itself means the name is unchanged and is
        // allowed.
        if (existingMethod != null && !existingMethod.getMethodId().equals(method.getMethodId())) {
            MessageDialogs.showWarning("Method " + methodName + " already exists in the database!", getContentPane());
            return;
        }
        // The setters change the method object before the database update, so it holds the new
        // values in memory even when the update below throws.
        method.setMethodName(methodName);
        method.setMethodDescription(assayMethodEditDialog.getMethodDescription());
        method.setPolarity(assayMethodEditDialog.getPolarity());
        method.setMsDepth(assayMethodEditDialog.getMsDepth());
        try {
            AssayMethodDao.updateAssayMethod(method);
            // Reloading the table from the project shows the updated values; the dialog is
            // disposed only on success, and on failure it stays open and the links below are left
            // alone.
            assayTable.setProject(currentProject);
            assayMethodEditDialog.dispose();
        } catch (Exception e1) {
            LOG.error("Failed to update assay method", e1);
            MessageDialogs.showError("Failed to update assay method: " + e1.getMessage());
            return;
        }
        // The library links are reconciled only after the database update above succeeded; the
        // project's links then follow the dialog.
        final Collection linkedLibraries = assayMethodEditDialog.getLinkedLibraries();
        // Two passes align the links with the dialog: with project links {A, B} and dialog links
        // {B, C}, A is removed, C is added and B is untouched.
        final Collection compoundLibrariesForMethod = currentProject.getCompoundLibrariesForMethod(method);
        for (final Object libraryObject : compoundLibrariesForMethod) {
            final CompoundLibrary library = (CompoundLibrary) libraryObject;
            if (!linkedLibraries.contains(library)) {
                currentProject.removeCompoundLibraryFromMethod(method, library);
            }
        }
        for (final Object libraryObject : linkedLibraries) {
            final CompoundLibrary library = (CompoundLibrary) libraryObject;
            if (!compoundLibrariesForMethod.contains(library)) {
                currentProject.addCompoundLibraryForMethod(method, library);
            }
        }

        // drop library ids of this method that no longer exist in the database
        try {
            // Ids of every library currently in the database, used as the set of valid ids.
            final Collection libraryIds = LibraryDao.getAllLibraries().stream().map(library -> library.getLibraryId()).collect(Collectors.toSet());
            // With stored ids {4, 9} for this method and database ids {4, 5}, staleIds is {9};
            // removeAll then changes the collection held in the project's map directly.
            final Collection staleIds = (Collection) ((Collection) currentProject.getLibraryMap().get(method)).stream().filter(s -> !libraryIds.contains(s)).collect(Collectors.toSet());
            if (!staleIds.isEmpty()) {
                ((Collection) currentProject.getLibraryMap().get(method)).removeAll(staleIds);
            }
        } catch (Exception e1) {
            // Any failure in this pruning, including the method having no map entry, is only
            // printed, and the save continues.
            e1.printStackTrace();
        }
        // The edited method becomes the active assay in the main window's update.
        ClusterFinderCore.getMainWindow().updateProject(currentProject, method);

        currentProject.getExperimentDesign().fireExperimentDesignEvent();

        // load libraries used by the project that are not loaded yet
        final ArrayList libraryLoadTasks = new ArrayList();
        // With no library links at all, nothing needs loading and the method ends here.
        if (currentProject.getLibraryMap().isEmpty()) {
            return;
        }
        // Every assay of the project is checked, not only the edited one; a library linked to two
        // assays and not yet loaded yields one task per assay.
        for (final AssayMethod assay : currentProject.getAssays()) {
            for (final CompoundLibrary library : currentProject.getCompoundLibrariesForMethod(assay)) {
                if (!ClusterFinderCore.getCompoundLibraries().contains(library)) {
                    libraryLoadTasks.add(new LibraryLoadTask(library.getLibraryId()));
                }
            }
        }
        if (!libraryLoadTasks.isEmpty()) {
            // The raw list is cast to a list of Task, so every element added above must be a Task
            // subtype.
            for (final Task task : (ArrayList<Task>) libraryLoadTasks) {
                // Each task is tied to the library management panel before it is submitted to the
                // main window.
                task.setPanel(ClusterFinderCore.getMainWindow().getPanel(CFPanels.LIBRARY_MANAGEMENT));
                MainWindow.getInstance().submit(task);
            }
        }
    }

    /**
     * Opens a new dialog each time; saveProjectType reads its choice and closes it.
     */
    private void showProjectTypeDialog() {
        if (currentProject == null) {
            return;
        }
        projectTypeDialog = new ProjectTypeDialog(this);
        projectTypeDialog.setLocationRelativeTo(getContentPane());
        projectTypeDialog.setVisible(true);
    }

    /**
     * Choosing the current type only closes the dialog; otherwise it stores the type, updates the
     * main window and adjusts the experiment design's DILUTION factor to fit the new type.
     */
    public void saveProjectType() {
        final ProjectType projectType = projectTypeDialog.getProjectType();
        if (projectType.equals(currentProject.getProjectType())) {
            projectTypeDialog.dispose();
            return;
        }
        currentProject.setProjectType(projectType);
        ClusterFinderCore.getMainWindow().updateProject(currentProject, activeAssay);
        projectTypeDialog.dispose();
        // Switching to TRU_QUANT shows a reminder and then reaches the else branch below, which
        // removes any DILUTION factor.
        if (projectType.equals(ProjectType.TRU_QUANT)) {
            MessageDialogs.showInfo("Please remember to assign LTRS and regular samples properly!", getContentPane());
        }
        // For calibration projects, a DILUTION factor with the LTRS, IS_ONLY and NO_IS levels is
        // added unless a factor of that name already exists, in which case its levels are left as
        // they are.
        if (projectType.equals(ProjectType.TRU_QUANT_CALIBRATION)) {
            final ExperimentDesign experimentDesign = currentProject.getExperimentDesign();
            if (experimentDesign.getFactorByName(TruQuantSampleType.DILUTION.getName()) == null) {
                // Events are suppressed while the factor is built and added, and one
                // SIGNIFICANTLY_CHAGED event is fired once it is in place.
                experimentDesign.setSuppressEvents(true);
                final ExperimentDesignFactor factor = new ExperimentDesignFactor(TruQuantSampleType.DILUTION.getName());
                factor.addLevel(new ExperimentDesignLevel(TruQuantSampleType.LTRS.getName()));
                factor.addLevel(new ExperimentDesignLevel(TruQuantSampleType.IS_ONLY.getName()));
                factor.addLevel(new ExperimentDesignLevel(TruQuantSampleType.NO_IS.getName()));
                currentProject.getExperimentDesign().addFactor(factor);
                experimentDesign.setSuppressEvents(false);
                experimentDesign.fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
            }
        } else {
            // Any type other than calibration drops the DILUTION factor if present, again behind
            // suppressed events followed by a single event.
            final ExperimentDesign experimentDesign = currentProject.getExperimentDesign();
            final ExperimentDesignFactor factorByName = experimentDesign.getFactorByName(TruQuantSampleType.DILUTION.getName());
            if (factorByName != null) {
                experimentDesign.setSuppressEvents(true);
                experimentDesign.removeFactor(factorByName);
                experimentDesign.setSuppressEvents(false);
                experimentDesign.fireExperimentDesignEvent(ParameterSetStatus.SIGNIFICANTLY_CHAGED);
            }
        }
        // Runs after the experiment design is adjusted, so the refreshed views see the final
        // factors.
        ClusterFinderCore.getMainWindow().refreshViews();
    }

    private void removeMzrtLibraries() {
    }

    private void addMzrtLibraries() {
    }

    private void showMzrtLibrarySelector() {
    }

    /**
     * Reads the choice from the selector opened by showAssayMethodSelector; an empty selection
     * leaves the dialog open and the project unchanged.
     */
    private void addSelectedAssayMethods() {
        if (currentProject == null) {
            return;
        }
        final Collection<AssayMethod> selectedMethods = assayMethodSelector.getSelectedAssayMethods();
        if (selectedMethods.isEmpty()) {
            return;
        }
        try {
            for (final AssayMethod method : selectedMethods) {
                currentProject.addAssayMethod(method);
            }
            // The first method in the selection's iteration order becomes the active assay.
            activeAssay = selectedMethods.iterator().next();
            ClusterFinderCore.getMainWindow().updateProject(currentProject, activeAssay);
            assayMethodSelector.dispose();
            ClusterFinderCore.getMainWindow().refreshViews();
        } catch (final Exception e) {
            LOG.error("Failed to add assay method", e);
            MessageDialogs.showError("Failed to add assay method: " + e.getMessage());
        }
    }

    private void removeAssay() {
        if (currentProject == null) {
            return;
        }
        final AssayMethod method = assayTable.getSelectedMethod();
        if (method == null) {
            return;
        }
        // The last remaining assay cannot be removed.
        if (currentProject.getAssays().size() == 1) {
            MessageDialogs.showWarning("Project must contain at least one assay!", getContentPane());
            return;
        }
        final int answer = MessageDialogs.confirm("Are you sure you want to remove method " + method.getMethodName() + "?\nThis will also remove all associated raw data and results.", getContentPane());
        // Only an answer of 0 goes on to remove the assay and its data; any other answer leaves
        // the project as it was.
        if (answer == 0) {
            currentProject.removeAssay(method);
            // The active assay is read back from the project, since the removed method may have
            // been the active one.
            activeAssay = currentProject.getActiveAssay();
            ClusterFinderCore.getMainWindow().updateProject(currentProject, activeAssay);
            ClusterFinderCore.getMainWindow().refreshViews();
        }
    }

    private void showAssayMethodSelector() {
        if (currentProject == null) {
            return;
        }
        // Multiple selection lets several methods be added in one commit; the list is loaded from
        // the current project before the dialog is shown.
        assayMethodSelector = new AcquisitionMethodDialog(this, true);
        assayMethodSelector.setMultipleSelection(true);
        assayMethodSelector.loadAvailableMethods(currentProject);
        assayMethodSelector.setLocationRelativeTo(getContentPane());
        assayMethodSelector.setVisible(true);
    }

    /**
     * Puts the button into save mode by swapping its label and command; the next click reaches
     * saveProjectName.
     */
    private void startEditingProjectName() {
        nameTextField.setEditable(true);
        editNameButton.setText("Save");
        editNameButton.setActionCommand(ClusterFinderCommand.SAVE_NEW_PROJECT_NAME_COMMAND.getName());
    }

    private void saveProjectName() {
        // The text is trimmed and stored without further checks, so a blank field stores an empty
        // name.
        currentProject.setProjectName(nameTextField.getText().trim());
        nameTextField.setEditable(false);
        editNameButton.setText("Edit");
        editNameButton.setActionCommand(ClusterFinderCommand.EDIT_PROJECT_NAME_COMMAND.getName());
        // Restores edit mode and refreshes other views so they show the new name.
        ClusterFinderCore.getMainWindow().refreshViews();
    }

    private void startEditingDescription() {
        descriptionTextArea.setEditable(true);
        editDescriptionButton.setText("Save");
        editDescriptionButton.setActionCommand(ClusterFinderCommand.SAVE_NEW_PROJECT_DESCRIPTION_COMMAND.getName());
    }

    /**
     * Mirrors saveProjectName: it trims and stores the text, then returns the button to edit mode.
     */
    private void saveDescription() {
        currentProject.setProjectDescription(descriptionTextArea.getText().trim());
        descriptionTextArea.setEditable(false);
        editDescriptionButton.setText("Edit");
        editDescriptionButton.setActionCommand(ClusterFinderCommand.EDIT_PROJECT_DESCRIPTION_COMMAND.getName());
        ClusterFinderCore.getMainWindow().refreshViews();
    }

    /**
     * Resets only what is displayed; currentProject and activeAssay keep their values until the
     * next setProject.
     */
    @Override
    public void clear() {
        nameTextField.setText("");
        descriptionTextArea.setText("");
        createdOnLabel.setText("");
        lastModifiedLabel.setText("");
        projectTypeValueLabel.setText("");
        // Passes null, as setProject does when no project is loaded.
        showProjectFile(null);
        assayTable.clearTable();
    }

    private void showProjectFile(ClusterFinderProject project) {
        final String path = ProjectFileUtils.getProjectFilePath(project);
        projectFileTextField.setText(path);
        // Moving the caret to position 0 keeps the start of a long path visible; the tooltip shows
        // the full path.
        projectFileTextField.setCaretPosition(0);
        projectFileTextField.setToolTipText(path);
    }

    /**
     * Stores the project and assay before filling the fields, so handlers run afterwards act on
     * the new project; a null project leaves every field empty.
     */
    @Override
    public void setProject(ClusterFinderProject currentProject, AssayMethod activeAssay) {
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        // Text is cleared first so values from a previous project do not remain; the name and
        // description edit state is left as it is.
        nameTextField.setText("");
        descriptionTextArea.setText("");
        projectTypeValueLabel.setText("");
        showProjectFile(this.currentProject);

        String createdOnText = "";
        String lastModifiedText = "";
        if (this.currentProject != null) {
            nameTextField.setText(this.currentProject.getProjectName());
            descriptionTextArea.setText(this.currentProject.getProjectDescription());
            projectTypeValueLabel.setText(this.currentProject.getProjectType().getName());
            // Missing dates show as empty text; present ones use the configured date-time format.
            if (this.currentProject.getDateCreated() != null) {
                createdOnText = ClusterFinderConfiguration.getDateTimeFormat().format(this.currentProject.getDateCreated());
            }
            if (this.currentProject.getLastModified() != null) {
                lastModifiedText = ClusterFinderConfiguration.getDateTimeFormat().format(this.currentProject.getLastModified());
            }
        }
        createdOnLabel.setText(createdOnText);
        lastModifiedLabel.setText(lastModifiedText);
        // The table receives the project even when it is null, as the other fields do.
        assayTable.setProject(this.currentProject);
    }
}
