/*
 * Modal dialog that embeds a directory chooser in save mode together with a project-type combo box
 * and an optional description, and creates a new project when the chooser's approve button fires.
 * The dialog listens to the chooser's action events: approve runs createProject and cancel hides
 * the dialog. createProject checks the type, the target directory and name conflicts, and shows
 * the problems in one error dialog before returning. If all checks pass, it builds the project,
 * opens it in the main window, saves it and disposes the dialog. Escape also disposes the dialog.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.ProjectFileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class NewProjectDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = -1324872668009722122L;

    /**
     * Loaded once per class and shared by every dialog; the constructor casts it to ImageIcon to
     * take its image as the window icon.
     */
    private static final Icon newProjectIcon = SwingComponents.loadSizedIcon("newProject",32);

    private DirectoryChooser chooser;
    /**
     * Set by initChooser to the configured default project directory and used only as the
     * chooser's starting directory.
     */
    private File baseDirectory;
    private JTextArea descriptionTextArea;
    private JLabel lblProjectType;
    /**
     * Raw combo box whose model holds ProjectType values; createProject casts the selection back
     * to ProjectType.
     */
    private JComboBox projectTypeComboBox;

    public NewProjectDialog(){
        setIconImage(((ImageIcon) newProjectIcon).getImage());
        // pack() at the end of the constructor sizes the window to its preferred size, so this
        // 640x600 replaces the 640x640 from setSize.
        setPreferredSize(new Dimension(640, 600));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setSize(new Dimension(640, 640));
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(15, 15, 15, 15));
        getContentPane().add(panel, BorderLayout.CENTER);
        GridBagLayout gbl_panel = new GridBagLayout();
        // Row 0 holds the chooser at 370 pixels minimum height, column 1 stretches horizontally,
        // and row 2 (the description) takes all extra vertical space.
        gbl_panel.columnWidths = new int[]{157, 124, 0};
        gbl_panel.rowHeights = new int[]{370, 0, 0, 0};
        gbl_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gbl_panel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
        panel.setLayout(gbl_panel);

        initChooser();
        GridBagConstraints gbc_chooser = new GridBagConstraints();
        // The chooser spans both columns, above the label and combo box row.
        gbc_chooser.gridwidth = 2;
        gbc_chooser.insets = new Insets(0, 0, 5, 0);
        gbc_chooser.fill = GridBagConstraints.BOTH;
        gbc_chooser.gridx = 0;
        gbc_chooser.gridy = 0;
        panel.add(chooser, gbc_chooser);

        lblProjectType = new JLabel("Project type");
        GridBagConstraints gbc_lblProjectType = new GridBagConstraints();
        gbc_lblProjectType.anchor = GridBagConstraints.EAST;
        gbc_lblProjectType.insets = new Insets(0, 0, 5, 5);
        gbc_lblProjectType.gridx = 0;
        gbc_lblProjectType.gridy = 1;
        panel.add(lblProjectType, gbc_lblProjectType);

        projectTypeComboBox = new JComboBox();
        projectTypeComboBox.setModel(new DefaultComboBoxModel(new ProjectType[] {ProjectType.MSMLS_LIBRARY_GENERATION, ProjectType.MSMLS_SAMPLE_ANALYSIS}));
        // Starts with nothing selected so the user must choose a type; createProject reports an
        // error while the selection is null.
        projectTypeComboBox.setSelectedIndex(-1);
        GridBagConstraints gbc_projectTypeComboBox = new GridBagConstraints();
        gbc_projectTypeComboBox.insets = new Insets(0, 0, 5, 0);
        gbc_projectTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_projectTypeComboBox.gridx = 1;
        gbc_projectTypeComboBox.gridy = 1;
        panel.add(projectTypeComboBox, gbc_projectTypeComboBox);

        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Project description (optional)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
        GridBagConstraints gbc_descriptionPanel = new GridBagConstraints();
        gbc_descriptionPanel.gridwidth = 2;
        gbc_descriptionPanel.fill = GridBagConstraints.BOTH;
        gbc_descriptionPanel.gridx = 0;
        gbc_descriptionPanel.gridy = 2;
        panel.add(descriptionPanel, gbc_descriptionPanel);
        GridBagLayout gbl_descriptionPanel = new GridBagLayout();
        gbl_descriptionPanel.columnWidths = new int[]{124, 226, 162, 0};
        gbl_descriptionPanel.rowHeights = new int[]{0, 23, 0};
        gbl_descriptionPanel.columnWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
        gbl_descriptionPanel.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        descriptionPanel.setLayout(gbl_descriptionPanel);

        descriptionTextArea = new JTextArea();
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        GridBagConstraints gbc_textArea = new GridBagConstraints();
        gbc_textArea.fill = GridBagConstraints.BOTH;
        // The text area fills the whole 3x2 grid of the description panel, so it grows with that
        // panel.
        gbc_textArea.gridheight = 2;
        gbc_textArea.gridwidth = 3;
        gbc_textArea.insets = new Insets(0, 0, 5, 5);
        gbc_textArea.gridx = 0;
        gbc_textArea.gridy = 0;
        descriptionPanel.add(descriptionTextArea, gbc_textArea);


        // close the dialog with the escape key
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus, including the
        // chooser's own fields.
        getRootPane().registerKeyboardAction(listener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();
    }

    private void initChooser() {
        chooser = new DirectoryChooser();
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        // A zero preferred size leaves the chooser's size to the grid cell it fills, instead of
        // its own larger default.
        chooser.setPreferredSize(new Dimension(0, 0));
        chooser.setBorder(null);
        // Routes the chooser's approve and cancel events to this dialog's actionPerformed.
        chooser.addActionListener(this);
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText("Create new project");

        // open dialog in the default project directory
        baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory());
        chooser.setCurrentDirectory(baseDirectory);
        chooser.setSelectedFile(new File(""));

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // events of the embedded file chooser
        if (source.equals(chooser)) {

            if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                createProject();
            }

            if (e.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)) {
                // Cancel only hides the dialog, while Escape and a successful create dispose it.
                setVisible(false);
            }
        }
    }

    private void createProject() {
        File file = chooser.getSelectedFile();
        //remove special characters
        String projectName =  FilenameUtils.getBaseName(file.getPath()).replaceAll("\\W+", "");
        File dir = file.getParentFile();
        File projectDir = new File(dir.getAbsolutePath() + File.separator + projectName);
        String projectDescription = descriptionTextArea.getText().trim();
        ProjectType projectType = (ProjectType) projectTypeComboBox.getSelectedItem();

        // creating new project. Check, if this is possible
        List<String> errors = new ArrayList<>();

        if (projectType == null) {
            errors.add("Please define project type");
        }

        // The parent of the chosen name must exist and be writable, because the project folder is
        // created inside it.
        if (!dir.exists() || !dir.canWrite()) {
            errors.add("Directory " + dir.getPath() + ". \n" +
                    "does not exist or is locked. Please select different directory.");
        }

        // The check uses the cleaned name, so "My Project" and "MyProject" collide here.
        if (projectDir.exists()) {
            errors.add("Project with this name already exists in this location. \n" +
                    "Please select another name, or delete manually and try again.");
        }

        if (!errors.isEmpty()){
            MessageDialogs.showError( StringUtils.join(errors, "\n"), this);
            return;
        }

        // project name does not exist. Check if there are conflicting file names
        Collection<String> fileCheckErrors = ProjectFileUtils.checkFileConflicts(projectName, dir);

        if (!fileCheckErrors.isEmpty()){
            MessageDialogs.showError( StringUtils.join(fileCheckErrors, "\n"), this);
            return;
        }

        // all good, create a new project
        ClusterFinderProject project = new ClusterFinderProject(file.getName(), projectDescription, projectType);
        // The project file sits inside a folder of the same cleaned name, e.g.
        // dir/MyProject1/MyProject1.<configured extension>.
        project.setProjectFile(Paths.get(dir.getAbsolutePath(), projectName, projectName + "." + ClusterFinderConfiguration.getProjectFileExtension()).toFile());
        // The project is opened in the main window first and then written to disk by saveProject.
        ClusterFinderCore.getMainWindow().openProject(project);
        ProjectFileUtils.saveProject(project);
        // Disposes rather than hides, since the dialog is finished once the project exists.
        this.dispose();
    }

}
