/*
 * A modal dialog that walks the user through setting up a new project in stages, one panel per
 * stage. Project details and acquisition methods each have their own panel, and a row of progress
 * buttons jumps straight to either one. Back, Next and the progress buttons all send stage names
 * as action commands, and actionPerformed turns those into calls to showStage. When the finish
 * command arrives, createProject checks the input, builds the project with its methods and default
 * design factors, and writes its folders. If that succeeds, the dialog is disposed and the project
 * is opened in the main window.
 */
package com.solleren.clusterfinder.gui.design;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.RunMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ProjectWizard class.</p>
 *
 */
public class ProjectWizard extends JDialog implements ActionListener, WindowListener {

    private static final Logger logger = LoggerFactory.getLogger(ProjectWizard.class);
    private static final long serialVersionUID = 8120466460094871489L;
    private static final Icon editIcon = SwingComponents.loadSizedIcon("edit",16);
    private static final Icon nextIcon = SwingComponents.loadSizedIcon("goNext",16);
    private static final Icon previousIcon = SwingComponents.loadSizedIcon("goPrevious",16);
    private static final Icon projectIcon = SwingComponents.loadSizedIcon("projectfolder",32);
    private static final Icon methodsIcon = SwingComponents.loadSizedIcon("methods",32);
    @SuppressWarnings("unused")
    private static final Icon designIcon = SwingComponents.loadSizedIcon("edesign",32);
    @SuppressWarnings("unused")
    private static final Icon libraryIcon = SwingComponents.loadSizedIcon("libraryAppend",32);
    /**
     * Both progress buttons use this size, and windowSize drives the widths of the button and help
     * panels and the width at which instruction text wraps.
     */
    private static final Dimension buttonSize = new Dimension(40,40);
    private static final Dimension windowSize = new Dimension(800,800);
    private static final String PREVIOUS_STEP_COMMAND = "PREVIOUS_STEP";
    /**
     * Holds the stage that is on screen now; showStage sets it, and setDefinitionStage changes it
     * without redrawing anything.
     */
    private WizardStage definitionStage;
    private ActionListener listener;
    private ClusterFinderProject currentProject;
    private ProjectDefinitionPanel projectDefinitionPanel;
    private MethodSetupPanel assayDefinitionPanel;
    private JPanel mainPanel;
    private JPanel stepPanel;
    private JSplitPane splitPane;
    private JPanel buttonPanel;
    private JPanel helpPanel;
    private JPanel progressPanel;
    private JPanel projectButtonPanel;
    private JPanel methodButtonPanel;
    private JButton btnBack;
    private JButton btnSkip;
    private JButton btnNext;
    private JButton projectButton;
    private JButton methodButton;
    private JButton designButton;
    private LineBorder stepButtonBorder;

    /**
     * <p>Constructor for ProjectWizard.</p>
     *
     * @param listener a {@link java.awt.event.ActionListener} object.
     */
    public ProjectWizard(ActionListener listener) {
        // Passing true makes the dialog modal over the main window, so the rest of the program
        // waits while the wizard is open.
        super(ClusterFinderCore.getMainWindow(), true);
        setTitle("New project definition wizard");
        setIconImage(((ImageIcon)editIcon).getImage());
        this.listener = listener;
        definitionStage = WizardStage.EDIT_PROJECT_INFO_COMMAND;
        addWindowListener(this);
        setSize(windowSize);
        setPreferredSize(windowSize);
        // The window does nothing on its own when closed; windowClosing decides whether to hide
        // it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        projectDefinitionPanel = new ProjectDefinitionPanel();
        assayDefinitionPanel = new MethodSetupPanel();

        mainPanel = new JPanel();
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new BorderLayout(0, 0));

        stepPanel = new JPanel();
        mainPanel.add(stepPanel, BorderLayout.CENTER);

        splitPane = new JSplitPane();
        splitPane.setBorder(null);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        mainPanel.add(splitPane, BorderLayout.SOUTH);

        buttonPanel = new JPanel();
        buttonPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
        ((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        buttonPanel.setMinimumSize(new Dimension((int)windowSize.getWidth() - 10,50));
        splitPane.setLeftComponent(buttonPanel);

        btnBack = new JButton("Back");
        btnBack.addActionListener(this);
        btnBack.setIcon(previousIcon);
        btnBack.setActionCommand(PREVIOUS_STEP_COMMAND);
        buttonPanel.add(btnBack);

        btnNext = new JButton("Next");
        btnNext.addActionListener(this);
        btnNext.setIcon(nextIcon);
        // This is only a first command; showStage, called at the end of the constructor, replaces
        // it with the next stage's getName() whenever a later stage exists.
        btnNext.setActionCommand("" + definitionStage);
        buttonPanel.add(btnNext);

        helpPanel = new JPanel();
        helpPanel.setBorder(new TitledBorder(null, "Instructions for the current step", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        helpPanel.setPreferredSize(new Dimension((int)windowSize.getWidth()-10,150));
        helpPanel.setMinimumSize(new Dimension((int)windowSize.getWidth()-10,150));
        splitPane.setRightComponent(helpPanel);

        // A thick line border that marks the panel around the progress button of the current
        // stage.
        stepButtonBorder = new LineBorder(new Color(255, 99, 71), 3, false);

        progressPanel = new JPanel();
        progressPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
        ((FlowLayout) progressPanel.getLayout()).setAlignment(FlowLayout.LEFT);

        // The progress buttons must exist before showStage runs, because showStage clears and sets
        // their panels' borders.
        initProgressButtons();
        mainPanel.add(progressPanel, BorderLayout.NORTH);
        showStage(definitionStage);
        pack();
    }

    /**
     * Each progress button sends its stage's name as the action command, which actionPerformed
     * matches against the WizardStage values to jump straight to that stage.
     */
    private void initProgressButtons() {
        projectButtonPanel = new JPanel();
        projectButton = new JButton(projectIcon);
        projectButton.addActionListener(this);
        projectButton.setPreferredSize(buttonSize);
        projectButton.setActionCommand(WizardStage.EDIT_PROJECT_INFO_COMMAND.getName());
        projectButton.setToolTipText(WizardStage.EDIT_PROJECT_INFO_COMMAND.getName());
        projectButtonPanel.add(projectButton, BorderLayout.CENTER);
        progressPanel.add(projectButtonPanel);
        

        methodButtonPanel = new JPanel();
        methodButton = new JButton(methodsIcon);
        methodButton.addActionListener(this);
        methodButton.setPreferredSize(buttonSize);
        methodButton.setActionCommand(WizardStage.EDIT_METHODS_COMMAND.getName());
        methodButton.setToolTipText(WizardStage.EDIT_METHODS_COMMAND.getName());
        methodButtonPanel.add(methodButton, BorderLayout.CENTER);
        progressPanel.add(methodButtonPanel);
    }

    /**
     * <p>showStage.</p>
     *
     * @param definitionStage a {@link com.solleren.clusterfinder.gui.design.WizardStage} object.
     */
    public void showStage(WizardStage definitionStage) {
        this.definitionStage = definitionStage;
        int index = 0;
        // Each stage appears once in values(), so index ends as the given stage's position; for
        // example, the second constant gives index 1.
        for (int loopIndex = 0; loopIndex < WizardStage.values().length; loopIndex++) {
            if(definitionStage.equals(WizardStage.values()[loopIndex]))
                index = loopIndex;
        }
        // At the first stage there is nothing to go back to, so Back is disabled. Elsewhere its
        // command becomes the name of the stage just before.
        if(index == 0){
            btnBack.setEnabled(false);
        } else {
            btnBack.setEnabled(true);
            btnBack.setActionCommand(WizardStage.values()[index-1].getName());
        }
        // Next gets a new command only while a later stage exists. At the last position it keeps
        // whatever command it had before.
        if(index <= WizardStage.values().length - 2){
            btnNext.setActionCommand(WizardStage.values()[index+1].getName());
        }
        // When the stage after this one is the last constant, the button shows the finish
        // command's name. With three constants, index 1 points Next at values()[2] and changes its
        // label.
        if(index == WizardStage.values().length - 2){
            btnNext.setText(WizardStage.FINISH_AND_EXIT_COMMAND.getName());
        } else {
            btnNext.setText("Next");
        }
        // The old step panel and help text are removed and both highlight borders cleared, so only
        // the chosen stage's panel and button are shown below.
        stepPanel.removeAll();
        helpPanel.removeAll();
        projectButtonPanel.setBorder(null);
        methodButtonPanel.setBorder(null);
        if(definitionStage.equals(WizardStage.EDIT_PROJECT_INFO_COMMAND)){
            setTitle("Project details");
            stepPanel.add(projectDefinitionPanel, BorderLayout.CENTER);
            helpPanel.add(createInstructionLabel(projectDefinitionPanel.getHelpText()), BorderLayout.CENTER);
            projectButtonPanel.setBorder(stepButtonBorder);
        }
        if(definitionStage.equals(WizardStage.EDIT_METHODS_COMMAND)){
            setTitle("Raw data acquisition methods");
            stepPanel.add(assayDefinitionPanel, BorderLayout.CENTER);
            helpPanel.add(createInstructionLabel(assayDefinitionPanel.getInstructionText()), BorderLayout.CENTER);
            methodButtonPanel.setBorder(stepButtonBorder);
        }
        // Both panels are revalidated after the swap so the new children are laid out, then
        // repainted.
        stepPanel.revalidate();
        helpPanel.revalidate();
        repaint();
    }

    private JLabel createInstructionLabel(String instructions){
        // With the 800-pixel window this gives a 720-pixel div, so Swing's HTML label wraps long
        // help text instead of widening the dialog.
        int width = (int)windowSize.getWidth() - 80;
        String formattedText = String.format("<html><div WIDTH=%d>%s</div><html>", width, instructions);
        JLabel label = new JLabel(formattedText);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /** {@inheritDoc} */
    @Override
    public void windowOpened(WindowEvent e) {
    }

    /** {@inheritDoc} */
    @Override
    public void windowClosing(WindowEvent e) {
        // Because isDefinitionComplete returns false, every close attempt goes through the yes/no
        // dialog. The window is only hidden, not disposed, so the panels and what was entered in
        // them are kept.
        if (isDefinitionComplete()) {
            setVisible(false);
        }
        else {
            int opt = MessageDialogs.showYesNoDialog("Definition is not complete.\nAre you sure you want to exit project setup?", this);
            switch (opt){
                case JOptionPane.YES_OPTION: {
                    setVisible(false);
                    break;
                }
                // Any answer but yes, including closing the prompt, leaves the wizard open.
                default: return;
            }
        }

    }

    private boolean isDefinitionComplete() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void windowClosed(WindowEvent e) {
    }

    /** {@inheritDoc} */
    @Override
    public void windowIconified(WindowEvent e) {
    }

    /** {@inheritDoc} */
    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    /** {@inheritDoc} */
    @Override
    public void windowActivated(WindowEvent e) {
    }

    /** {@inheritDoc} */
    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * <p>Getter for the field <code>definitionStage</code>.</p>
     *
     * @return a {@link com.solleren.clusterfinder.gui.design.WizardStage} object.
     */
    public WizardStage getDefinitionStage() {
        return definitionStage;
    }

    /**
     * <p>Setter for the field <code>definitionStage</code>.</p>
     *
     * @param definitionStage a {@link com.solleren.clusterfinder.gui.design.WizardStage} object.
     */
    public void setDefinitionStage(WizardStage definitionStage) {
        this.definitionStage = definitionStage;
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // A command that names any stage except the finish one switches to that stage; the finish
        // command is left to the check below.
        for (WizardStage value : WizardStage.values()) {
            if(actionCommand.equals(value.getName()) && !actionCommand.equals(WizardStage.FINISH_AND_EXIT_COMMAND.getName())) {
                showStage(value);
            }
        }
        // Pressing Next at the last-but-one stage sends the finish command (when the last constant
        // is the finish stage), and this starts project creation instead of a stage switch.
        if(actionCommand.equals(WizardStage.FINISH_AND_EXIT_COMMAND.getName())){
            createProject();
        }
    }

    /**
     * <p>getAssayMethods.</p>
     *
     * @return a {@link java.util.TreeSet} object.
     */
    public TreeSet<AssayMethod> getAssayMethods(){
        return assayDefinitionPanel.getDefinedMethods();
    }

    /**
     * Returns false, after showing an error, if the home folder is missing or not writable, or if
     * a subfolder named after the project already exists there. For example, home "projects" with
     * name "P1" fails when "projects/P1" is already present.
     */
    private boolean validateProjectLocation(File projectHome, String projectName){
        //check if directory writeable
        if (!projectHome.exists() || !projectHome.canWrite()) {
            MessageDialogs.showErrorMessage("Directory " + projectHome.getPath() + ". \n" +
                    "does not exist or is locked." +
                    "Please select different directory in general program preferences and try again.", this);
            return false;
        }
        //check if subdirectory exists
        File projectDirectory = new File(projectHome.getAbsolutePath() + File.separator + projectName);
        if (projectDirectory.exists()) {
            MessageDialogs.showErrorMessage("Project with this name already exists in this location. \n" +
                    "Please select another name, or delete manually and try again.", this);
            return false;
        }
        return true;
    }

    /**
     * The checks run before anything is built, in this order: at least one method, then a usable
     * location. Each failure shows a message and leaves the wizard open so the user can correct
     * it.
     */
    private void createProject(){

        String projectName = projectDefinitionPanel.getProjectName();
        String projectDescription = projectDefinitionPanel.getProjectDescription();
        ProjectType projectType = projectDefinitionPanel.getProjectType();
        File projectHome = projectDefinitionPanel.getProjectHome();

        if(assayDefinitionPanel.getDefinedMethods().isEmpty()){
            MessageDialogs.showErrorMessage("At least one assay method should be specified!", this);
            return;
        }
        if(!validateProjectLocation(projectHome, projectName))
            return;

        ClusterFinderProject newProject = new ClusterFinderProject(projectName, projectDescription, projectType);

        // If adding any method throws, the error is logged, a notice is shown and creation stops,
        // so no folders are written for a half-filled project.
        try {
            for (AssayMethod method : assayDefinitionPanel.getDefinedMethods()) {
                newProject.addAssayMethod(method);
            }
        } catch (Exception e) {
            logger.error("Failed to add assay method during project creation", e);
            MessageDialogs.showErrorNotification("Failed to create project: " + e.getMessage());
            return;
        }
        // Which setup step runs depends on the application mode fixed in BuildInfo, and it runs
        // before the folders are created.
        if(BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) addDefaultFactors(newProject);
        if(BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS))
            prepareMsmlsProject(newProject);

        // The wizard is disposed and the project opened only when the folder structure was
        // created. If it was not, the dialog stays open and this method shows nothing.
        boolean created = newProject.createDirectoryStructure(projectHome);
        if(created){
            dispose();
            ClusterFinderCore.getMainWindow().openProject(newProject);
        }
    }

    /**
     * Seeds the experiment design with one starting factor. TruQuant calibration projects get a
     * dilution factor with three sample-type levels, and every other project type gets an
     * experimental-group factor with four groups and a controls level.
     */
    private void addDefaultFactors(ClusterFinderProject newProject) {
        ExperimentDesign design = newProject.getExperimentDesign();
        // Events stay suppressed while the factor and its levels are added, and are switched back
        // on once the design holds the complete factor.
        design.setSuppressEvents(true);
        //short-circuit for TruQuant
        if(newProject.getProjectType().equals(ProjectType.TRU_QUANT_CALIBRATION)){
            ExperimentDesignFactor dilution = new ExperimentDesignFactor(TruQuantSampleType.DILUTION.getName());
            dilution.addLevel(new ExperimentDesignLevel(TruQuantSampleType.LTRS.getName()));
            dilution.addLevel(new ExperimentDesignLevel(TruQuantSampleType.IS_ONLY.getName()));
            dilution.addLevel(new ExperimentDesignLevel(TruQuantSampleType.NO_IS.getName()));
            design.addFactor(dilution);
        } else {
            ExperimentDesignFactor group = new ExperimentDesignFactor(StandardFactors.EXPERIMENTAL_GROUP.getName());
            group.addLevel(new ExperimentDesignLevel("GroupA"));
            group.addLevel(new ExperimentDesignLevel("GroupB"));
            group.addLevel(new ExperimentDesignLevel("GroupC"));
            group.addLevel(new ExperimentDesignLevel("GroupD"));
            group.addLevel(new ExperimentDesignLevel("Controls"));
            design.addFactor(group);
        }
        design.setSuppressEvents(false);
    }

    private void prepareMsmlsProject(ClusterFinderProject newProject) {

    }

    /**
     * <p>reset.</p>
     */
    public void reset(){
        // Clears both panels and returns to the first stage, so the same wizard object can be
        // shown again for another project.
        projectDefinitionPanel.reset();
        assayDefinitionPanel.clearAll();
        showStage(WizardStage.EDIT_PROJECT_INFO_COMMAND);
    }

}
