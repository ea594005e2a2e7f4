/*
 * Modal dialog shown before an untargeted, targeted or semi-targeted TruQuant IROA search. It lets
 * the user choose which of the assay's existing results to clear. Four check boxes cover discovery
 * results, targeted results and the correlation analyses for each, and updateCheckBoxStates
 * presets and locks them from what the project already holds. The run button's label and action
 * command depend on the search type and the newSearch flag. Its click goes to the listener passed
 * in, which can read the choices back through the four isClear getters.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class RunAnalysisDialog extends JDialog {

	private static final long serialVersionUID = -6825198139942508794L;
	private static final Icon processingIcon = SwingComponents.loadSizedIcon("processingMethod", 32);

	private JPanel optionsPanel;

	private JCheckBox chckbxClearUntargetedResults;
	private JCheckBox chckbxClearTargetedResults;
	private JCheckBox chckbxClearUntargetedCorrAnalysis;
	private JCheckBox chckbxClearTargetedCorrAnalysis;
	private JButton btnRunAnalysis;

	private SearchType searchType;
	/**
	 * Used only by updateCheckBoxStates. Both result maps must hold an entry for this assay,
	 * because isEmpty is called on each lookup without a null check.
	 */
	private ClusterFinderProject project;
	private AssayMethod assay;

	public RunAnalysisDialog(
			final SearchType searchType, 
			final ClusterFinderProject proj, 
			final AssayMethod assay, 
			final ActionListener actionListener, 
			final boolean newSearch) {

		this.searchType = searchType;
		this.project = proj;
		this.assay = assay;

		setTitle("Run " + searchType.getName() + " analysis");

		setModalityType(ModalityType.APPLICATION_MODAL);
		setIconImage(((ImageIcon)processingIcon).getImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(new Dimension(600, 250));
		setPreferredSize(new Dimension(600, 250));
		getContentPane().setLayout(new BorderLayout(0, 0));

		optionsPanel = new JPanel();
		optionsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gbl_optionsPanel = new GridBagLayout();
		gbl_optionsPanel.columnWidths = new int[]{0, 0};
		gbl_optionsPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_optionsPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_optionsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		optionsPanel.setLayout(gbl_optionsPanel);

		getContentPane().add(optionsPanel, BorderLayout.CENTER);

		chckbxClearUntargetedResults = new JCheckBox("Clear current discovery IROA and IS only results");
		final GridBagConstraints gbc_chckbxClearUntargetedResults = new GridBagConstraints();
		gbc_chckbxClearUntargetedResults.anchor = GridBagConstraints.WEST;
		gbc_chckbxClearUntargetedResults.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxClearUntargetedResults.gridx = 0;
		gbc_chckbxClearUntargetedResults.gridy = 0;
		optionsPanel.add(chckbxClearUntargetedResults, gbc_chckbxClearUntargetedResults);

		chckbxClearTargetedResults = new JCheckBox("Clear targeted IROA results");
		final GridBagConstraints gbc_chckbxClearTargetedResults = new GridBagConstraints();
		gbc_chckbxClearTargetedResults.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxClearTargetedResults.anchor = GridBagConstraints.WEST;
		gbc_chckbxClearTargetedResults.gridx = 0;
		gbc_chckbxClearTargetedResults.gridy = 1;
		optionsPanel.add(chckbxClearTargetedResults, gbc_chckbxClearTargetedResults);

		chckbxClearUntargetedCorrAnalysis = new JCheckBox("Clear discovery IROA peak correlation analysis results");
		final GridBagConstraints gbc_chckbxClearUntargetedCorrAnalysis = new GridBagConstraints();
		gbc_chckbxClearUntargetedCorrAnalysis.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxClearUntargetedCorrAnalysis.anchor = GridBagConstraints.WEST;
		gbc_chckbxClearUntargetedCorrAnalysis.gridx = 0;
		gbc_chckbxClearUntargetedCorrAnalysis.gridy = 2;
		optionsPanel.add(chckbxClearUntargetedCorrAnalysis, gbc_chckbxClearUntargetedCorrAnalysis);

		chckbxClearTargetedCorrAnalysis = new JCheckBox("Clear targeted peak correlation analysis results");
		final GridBagConstraints gbc_chckbxClearTargetedCorrAnalysis = new GridBagConstraints();
		gbc_chckbxClearTargetedCorrAnalysis.anchor = GridBagConstraints.WEST;
		gbc_chckbxClearTargetedCorrAnalysis.gridx = 0;
		gbc_chckbxClearTargetedCorrAnalysis.gridy = 3;
		optionsPanel.add(chckbxClearTargetedCorrAnalysis, gbc_chckbxClearTargetedCorrAnalysis);

		final JPanel buttonsPanel = new JPanel();
		((FlowLayout) buttonsPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		final JButton btnCancel = new JButton("Cancel");
		buttonsPanel.add(btnCancel);

		// Stays empty for any other search type, which leaves the run button with no label and an
		// empty action command.
		String ButtonCommand = "";

		if(searchType.equals(SearchType.UNTARGETED_IROA)){
			// newSearch is read only for untargeted searches. For example, UNTARGETED_IROA with
			// newSearch true gives the name of
			// CLEAR_RESULTS_AND_RUN_IROA_SEARCH_WITH_REINTEGRATION, and with false gives
			// CLEAR_RESULTS_AND_RUN_IROA_SEARCH.
			if(newSearch){
				ButtonCommand = ClusterFinderCommand.CLEAR_RESULTS_AND_RUN_IROA_SEARCH_WITH_REINTEGRATION.getName();
			}else{
				ButtonCommand = ClusterFinderCommand.CLEAR_RESULTS_AND_RUN_IROA_SEARCH.getName();
			}
		}

		// These checks compare against distinct constants, so at most one of them sets the
		// command.
		if(searchType.equals(SearchType.TARGETED_IROA)){
			ButtonCommand = ClusterFinderCommand.FINISH_TARGETED_SEARCH_SETUP.getName();
		}

		if(searchType.equals(SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT)){
			ButtonCommand = ClusterFinderCommand.FINISH_TARGETED_TRU_QUANT_SEARCH_SETUP.getName();
		}

		btnRunAnalysis = new JButton(ButtonCommand);
		SwingComponents.applyFontAndColor(btnRunAnalysis, null, Font.BOLD);
		btnRunAnalysis.setActionCommand(ButtonCommand);
		// Enter also fires this button, because it is made the root pane's default button below.
		btnRunAnalysis.addActionListener(actionListener);
		buttonsPanel.add(btnRunAnalysis);

		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final ActionListener escAction = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				dispose();
			}
		};
		btnCancel.addActionListener(escAction);

		final JRootPane rootPane = SwingUtilities.getRootPane(btnRunAnalysis);
		rootPane.registerKeyboardAction(escAction, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(btnRunAnalysis);

		// Must run after all four check boxes exist and before pack, so the final layout reflects
		// their enabled states.
		updateCheckBoxStates();

		pack();
	}

	/**
	 * Works in three passes, in this order: rules for untargeted searches, rules for targeted and
	 * semi-targeted searches, then a pass that unticks and disables every box whose results are
	 * empty. The last pass runs after the others, so it overrides them. Example: an untargeted
	 * search with discovery and targeted results but no correlation results leaves the discovery
	 * box ticked and locked, the targeted box ticked but editable, and both correlation boxes
	 * unticked and disabled.
	 */
	private void updateCheckBoxStates() {

		// to run a new untargeted search
		if(searchType.equals(SearchType.UNTARGETED_IROA)){

			// A new untargeted search forces existing discovery results and their correlation
			// analysis to be cleared: the boxes are ticked and locked. Targeted results below are
			// only pre-ticked, so the user may keep them.
			if(!(project.getUntargetedResultsMap().get(assay).isEmpty())){
				chckbxClearUntargetedResults.setSelected(true);
				chckbxClearUntargetedResults.setEnabled(false);			
			}

			if(!(project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).isEmpty())){
				chckbxClearUntargetedCorrAnalysis.setSelected(true);
				chckbxClearUntargetedCorrAnalysis.setEnabled(false);
			}

			if(!(project.getTargetedResultsMap().get(assay).isEmpty())){
				chckbxClearTargetedResults.setSelected(true);
			}

			if(!(project.getCorrelationAnalysisResults(assay, SearchType.TARGETED_IROA).isEmpty())){
				chckbxClearTargetedCorrAnalysis.setSelected(true);
			}
		}

		// starting a new search targeted search
		if(searchType.equals(SearchType.TARGETED_IROA) || searchType.equals(SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT)){
			// Targeted searches force their own results and correlation analysis to be cleared,
			// and keep discovery results by unticking and locking those boxes.
			if(!(project.getTargetedResultsMap().get(assay).isEmpty())){
				chckbxClearTargetedResults.setSelected(true);
				chckbxClearTargetedResults.setEnabled(false);		
			}

			if(!(project.getCorrelationAnalysisResults(assay, SearchType.TARGETED_IROA).isEmpty())){
				chckbxClearTargetedCorrAnalysis.setSelected(true);
				chckbxClearTargetedCorrAnalysis.setEnabled(false);
			}

			if(!(project.getUntargetedResultsMap().get(assay).isEmpty())){
				chckbxClearUntargetedResults.setSelected(false);	
				chckbxClearUntargetedResults.setEnabled(false);
			}

			if(!(project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).isEmpty())){
				chckbxClearUntargetedCorrAnalysis.setSelected(false);
				chckbxClearUntargetedCorrAnalysis.setEnabled(false);
			}
		}


		// Nothing to clear: a box for empty results is unticked and disabled for every search
		// type.
		if((project.getUntargetedResultsMap().get(assay).isEmpty())){
			chckbxClearUntargetedResults.setSelected(false);
			chckbxClearUntargetedResults.setEnabled(false);
		}

		if((project.getTargetedResultsMap().get(assay).isEmpty())){
			chckbxClearTargetedResults.setSelected(false);
			chckbxClearTargetedResults.setEnabled(false);
		}

		if((project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).isEmpty())){
			chckbxClearUntargetedCorrAnalysis.setSelected(false);
			chckbxClearUntargetedCorrAnalysis.setEnabled(false);
		}

		if((project.getCorrelationAnalysisResults(assay, SearchType.TARGETED_IROA).isEmpty())){
			chckbxClearTargetedCorrAnalysis.setSelected(false);
			chckbxClearTargetedCorrAnalysis.setEnabled(false);
		}

	}

	// checkbox getters
	public boolean isClearUntargetedResults() {
		// Returns the state at call time, including the user's edits. Disabled boxes keep the
		// value updateCheckBoxStates forced.
		return chckbxClearUntargetedResults.isSelected();
	}

	public boolean isClearTargetedResults() {
		return chckbxClearTargetedResults.isSelected();
	}

	public boolean isClearUntargetedCorrAnalysis() {
		return chckbxClearUntargetedCorrAnalysis.isSelected();
	}

	public boolean isClearTargetedCorrAnalysis() {
		return chckbxClearTargetedCorrAnalysis.isSelected();
	}
}
