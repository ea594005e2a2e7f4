/*
 * Collects a simple one-factor experimental design in one of two layouts, chosen by the running
 * application. In cluster-finder mode the user names a factor, picks a group count and presses
 * "Create groups". That builds one name field and one size spinner per group, and getGroupSizes
 * later reads those pairs back into a name-to-size map. In MSMLS mode the panel asks for a sample
 * count and a sample name prefix instead. Each layout creates only its own components, so any
 * getter or reset that touches the other layout's fields must only be called in the matching mode.
 */
package com.solleren.clusterfinder.gui.design;

import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.RunMode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class ExperimentalDesignPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = -8068592634447936822L;

	private JLabel projectNameLabel;
	private JLabel descriptionLabel;
	private JSpinner groupNumberSpinner;
	private JButton createGroupsButton;
	private JScrollPane scrollPane;
	private JPanel groupsPanel;

	private JTextField factorName;

	/**
	 * Parallel to groupSizeSpinners: the text field and the spinner at index i describe the same
	 * group, and getGroupSizes relies on that pairing.
	 */
	private ArrayList<JTextField> groupNames;
	private ArrayList<JSpinner> groupSizeSpinners;
	/**
	 * Returned directly by getGroupSizes and refilled on each call, so a map that a caller kept
	 * from an earlier call changes on the next one.
	 */
	private Map<String,Integer> groupSizeMap;
	
	private static final String DEFAULT_FACTOR_NAME = "Treatment";
	private static final String DEFAULT_MULTIPLEX_PREFIX = "Compound multiplex";
	private static final String DEFAULT_SAMPLE_PREFIX = "Sample";
	private JTextField samplePrefixTextField;
	private JSpinner plexSampleNumberSpinner;

	
	/**
	 * At most one builder runs, chosen by BuildInfo.APPLICATION; if neither mode matches, the
	 * panel gets no layout and no components.
	 */
	public ExperimentalDesignPanel() {
		if ( BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER) ) {
			buildClusterFinderLayout();
		}
		if ( BuildInfo.APPLICATION.equals( RunMode.RUN_MSMLS ) ) {
			buildMsmlsLayout();
		}
		
	}

	private void buildClusterFinderLayout() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Only row 3 (the group scroll pane) takes extra height and only column 2 takes extra
		// width; rows 0 and 4 and column 0 are 15-pixel margins.
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0,
				0.0, 0.0 };
		gridBagLayout.columnWidths = new int[] { 15, 100, 200, 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 15, 0, 0, 0, 15 };

		this.setLayout(gridBagLayout);

		projectNameLabel = new JLabel("Treatment name");

		GridBagConstraints gbc_lblProjectName = new GridBagConstraints();
		gbc_lblProjectName.anchor = GridBagConstraints.EAST;
		gbc_lblProjectName.insets = new Insets(0, 0, 5, 5);
		gbc_lblProjectName.gridx = 1;
		gbc_lblProjectName.gridy = 1;

		this.add(projectNameLabel, gbc_lblProjectName);
		
		factorName = new JTextField( DEFAULT_FACTOR_NAME );

		GridBagConstraints gbc_projectName = new GridBagConstraints();
		gbc_projectName.gridwidth = 2;
		gbc_projectName.insets = new Insets(0, 0, 5, 5);
		gbc_projectName.fill = GridBagConstraints.HORIZONTAL;
		gbc_projectName.gridx = 1;
		gbc_projectName.gridy = 2;

		this.add(factorName, gbc_projectName);
		factorName.setColumns(20);

		descriptionLabel = new JLabel("Number of groups");
		GridBagConstraints gbc_descriptionLabel = new GridBagConstraints();
		gbc_descriptionLabel.anchor = GridBagConstraints.EAST;
		gbc_descriptionLabel.insets = new Insets(0, 0, 5, 5);
		gbc_descriptionLabel.gridx = 3;
		gbc_descriptionLabel.gridy = 2;
		this.add(descriptionLabel, gbc_descriptionLabel);
		
		groupNumberSpinner = new JSpinner();
		// Starts at 2 groups, cannot go below 2, steps by 1 and has no upper bound.
		groupNumberSpinner.setModel(new SpinnerNumberModel(new Integer(2),
				new Integer(2), null, new Integer(1)));
		GridBagConstraints gbc_projectDescription = new GridBagConstraints();
		gbc_projectDescription.insets = new Insets(0, 0, 5, 5);
		gbc_projectDescription.gridx = 4;
		gbc_projectDescription.gridy = 2;
		add(groupNumberSpinner, gbc_projectDescription);

		createGroupsButton = new JButton("Create groups");
		createGroupsButton.addActionListener(this);
		// actionPerformed matches on this command string, so the two must stay identical.
		createGroupsButton.setActionCommand("CREATE_GROUPS");
		GridBagConstraints gbc_createGroupsButton = new GridBagConstraints();
		gbc_createGroupsButton.insets = new Insets(0, 0, 5, 5);
		gbc_createGroupsButton.gridx = 5;
		gbc_createGroupsButton.gridy = 2;
		add(createGroupsButton, gbc_createGroupsButton);
		

		int scrollWidth = 600;
		int scrollHeight = 200;
		Dimension d = new Dimension( scrollWidth, scrollHeight );
		
		// Put groups list in scroll pane
		scrollPane = new JScrollPane();
		// Setting the minimum size as well stops GridBagLayout from shrinking the group area below
		// 600 by 200 when space is short.
		scrollPane.setSize( d );
		scrollPane.setPreferredSize( d );
		scrollPane.setMinimumSize( d);
		scrollPane.setBorder(new TitledBorder(null, "Experimental groups",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.gridwidth = 5;
		gbc_scrollPane.insets = new Insets(0, 0, 5, 5);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 1;
		gbc_scrollPane.gridy = 3;
		this.add(scrollPane, gbc_scrollPane);
		
		
		// These collections exist only in cluster-finder mode; in MSMLS mode they stay null.
		groupNames = new ArrayList<JTextField>();
		groupSizeSpinners = new ArrayList<JSpinner>();
		groupSizeMap = new TreeMap<String,Integer>();

	}
	
	private void buildMsmlsLayout() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 225, 100, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		// Row 3 has the only nonzero row weight, so spare height collects below the fields and
		// keeps them at the top; column 2 takes nearly all spare width.
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		this.setLayout(gridBagLayout);
		
		JLabel lblNumberOfSamples = new JLabel("Number of samples");
		GridBagConstraints gbc_lblNumberOfSamples = new GridBagConstraints();
		gbc_lblNumberOfSamples.insets = new Insets(0, 0, 5, 5);
		gbc_lblNumberOfSamples.anchor = GridBagConstraints.EAST;
		gbc_lblNumberOfSamples.gridx = 1;
		gbc_lblNumberOfSamples.gridy = 1;
		this.add(lblNumberOfSamples, gbc_lblNumberOfSamples);
		
		plexSampleNumberSpinner = new JSpinner();
		// The sample count starts at 1, cannot go below 1 and has no upper bound.
		plexSampleNumberSpinner.setModel(new SpinnerNumberModel(
				new Integer(1), new Integer(1), null, new Integer(1)));
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.insets = new Insets(0, 0, 5, 5);
		gbc_spinner.fill = GridBagConstraints.HORIZONTAL;
		gbc_spinner.gridx = 2;
		gbc_spinner.gridy = 1;
		this.add( plexSampleNumberSpinner, gbc_spinner);
		
		JLabel lblMultiplex = new JLabel("Sample name prefix");
		GridBagConstraints gbc_lblMultiplex = new GridBagConstraints();
		gbc_lblMultiplex.anchor = GridBagConstraints.EAST;
		gbc_lblMultiplex.insets = new Insets(0, 0, 0, 5);
		gbc_lblMultiplex.gridx = 1;
		gbc_lblMultiplex.gridy = 2;
		this.add(lblMultiplex, gbc_lblMultiplex);
		
		samplePrefixTextField = new JTextField( DEFAULT_MULTIPLEX_PREFIX );
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.insets = new Insets(0, 0, 0, 5);
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.gridx = 2;
		gbc_textField.gridy = 2;
		samplePrefixTextField.setColumns(20);
		this.add(samplePrefixTextField, gbc_textField);
	}

	public String getHelpText() {
		StringBuilder sb = new StringBuilder("<html><p>");
		sb.append("This screen allows to specify a simple experimental design: several groups of samples distinguished by a single property (e.g. Control, Treatment 1, Treatment 2).\n");
		sb.append("Complex (multi-factor) design may be specified later using ");
		sb.append("appropriate tools on the \"Project setup\" panel. If you have a complex design you may specify here the first factor.");
		sb.append("</p></html>");
		
		return sb.toString();
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("CREATE_GROUPS")) {
			// The spinner model holds Integer values, so the cast unboxes directly; the count is
			// at least 2.
			int groups = (Integer) groupNumberSpinner.getValue();
			groupsPanel = new JPanel(); 
			
			groupsPanel.setAlignmentY(TOP_ALIGNMENT);
			groupsPanel.setAlignmentX(LEFT_ALIGNMENT);
			groupsPanel.setLayout(new BoxLayout(groupsPanel, BoxLayout.Y_AXIS));
			groupsPanel.setAlignmentX(LEFT_ALIGNMENT);
			
			for (int i = 0; i < groups; i++) {
				
				JPanel line = new JPanel();
				line.setAlignmentX(LEFT_ALIGNMENT);
				
				// Zero-padded to two digits: the first group (i = 0) becomes "01", giving the
				// label "Group 01 name" and the default name "Group-01"; from 100 on the number
				// simply has three digits.
				String number = String.format("%02d", i+1);
				JLabel groupName = new JLabel("Group " + number + " name");
				JTextField groupTextField = new JTextField("Group-" + number);
				groupTextField.setColumns(20);
				
				JSpinner spinner = new JSpinner();
				// Each group needs at least 2 samples; the spinner starts there and has no upper
				// bound.
				spinner.setModel(new SpinnerNumberModel(new Integer(2),
						new Integer(2), null, new Integer(1)));
				
				JLabel length = new JLabel( " samples" );
				
				line.add(groupName);
				line.add(groupTextField);
				line.add(spinner);
				line.add(length);
				
				groupNames.add(groupTextField);
				groupSizeSpinners.add( spinner );
				
				groupsPanel.add(line);
			}
			scrollPane.add(groupsPanel);
			scrollPane.setViewportView(groupsPanel);
			// Disabled so that a second press cannot append another set of rows to the lists;
			// reset enables it again.
			createGroupsButton.setEnabled(false);
		}

	}

	public String getFactorName() {
		// A blank or whitespace-only entry falls back to "Treatment".
		String result = factorName.getText().trim();
		if ( result.isEmpty() ) {
			result = DEFAULT_FACTOR_NAME;
		}
		
		return result;
	}
	
	public Map<String,Integer> getGroupSizes() {
		// Rebuilt from scratch on each call so that names edited since the last call leave no
		// stale keys.
		groupSizeMap.clear();
		int groups = groupNames.size();
		for (int i = 0; i < groups; i++) {
			String name = groupNames.get(i).getText().trim();
			if ( name.isEmpty() ) {
				// The fallback index has no padding, so a cleared first field yields "Group-1",
				// not the "Group-01" shown by default.
				name = "Group" + "-" + ( i + 1 );
			}
			int size = (int) groupSizeSpinners.get(i).getValue();
			// Because this is a TreeMap, entries come back sorted by name, and a repeated name
			// keeps only the last size: groups "A" with 3 and "A" with 4 give {A=4}. Before
			// "Create groups" is pressed the map is empty.
			groupSizeMap.put( name, size );
		}
		return groupSizeMap;
	}

	public String getSamplePrefix() {
		// Only valid in MSMLS mode, where the field exists; a blank entry falls back to "Compound
		// multiplex".
		String result = samplePrefixTextField.getText().trim();
		if ( result.isEmpty() ) {
			result = DEFAULT_MULTIPLEX_PREFIX;
		}
		
		return result;
	}

	public int getPlexSampleCount() {
		return (int)plexSampleNumberSpinner.getValue();
	}

	public void updateSamplePrefix( ProjectType projectType ) {
		if ( BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER) ) {
			// The prefix field is only built in MSMLS mode, so this guard turns the call into a
			// no-op in cluster-finder mode.
			if ( samplePrefixTextField != null ) {
				samplePrefixTextField.setText( DEFAULT_SAMPLE_PREFIX );
			}
		}
		if ( BuildInfo.APPLICATION.equals( RunMode.RUN_MSMLS ) ) {
			// projectType must be non-null here; any type other than the two MSMLS ones leaves the
			// prefix unchanged.
			if ( projectType.equals(ProjectType.MSMLS_SAMPLE_ANALYSIS) ) {
				samplePrefixTextField.setText( DEFAULT_SAMPLE_PREFIX );
			}
			if ( projectType.equals(ProjectType.MSMLS_LIBRARY_GENERATION) ) {
				samplePrefixTextField.setText( DEFAULT_MULTIPLEX_PREFIX );
			}
		}

	}

	public void reset() {
		// groupsPanel is null until "Create groups" has been pressed once.
		if ( groupsPanel != null ) {
			groupsPanel.removeAll();
			scrollPane.remove(groupsPanel);
		}
		factorName.setText(DEFAULT_FACTOR_NAME);
		// Both lists are emptied together so they stay aligned for the next "Create groups".
		groupNames.clear();
		groupSizeSpinners.clear();
		groupSizeMap.clear();
		createGroupsButton.setEnabled(true);
		groupNumberSpinner.setValue(2);

		revalidate();
		repaint();
	}

}
