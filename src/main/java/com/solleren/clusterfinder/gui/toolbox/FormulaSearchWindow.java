package com.solleren.clusterfinder.gui.toolbox;

import com.solleren.clusterfinder.analysis.formula.FormulaGenerationTask;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.formula.rules.ToleranceRangeRule;

/**
 * The MS toolbox window. The first tab holds the formula generator; the second searches formulas
 * for a given mass or mass difference with a given modification, optionally with a fixed number
 * of carbons, and is what the bin and correlation views fill in.
 */
public class FormulaSearchWindow extends JFrame {

	private static final long serialVersionUID = -5271826405651357032L;
	private static final Icon TOOLBOX_ICON = SwingComponents.loadSizedIcon("toolbox", 32);

	private JTabbedPane tabbedPane;
	private FormulaGeneratorPanel formulaGeneratorPanel;
	private MassSearchPanel massSearchPanel;

	public FormulaSearchWindow() {
		setTitle("MS toolbox");
		if (TOOLBOX_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) TOOLBOX_ICON).getImage());
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setPreferredSize(new Dimension(900, 650));
		setSize(new Dimension(900, 650));

		tabbedPane = new JTabbedPane();
		formulaGeneratorPanel = new FormulaGeneratorPanel();
		massSearchPanel = new MassSearchPanel();
		tabbedPane.addTab("Formula generator", formulaGeneratorPanel);
		tabbedPane.addTab("Formula search", massSearchPanel);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		pack();
	}

	public void showPrimaryTab() {
		tabbedPane.setSelectedIndex(0);
	}

	public void showSecondaryTab() {
		tabbedPane.setSelectedIndex(1);
	}

	/**
	 * Empties the mass search inputs and restores the default element limits.
	 */
	public void resetInput() {
		massSearchPanel.resetInput();
	}

	public void clearResults() {
		massSearchPanel.clearResults();
	}

	/**
	 * Empties the mass search inputs and its results.
	 */
	public void resetSearch() {
		resetInput();
		clearResults();
	}

	/**
	 * Fills in a mass difference to search with the given modification, without starting the
	 * search.
	 */
	public void setMassDifference(double massDifference, ChemicalModification modification) {
		setMassDifferenceWithCarbons(massDifference, modification, 0);
	}

	/**
	 * As setMassDifference, with the formulas restricted to the given number of carbons (0 for
	 * any).
	 */
	public void setMassDifferenceWithCarbons(double massDifference, ChemicalModification modification, int carbons) {
		massSearchPanel.setInput(massDifference, modification, carbons);
		showSecondaryTab();
	}

	/**
	 * Fills in the m/z, modification and carbon count of a feature to search formulas for.
	 */
	public void setSearchParameters(double mz, ChemicalModification modification, int carbons) {
		setMassDifferenceWithCarbons(mz, modification, carbons);
	}

	public void searchMassDifference(double massDifference, ChemicalModification modification) {
		searchMassDifference(massDifference, modification, 0);
	}

	/**
	 * Fills in the mass difference and starts the search.
	 */
	public void searchMassDifference(double massDifference, ChemicalModification modification, int carbons) {
		setMassDifferenceWithCarbons(massDifference, modification, carbons);
		massSearchPanel.search();
	}

	/**
	 * Mass (or mass difference) input with modification, tolerance and carbon count, its own
	 * element limits, and the candidate formulas.
	 */
	private class MassSearchPanel extends JPanel implements TaskListener {

		private static final long serialVersionUID = 1L;
		private static final double DEFAULT_PPM = 5d;

		private final NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
		private JFormattedTextField massTextField;
		private JFormattedTextField ppmTextField;
		private JLabel modificationLabel;
		private JSpinner carbonsSpinner;
		private ElementsTable elementsTable;
		private FormulaResultTable resultTable;
		private ChemicalModification modification;
		private double searchedMass;
		private ChemicalModification searchedModification;
		private FormulaGenerationTask runningTask;
		// The carbon limits a carbon count replaced, restored by a search for any carbons
		private ElementLimit carbonLimitBeforeFix;

		MassSearchPanel() {
			setLayout(new BorderLayout(0, 0));

			JPanel inputPanel = new JPanel(new GridBagLayout());
			inputPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			add(inputPanel, BorderLayout.NORTH);

			massTextField = new JFormattedTextField(mzFormat);
			massTextField.setColumns(10);
			addField(inputPanel, 0, 0, "Mass", massTextField);
			ppmTextField = new JFormattedTextField(FormulaGeneratorPanel.ppmFormat);
			ppmTextField.setColumns(6);
			ppmTextField.setValue(DEFAULT_PPM);
			addField(inputPanel, 2, 0, "Error, ppm", ppmTextField);
			modificationLabel = new JLabel();
			addField(inputPanel, 0, 1, "Modification", modificationLabel);
			carbonsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 200, 1));
			addField(inputPanel, 2, 1, "Carbons (0 = any)", carbonsSpinner);

			JButton searchButton = new JButton("Search formulas");
			searchButton.addActionListener(e -> search());
			GridBagConstraints gbcButton = new GridBagConstraints();
			gbcButton.gridx = 4;
			gbcButton.gridy = 1;
			inputPanel.add(searchButton, gbcButton);

			elementsTable = new ElementsTable();
			resultTable = new FormulaResultTable();
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					new JScrollPane(elementsTable), new JScrollPane(resultTable));
			splitPane.setDividerSize(2);
			splitPane.setResizeWeight(0.3);
			add(splitPane, BorderLayout.CENTER);
		}

		private void addField(JPanel panel, int x, int y, String label, Component field) {
			GridBagConstraints gbcLabel = new GridBagConstraints();
			gbcLabel.anchor = GridBagConstraints.EAST;
			gbcLabel.insets = new Insets(0, 0, 5, 5);
			gbcLabel.gridx = x;
			gbcLabel.gridy = y;
			panel.add(new JLabel(label), gbcLabel);

			GridBagConstraints gbcField = new GridBagConstraints();
			gbcField.fill = GridBagConstraints.HORIZONTAL;
			gbcField.weightx = 1.0;
			gbcField.insets = new Insets(0, 0, 5, 10);
			gbcField.gridx = x + 1;
			gbcField.gridy = y;
			panel.add(field, gbcField);
		}

		void setInput(double mass, ChemicalModification newModification, int carbons) {
			massTextField.setValue(mass);
			modification = newModification;
			modificationLabel.setText(newModification == null ? "none (neutral mass)" : newModification.getName());
			carbonsSpinner.setValue(Math.max(0, carbons));
		}

		void resetInput() {
			massTextField.setValue(null);
			modification = null;
			modificationLabel.setText("");
			carbonsSpinner.setValue(0);
			ppmTextField.setValue(DEFAULT_PPM);
			carbonLimitBeforeFix = null;
			try {
				((ElementsTableModel) elementsTable.getModel()).resetToDefaults();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void clearResults() {
			resultTable.clearTable();
		}

		/**
		 * Generates the formulas whose neutral mass matches the input within the tolerance; a
		 * carbon count fixes the carbons in the element table before the rule is built, and a
		 * later search for any carbons puts back the limits the count replaced.
		 */
		void search() {
			if (massTextField.getText().trim().isEmpty() || ppmTextField.getText().trim().isEmpty()) {
				MessageDialogs.showError("Please specify the mass and the mass error!", this);
				return;
			}
			try {
				massTextField.commitEdit();
				ppmTextField.commitEdit();
			} catch (ParseException e) {
				MessageDialogs.showError("The mass and the mass error must be numbers!", this);
				return;
			}
			double mass = ((Number) massTextField.getValue()).doubleValue();
			double ppm = ((Number) ppmTextField.getValue()).doubleValue();

			int carbons = ((Number) carbonsSpinner.getValue()).intValue();
			ElementsTableModel elementsModel = (ElementsTableModel) elementsTable.getModel();
			List<ElementLimit> limits = elementsModel.getElementLimits();
			for (int row = 0; row < limits.size(); row++) {
				if (!limits.get(row).getSymbol().equals("C"))
					continue;
				if (carbons > 0) {
					if (carbonLimitBeforeFix == null)
						carbonLimitBeforeFix = limits.get(row);
					elementsTable.setElementLimits(row, carbons);
				} else if (carbonLimitBeforeFix != null) {
					// The maximum goes first, so the minimum never ends above it.
					elementsModel.setValueAt(carbonLimitBeforeFix.isEnabled(), row, elementsModel.getColumnIndex(ElementsTableModel.ACTIVE_COLUMN));
					elementsModel.setValueAt(carbonLimitBeforeFix.getMax(), row, elementsModel.getColumnIndex(ElementsTableModel.MAX_COLUMN));
					elementsModel.setValueAt(carbonLimitBeforeFix.getMin(), row, elementsModel.getColumnIndex(ElementsTableModel.MIN_COLUMN));
					carbonLimitBeforeFix = null;
				}
			}

			double neutralMass = modification == null ? mass : SpectrumUtils.toNeutralMass(mass, modification);
			double massError = SpectrumUtils.ppmRange(neutralMass, ppm).getMax() - neutralMass;
			ToleranceRangeRule massRule = new ToleranceRangeRule();
			try {
				massRule.setParameters(new Object[] { neutralMass, massError });
			} catch (CDKException e) {
				MessageDialogs.showError("Invalid mass tolerance: " + e.getMessage(), this);
				return;
			}
			ElementRule elementRule = elementsTable.getElementRule();

			clearResults();
			searchedMass = mass;
			searchedModification = modification;
			runningTask = new FormulaGenerationTask(elementRule, massRule, neutralMass, false);
			runningTask.addListener(this);
			MainWindow.getTaskManager().addTask(runningTask);
		}

		@Override
		public void statusChanged(TaskStatusEvent event) {
			if (event.getState() != TaskState.FINISHED && event.getState() != TaskState.ERROR)
				return;

			((BaseTask) event.getTask()).removeListener(this);
			// Only the latest search is shown; a slower earlier one is dropped.
			if (event.getState() == TaskState.FINISHED && event.getTask() == runningTask) {
				FormulaGenerationTask task = runningTask;
				SwingUtilities.invokeLater(() -> resultTable.displayFormulas(task.getFormulas(), searchedMass, searchedModification));
			}
		}
	}
}
