/*
 * Gathers the basic project definition: the project type, name and description, plus a project
 * home directory. The home directory has no field on the panel and changes only through
 * setProjectHome. Which types are offered depends on the running application, and the name and
 * description getters substitute defaults for blank input. reset returns every value, including
 * the home directory, to its starting state.
 */
package com.solleren.clusterfinder.gui.design;

import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.RunMode;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ProjectDefinitionPanel extends JPanel {


	private static final long serialVersionUID = -9062350280417225875L;
	
	public static final String DEFAULT_PROJECT_NAME = "New project";
	public static final String DEFAULT_PROJECT_DESCRIPTION = "New project description";
	public static final String DEFAULT_PROJECT_FOLDER_NAME = "NewProject";
	
	private JTextField projectName;
	private JLabel projectNameLabel;
	private JLabel descriptionLabel;
	private JLabel lblProjectClass;
	/**
	 * Raw JComboBox holding ProjectType values; getProjectType casts the selection back.
	 */
	private JComboBox projectTypeComboBox;
	
	/**
	 * Read from the configuration when the panel is created and again on reset, so a directory set
	 * through setProjectHome is replaced once reset runs.
	 */
	private File projectHome = new File( ClusterFinderConfiguration.getDefaultProjectDirectory() );
	

	private JTextArea descriptionTextArea;


	public ProjectDefinitionPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0};
		// Only column 3, where the inputs sit, takes extra width; column 2 is a 20-pixel gap
		// between the labels and the inputs.
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0};
		gridBagLayout.columnWidths = new int[]{15, 100, 20, 200, 15};
		gridBagLayout.rowHeights = new int[]{15, 0, 0};
		this.setLayout(gridBagLayout);

		lblProjectClass = new JLabel( "Project class" );
		GridBagConstraints gbc_lblProjectClass = new GridBagConstraints();
		gbc_lblProjectClass.anchor = GridBagConstraints.EAST;
		gbc_lblProjectClass.insets = new Insets(0, 0, 5, 5);
		gbc_lblProjectClass.gridx = 1;
		gbc_lblProjectClass.gridy = 0;
		this.add(lblProjectClass, gbc_lblProjectClass);
		
		projectTypeComboBox = new JComboBox();
		if ( BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER) ) {
			projectTypeComboBox.setModel(new DefaultComboBoxModel(new ProjectType[] { 
					ProjectType.TRU_QUANT, ProjectType.TRU_QUANT_CALIBRATION,
					ProjectType.BASIC_IROA, ProjectType.PHENOTYPIC_IROA }));
			// Cluster-finder builds start on TRU_QUANT, the first entry.
			projectTypeComboBox.setSelectedItem( ProjectType.TRU_QUANT );
		}

		if ( BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS) ) {
			// A model built from an array selects its first entry, so MSMLS builds start on
			// MSMLS_LIBRARY_GENERATION.
			projectTypeComboBox.setModel(new DefaultComboBoxModel(new ProjectType[] { 
					ProjectType.MSMLS_LIBRARY_GENERATION, ProjectType.MSMLS_SAMPLE_ANALYSIS,
					}));
		}
		
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.insets = new Insets(0, 0, 5, 5);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 3;
		gbc_comboBox.gridy = 0;
		this.add(projectTypeComboBox, gbc_comboBox);
		
		projectNameLabel = new JLabel("Project name");

		GridBagConstraints gbc_lblProjectName = new GridBagConstraints();
		gbc_lblProjectName.anchor = GridBagConstraints.EAST;
		gbc_lblProjectName.insets = new Insets(0, 0, 5, 5);
		gbc_lblProjectName.gridx = 1;
		gbc_lblProjectName.gridy = 1;

		this.add(projectNameLabel, gbc_lblProjectName);
		
		projectName = new JTextField( DEFAULT_PROJECT_NAME );

		GridBagConstraints gbc_projectName = new GridBagConstraints();
		gbc_projectName.insets = new Insets(0, 0, 5, 5);
		gbc_projectName.fill = GridBagConstraints.HORIZONTAL;
		gbc_projectName.gridx = 3;
		gbc_projectName.gridy = 1;

		this.add(projectName, gbc_projectName);
		// Because fill is HORIZONTAL, the column count only sets the preferred width; the field
		// still stretches with column 3.
		projectName.setColumns(10);

		descriptionLabel = new JLabel("Description");
		GridBagConstraints gbc_descriptionLabel = new GridBagConstraints();
		gbc_descriptionLabel.anchor = GridBagConstraints.NORTHEAST;
		gbc_descriptionLabel.insets = new Insets(0, 0, 0, 5);
		gbc_descriptionLabel.gridx = 1;
		gbc_descriptionLabel.gridy = 2;
		this.add(descriptionLabel, gbc_descriptionLabel);

		descriptionTextArea = new JTextArea();
		descriptionTextArea.setColumns(50);
		descriptionTextArea.setRows(5);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setWrapStyleWord(true);
		GridBagConstraints gbc_projectDescription = new GridBagConstraints();
		gbc_projectDescription.insets = new Insets(0, 0, 0, 5);
		// Fills its cell both ways, and line and word wrapping keep long text inside that width
		// instead of widening the panel.
		gbc_projectDescription.fill = GridBagConstraints.BOTH;
		gbc_projectDescription.gridx = 3;
		gbc_projectDescription.gridy = 2;
		add( descriptionTextArea, gbc_projectDescription);
	}

	public File getProjectHome() {
		return projectHome;
	}

	public void setProjectHome(File projectHome) {
		this.projectHome = projectHome;
	}

	public String getProjectName() {
		// Trimmed; a blank name falls back to "New project".
		String name = projectName.getText().trim();
		
		if ( name.isEmpty() ) {
			name = DEFAULT_PROJECT_NAME;
		}
		
		return name;
	}
	
	public String getProjectDescription() {
		String desc = descriptionTextArea.getText().trim();
		
		// reset clears the area, so an untouched description after reset reads back as "New
		// project description".
		if ( desc.isEmpty() ) {
			desc = DEFAULT_PROJECT_DESCRIPTION;
		}
		
		return desc;
	}

	public String getHelpText() {
		StringBuilder sb = new StringBuilder("Define name and give brief description to your new project. ");
		sb.append("Specify the directory where you want to store it (defaults to \"Projects\" directory inside " + 
				BuildInfo.APPLICATION.getName() + " program folder)");
		return sb.toString();
	}

	/**
	 * @return the project type selected in the combo box
	 */
	public ProjectType getProjectType() {
		// Null if the combo box has no selection.
		return (ProjectType) projectTypeComboBox.getSelectedItem();
	}

	public void reset() {
		// Index 0 is the item each mode starts on, so this restores the initial selection.
		projectTypeComboBox.setSelectedIndex(0);
		projectName.setText( DEFAULT_PROJECT_NAME );
		descriptionTextArea.setText("");
		projectHome = new File( ClusterFinderConfiguration.getDefaultProjectDirectory() );
	}
	
	
}
