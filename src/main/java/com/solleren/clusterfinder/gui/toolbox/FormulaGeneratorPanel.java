/*
 * Builds a formula generator panel in which the user enters a measured m/z, a ppm tolerance, an
 * adduct and element limits. On Generate, the inputs are turned into CDK tolerance and element
 * rules, and a FormulaGenerationTask is queued on the main window. The panel listens to that task.
 * When the task reports FINISHED, it stops listening and loads the formulas into the result table
 * through a progress dialog. The m/z and adduct shown with the results are the ones stored when
 * the task was started. The ppm tolerance is read from user preferences on construction and
 * written back by savePreferences. The elements table is held statically, so the static accessors
 * reach the table of the most recently constructed panel.
 */
package com.solleren.clusterfinder.gui.toolbox;

import com.solleren.clusterfinder.analysis.formula.FormulaGenerationTask;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ModificationSelector;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.formula.rules.ToleranceRangeRule;
import org.openscience.cdk.interfaces.IMolecularFormulaSet;

public class FormulaGeneratorPanel extends JPanel implements TaskListener,
		PreferencesHandler, ActionListener {
	private static final long serialVersionUID = -1258850605400073904L;
	private JFormattedTextField mzTextField;
	private JButton btnGenerate;

	private static final NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
	public static final DecimalFormat ppmFormat = ClusterFinderConfiguration.getPpmFormat();

	private JLabel lblErrorPpm;
	private JFormattedTextField ppmTextField;

	private Polarity activePolarity;

	// Preferences

	private static final String massErrorPpmKey = "MASS_ERROR_PPM";
	/**
	 * Used when no tolerance has been stored yet.
	 */
	private static final Double defaultMassErrorPpm = 20d;

	private JSplitPane splitPane;
	private JScrollPane elementsScrollPane;
	private JScrollPane resultsScrollPane;
	/**
	 * Set on the first paint, so the divider is placed only once.
	 */
	private boolean painted;
	private FormulaResultTable formulaResultTable;
	/**
	 * Static and reassigned by each constructor, so the static accessors need a panel to have been
	 * built first and always use the latest one.
	 */
	private static ElementsTable elementsTable;
	private JButton resetElementsButton;

	private Preferences preferences;

	/**
	 * Holds the stored tolerance only to fill the ppm field; generateFormulas reads the field into
	 * its own local instead.
	 */
	private double massErrorPpm;

	private ModificationSelector chemicalModificationSelector;

	private ProgressDialog loadingDialog;

	private JCheckBox validateFormulasCheckBox;

	// The m/z and adduct of the latest started generation, which its results are shown with
	private double generationMz;
	private ChemicalModification generationAdduct;

	/**
	 * Create the panel.
	 */
	public FormulaGeneratorPanel() {
		setLayout(new BorderLayout(0, 0));

		setPreferredSize(new Dimension(600, 550));
		painted = false;

		// Must run before the ppm field is filled, because that field's initial text comes from
		// massErrorPpm.
		loadPreferences();

		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(panel, BorderLayout.NORTH);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Only column 1, the m/z field, takes extra width when the panel widens.
		gbl_panel.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0 };
		gbl_panel.columnWidths = new int[] { 109, 0, 78, 97, 139 };
		gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0 };
		panel.setLayout(gbl_panel);

		JLabel lblInputMass = new JLabel("Input mass");
		lblInputMass.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblInputMass = new GridBagConstraints();
		gbc_lblInputMass.anchor = GridBagConstraints.EAST;
		gbc_lblInputMass.insets = new Insets(0, 0, 5, 5);
		gbc_lblInputMass.gridx = 0;
		gbc_lblInputMass.gridy = 0;
		panel.add(lblInputMass, gbc_lblInputMass);

		mzTextField = new JFormattedTextField(mzFormat);
		mzTextField.setColumns(10);
		GridBagConstraints gbc_mzTextField = new GridBagConstraints();
		gbc_mzTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_mzTextField.insets = new Insets(0, 0, 5, 5);
		gbc_mzTextField.gridx = 1;
		gbc_mzTextField.gridy = 0;
		panel.add(mzTextField, gbc_mzTextField);

		lblErrorPpm = new JLabel("Error, ppm");
		GridBagConstraints gbc_lblErrorPpm = new GridBagConstraints();
		gbc_lblErrorPpm.anchor = GridBagConstraints.EAST;
		gbc_lblErrorPpm.insets = new Insets(0, 0, 5, 5);
		gbc_lblErrorPpm.gridx = 2;
		gbc_lblErrorPpm.gridy = 0;
		panel.add(lblErrorPpm, gbc_lblErrorPpm);

		ppmTextField = new JFormattedTextField(ppmFormat);
		ppmTextField.setColumns(6);
		// Double.toString gives text such as "20.0", which Double.parseDouble can read back
		// unchanged.
		ppmTextField.setText(Double.toString(massErrorPpm));
		GridBagConstraints gbc_ppmTextField = new GridBagConstraints();
		gbc_ppmTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_ppmTextField.insets = new Insets(0, 0, 5, 5);
		gbc_ppmTextField.gridx = 3;
		gbc_ppmTextField.gridy = 0;
		panel.add(ppmTextField, gbc_ppmTextField);

		resetElementsButton = new JButton(ClusterFinderCommand.RESET_ELEMENTS_COMMAND.getName());
		resetElementsButton.setActionCommand(ClusterFinderCommand.RESET_ELEMENTS_COMMAND.getName());
		resetElementsButton.addActionListener(this);

		GridBagConstraints gbc_resetElementsButton = new GridBagConstraints();
		gbc_resetElementsButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_resetElementsButton.insets = new Insets(0, 0, 5, 0);
		gbc_resetElementsButton.gridx = 4;
		gbc_resetElementsButton.gridy = 0;
		panel.add(resetElementsButton, gbc_resetElementsButton);

		DefaultComboBoxModel<Polarity> polarityModel = new DefaultComboBoxModel<Polarity>(
				new Polarity[] { Polarity.Positive, Polarity.Negative });
		// Starts as Positive until setPolarity changes it.
		activePolarity = Polarity.Positive;

		chemicalModificationSelector = new ModificationSelector();

		GridBagConstraints gbc_polarityComboBox2 = new GridBagConstraints();
		// The adduct selector spans columns 1 to 4 of the second row, under the fields and the
		// reset button.
		gbc_polarityComboBox2.gridwidth = 4;
		gbc_polarityComboBox2.fill = GridBagConstraints.HORIZONTAL;
		gbc_polarityComboBox2.insets = new Insets(0, 0, 5, 0);
		gbc_polarityComboBox2.gridx = 1;
		gbc_polarityComboBox2.gridy = 1;
		panel.add(chemicalModificationSelector, gbc_polarityComboBox2);

		btnGenerate = new JButton(ClusterFinderCommand.GENERATE_FORMULA_COMMAND.getName());
		btnGenerate.setActionCommand(ClusterFinderCommand.GENERATE_FORMULA_COMMAND.getName());
		btnGenerate.addActionListener(this);

		validateFormulasCheckBox = new JCheckBox("Check formulas for plausibility");
		GridBagConstraints gbc_chckbxCheckFormulasFor = new GridBagConstraints();
		gbc_chckbxCheckFormulasFor.anchor = GridBagConstraints.WEST;
		gbc_chckbxCheckFormulasFor.gridwidth = 2;
		gbc_chckbxCheckFormulasFor.insets = new Insets(0, 0, 0, 5);
		gbc_chckbxCheckFormulasFor.gridx = 1;
		gbc_chckbxCheckFormulasFor.gridy = 2;
		panel.add(validateFormulasCheckBox, gbc_chckbxCheckFormulasFor);
		GridBagConstraints gbc_btnGenerate = new GridBagConstraints();
		gbc_btnGenerate.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnGenerate.anchor = GridBagConstraints.NORTH;
		gbc_btnGenerate.gridx = 4;
		gbc_btnGenerate.gridy = 2;
		panel.add(btnGenerate, gbc_btnGenerate);

		splitPane = new JSplitPane();
		splitPane.setDividerSize(2);

		add(splitPane, BorderLayout.CENTER);
		elementsTable = new ElementsTable();

		elementsScrollPane = new JScrollPane(elementsTable);
		elementsScrollPane.setViewportView(elementsTable);

		// Sized from the table's preferred viewport, so the split pane starts with room for the
		// table.
		elementsScrollPane.setPreferredSize(elementsTable.getPreferredScrollableViewportSize());
		splitPane.setLeftComponent(elementsScrollPane);

		formulaResultTable = new FormulaResultTable();

		resultsScrollPane = new JScrollPane(formulaResultTable);
		resultsScrollPane.setViewportView(formulaResultTable);

		resultsScrollPane.setPreferredSize(formulaResultTable.getPreferredScrollableViewportSize());
		splitPane.setRightComponent(resultsScrollPane);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Center the divider on the first paint, once the panel has a size
		if (!painted) {
			painted = true;
			splitPane.setDividerLocation(0.5);
			// A resize weight of 0.5 then shares any later change in size equally between the two
			// tables.
			splitPane.setResizeWeight(0.5);
		}
	}

	public void setInputMass(double newMz) {
		// Text is written through mzFormat, but generateFormulas reads it back with
		// Double.parseDouble, not through the format.
		mzTextField.setText(mzFormat.format(newMz));
	}

	/**
	 * The selector is updated first, so its adduct list follows the new polarity.
	 */
	public void setPolarity(Polarity newPolarity) {
		chemicalModificationSelector.setPolarity(newPolarity);
		this.activePolarity = newPolarity;
	}

	public void setAdduct(ChemicalModification newSelectedModification) {
		chemicalModificationSelector.setAdduct(newSelectedModification);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String com = e.getActionCommand();
		// Both commands are tested independently; a CDKException from generation is only printed,
		// and no dialog is shown.
		if (com.equals(ClusterFinderCommand.GENERATE_FORMULA_COMMAND.getName())) {
			try {
				generateFormulas();
			} catch (CDKException e1) {
				e1.printStackTrace();
			}
		}
		if (com.equals(ClusterFinderCommand.RESET_ELEMENTS_COMMAND.getName())) {
			try {
				ElementsTableModel elementsTableModel = (ElementsTableModel) elementsTable.getModel();
				// All rows are cleared before resetToDefaults refills them, so default rows are
				// not appended after the old ones.
				elementsTableModel.setRowCount(0);
				elementsTableModel.resetToDefaults();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Validates both fields, converts the m/z to a neutral mass using the selected adduct, and
	 * queues a task that searches within an absolute tolerance in mass units. Empty or non-numeric
	 * input shows an error dialog, and nothing is queued.
	 */
	public void generateFormulas() throws CDKException {
		if (mzTextField.getText().isEmpty()) {
			MessageDialogs.showError("Please specify the mass!", this);
			return;
		}
		if (ppmTextField.getText().isEmpty()) {
			MessageDialogs.showError("Please specify the mass error!", this);
			return;
		}

		double massErrorPpm;
		double inputMz;
		try {
			massErrorPpm = Double.parseDouble(ppmTextField.getText());
			inputMz = Double.parseDouble(mzTextField.getText());
		} catch (NumberFormatException e) {
			MessageDialogs.showError("The mass and the mass error must be plain numbers!", this);
			return;
		}
		double neutralMass = SpectrumUtils.toNeutralMass(inputMz, chemicalModificationSelector.getSelectedModification());
		// Turns the ppm tolerance into an absolute one from the upper bound of the range; for
		// example, were the range 500 ± 0.01 around a neutral mass of 500, massError would be
		// 0.01.
		double massError = SpectrumUtils.ppmRange(neutralMass, massErrorPpm).getMax() - neutralMass;

		ToleranceRangeRule massRule = new ToleranceRangeRule();
		// CDK's ToleranceRangeRule takes the target mass followed by the allowed deviation.
		massRule.setParameters(new Object[] { neutralMass, massError });

		ElementRule elementRule = elementsTable.getElementRule();
		boolean validate = validateFormulasCheckBox.isSelected();
		FormulaGenerationTask task = new FormulaGenerationTask(elementRule, massRule, neutralMass, validate);
		// Stored before queueing and overwritten by each new start, so the results of any task
		// that finishes are shown with the values of the latest start.
		generationMz = inputMz;
		generationAdduct = chemicalModificationSelector.getSelectedModification();
		// The listener is attached before the task is queued, so the FINISHED event cannot be
		// missed.
		task.addListener(this);
		MainWindow.getInstance().addTask(task);
	}

	/**
	 * Follows the same checks and flow as generateFormulas, but the target comes from
	 * toChargedMass using only the adduct's charge, not the full adduct.
	 */
	public void generateFormulasByCharge() throws CDKException {
		if (mzTextField.getText().isEmpty()) {
			MessageDialogs.showError("Please specify the mass!", this);
			return;
		}
		if (ppmTextField.getText().isEmpty()) {
			MessageDialogs.showError("Please specify the mass error!", this);
			return;
		}

		double massErrorPpm;
		double inputMz;
		try {
			massErrorPpm = Double.parseDouble(ppmTextField.getText());
			inputMz = Double.parseDouble(mzTextField.getText());
		} catch (NumberFormatException e) {
			MessageDialogs.showError("The mass and the mass error must be plain numbers!", this);
			return;
		}
		double neutralMz = SpectrumUtils.toChargedMass(inputMz,
				chemicalModificationSelector.getSelectedModification().getCharge());
		double massError = SpectrumUtils.ppmRange(neutralMz, massErrorPpm).getMax() - neutralMz;

		ToleranceRangeRule massRule = new ToleranceRangeRule();
		massRule.setParameters(new Object[] { neutralMz, massError });

		ElementRule elementRule = elementsTable.getElementRule();

		boolean validate = validateFormulasCheckBox.isSelected();
		FormulaGenerationTask task = new FormulaGenerationTask(elementRule, massRule, neutralMz, validate);
		generationMz = inputMz;
		generationAdduct = chemicalModificationSelector.getSelectedModification();
		task.addListener(this);
		MainWindow.getInstance().addTask(task);
	}

	@Override
	public void statusChanged(TaskStatusEvent taskStatusEvent) {
		// Only FINISHED is handled, and the listener is detached only then; for any other state
		// the panel stays registered.
		if (taskStatusEvent.getState() == TaskState.FINISHED) {
			((BaseTask) taskStatusEvent.getTask()).removeListener(this);
			// Exact class comparison, so a subclass of FormulaGenerationTask would not have its
			// results shown.
			if (taskStatusEvent.getTask().getClass().equals(FormulaGenerationTask.class)) {
				FormulaGenerationTask fgTask = (FormulaGenerationTask) taskStatusEvent.getTask();
				showFormulas(fgTask);
			}
		}
	}

	/**
	 * The results are shown with the m/z and adduct kept when the generation was started, so edits
	 * made while it runs do not change them.
	 */
	private synchronized void showFormulas(FormulaGenerationTask task) {
		IMolecularFormulaSet formulas = task.getFormulas();

		FormulaLoadingTask loadingTask = new FormulaLoadingTask(formulas, generationMz, generationAdduct);
		loadingDialog = new ProgressDialog("Loading formulas ...", formulaResultTable, loadingTask);
		loadingDialog.setLocationRelativeTo(this);
		loadingDialog.setVisible(true);
	}

	/**
	 * Carries the formulas with the stored m/z and adduct into the progress dialog, where
	 * doInBackground delegates to computeInBackground to fill the result table.
	 */
	class FormulaLoadingTask extends BackgroundTask {

		IMolecularFormulaSet formulas;
		ChemicalModification modification;
		double mz;

		public FormulaLoadingTask(IMolecularFormulaSet formulas, double mz,
				ChemicalModification modification) {
			super();
			this.formulas = formulas;
			this.modification = modification;
			this.mz = mz;
		}

		@Override
		public Object doInBackground() throws Exception {
			return computeInBackground();
		}

		@Override
		public Void computeInBackground() {
			formulaResultTable.displayFormulas(formulas, mz, modification);
			return null;
		}
	}

	/**
	 * Static pass-throughs to the shared elements table; they rely on at least one panel having
	 * been constructed.
	 */
	public static ElementRule getElementRule() {
		return elementsTable.getElementRule();
	}

	public static void setElementLimits(int row, int col) {
		elementsTable.setElementLimits(row, col);
	}

	public static int[] getMinElementCounts() {
		return elementsTable.getMinElementCounts();
	}

	public static int[] getMaxElementCounts() {
		return elementsTable.getMaxElementCounts();
	}

	@Override
	public void loadPreferences() {
		// The node is named after the class, so every instance reads and writes the same stored
		// tolerance.
		preferences = Preferences.userRoot().node(this.getClass().getName());
		this.massErrorPpm = preferences.getDouble(massErrorPpmKey, defaultMassErrorPpm);
	}

	@Override
	public void savePreferences() {
		preferences = Preferences.userRoot().node(this.getClass().getName());
		// Empty text leaves the stored value untouched; non-numeric text makes Double.parseDouble
		// throw here.
		if (!ppmTextField.getText().isEmpty()) {
			preferences.putDouble(massErrorPpmKey, Double.parseDouble(ppmTextField.getText()));
		}
	}

}
