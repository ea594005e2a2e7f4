/*
 * Modal dialog that collects the settings for an IROA MSMS fragment analysis, fills them from user
 * preferences when built and writes them back when it closes. The constructor lays out the fields,
 * gives the run button the caller's listener and the RUN_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND
 * action command, and ends with loadPreferences. The caller's listener reads the values through
 * the getters, which parse the current field text on each call. Cancel, Escape and the window
 * close button all end in dispose, which runs savePreferences first, so the last entered values
 * become the next defaults. The re-extract checkbox is neither restored nor saved and starts
 * unchecked.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Stores every setting under the user-root node PREFERENCES_NODE; the fragment mass error is
 * stored under PATTERN_MASS_ERROR_KEY.
 */
public class IroaMsmsAnalysisSetupDialog extends JDialog implements
		PreferencesHandler {

	private static final long serialVersionUID = -7183750475740153612L;
	/**
	 * Loaded once when the class is initialized and shared by every dialog instance.
	 */
	private static final Icon ICON = SwingComponents.loadSizedIcon(
			"analyzeMsms", 32);
	private JFormattedTextField formulaMassErrorTextField;
	private JFormattedTextField fragmentMassErrorTextField;
	private JButton searchButton;
	/**
	 * Holds the node last passed to setPreferences; savePreferences replaces it with the
	 * PREFERENCES_NODE node before writing.
	 */
	private Preferences preferences;
	private JComboBox errorTypeComboBox;
	private JComboBox precursorMassErrorTypeComboBox;
	private JFormattedTextField maxRiDifferenceTextField;

	public static final String PREFERENCES_NODE = "com.solleren.IroaMsmsPatternAnalysisSetupDilaog";

	/**
	 * Stored values are found by these exact key strings, so changing a string makes
	 * setPreferences fall back to its default for that setting.
	 */
	public static final String PATTERN_MASS_ERROR_KEY = "PATTERN_MASS_ERROR";
	public static final String FRAGMENT_MASS_ERROR_TYPE_KEY = "FRAGMENT_MASS_ERROR_TYPE";
	public static final String FORMULA_MASS_ERROR_KEY = "FORMULA_MASS_ERROR";
	public static final String MAX_RI_DIFFERENCE_KEY = "MAX_RI_DIFFERENCE";
	public static final String MSMS_RELATIVE_INTENSITY_CUTOFF_KEY = "MSMS_RELATIVE_INTENSITY_CUTOOF";
	public static final String PRECURSOR_MASS_ERROR_TYPE_KEY = "PRECURSOR_MASS_ERROR_TYPE";
	public static final String MSMS_PRECURSOR_MASS_ERROR_KEY = "MSMS_PRECURSOR_MASS_ERROR";
	public static final String MFG_UPPER_MASS_CUTOFF_KEY = "MFG_UPPER_MASS_CUTOFF";
 	
	private JCheckBox reextractMSMSCheckBox;
	private JFormattedTextField precursorMzToleranceTextField;
	private JFormattedTextField riCutoffTextField;
	private JFormattedTextField mfgUpperMassCutoffTextField;
	/**
	 * Kept as given and returned by isSelectedOnly; nothing in the dialog changes its fields or
	 * layout based on it.
	 */
	private boolean selectedOnly;
	
	public IroaMsmsAnalysisSetupDialog(ActionListener listener, boolean selectedOnly) {
		this.selectedOnly = selectedOnly;
		// pack at the end of the constructor honours this preferred size, so the dialog opens at
		// 550 by 360 pixels.
		setPreferredSize(new Dimension(550, 360));
		setTitle("Analyze IROA MSMS fragments");
		// With application modality, a caller's setVisible(true) blocks until the dialog is
		// disposed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setIconImage(((ImageIcon) ICON).getImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		GridBagLayout mainLayout = new GridBagLayout();
		mainLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		mainLayout.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		// The three real columns share extra width equally; the trailing Double.MIN_VALUE entries
		// keep the spare column and row from taking space.
		mainLayout.columnWeights = new double[] { 1.0, 1.0, 1.0,
				Double.MIN_VALUE };
		mainLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, Double.MIN_VALUE };
		mainPanel.setLayout(mainLayout);

		// Occupies row 0 of the main grid across all three columns; inside it the checkbox is in
		// row 0, row 1 is empty, precursor tolerance is row 2 and the intensity cutoff row 3.
		JPanel msmsPanel = new JPanel();
		msmsPanel.setBorder(new TitledBorder(
				UIManager.getBorder("TitledBorder.border"), "MSMS extraction",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0,
						0)));
		GridBagConstraints msmsPanelConstraints = new GridBagConstraints();
		msmsPanelConstraints.gridwidth = 3;
		msmsPanelConstraints.insets = new Insets(0, 0, 5, 0);
		msmsPanelConstraints.fill = GridBagConstraints.BOTH;
		msmsPanelConstraints.gridx = 0;
		msmsPanelConstraints.gridy = 0;
		mainPanel.add(msmsPanel, msmsPanelConstraints );
		GridBagLayout msmsLayout = new GridBagLayout();
		msmsLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		msmsLayout.rowHeights = new int[] { 0, 0, 0, 0, 0 };
		msmsLayout.columnWeights = new double[] { 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		msmsLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		msmsPanel.setLayout(msmsLayout);

		reextractMSMSCheckBox = new JCheckBox("Re-extract MSMS");
		GridBagConstraints reextractConstraints = new GridBagConstraints();
		reextractConstraints.anchor = GridBagConstraints.WEST;
		reextractConstraints.insets = new Insets(0, 0, 5, 5);
		reextractConstraints.gridx = 0;
		reextractConstraints.gridy = 0;
		msmsPanel.add(reextractMSMSCheckBox, reextractConstraints);

		JLabel precursorMzLabel = new JLabel("Precursor M/Z tolerance");
		GridBagConstraints precursorMzLabelConstraints = new GridBagConstraints();
		precursorMzLabelConstraints.insets = new Insets(0, 0, 5, 5);
		precursorMzLabelConstraints.anchor = GridBagConstraints.EAST;
		precursorMzLabelConstraints.gridx = 0;
		precursorMzLabelConstraints.gridy = 2;
		msmsPanel.add(precursorMzLabel, precursorMzLabelConstraints );

		// Number and unit are split: this field holds the tolerance, and the combo box beside it
		// says whether it is ppm or another MassErrorType.
		precursorMzToleranceTextField = new JFormattedTextField(
				ClusterFinderConfiguration.getPpmFormat());
		precursorMzToleranceTextField.setMinimumSize(new Dimension(80, 20));
		precursorMzToleranceTextField.setColumns(6);
		GridBagConstraints precursorMzFieldConstraints = new GridBagConstraints();
		precursorMzFieldConstraints.insets = new Insets(0, 0, 5, 5);
		precursorMzFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		precursorMzFieldConstraints.gridx = 1;
		precursorMzFieldConstraints.gridy = 2;
		msmsPanel.add(precursorMzToleranceTextField, precursorMzFieldConstraints );

		precursorMassErrorTypeComboBox = new JComboBox(new DefaultComboBoxModel(
				MassErrorType.values()));
		GridBagConstraints precursorTypeConstraints = new GridBagConstraints();
		precursorTypeConstraints.insets = new Insets(0, 0, 5, 0);
		precursorTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
		precursorTypeConstraints.gridx = 2;
		precursorTypeConstraints.gridy = 2;
		msmsPanel.add(precursorMassErrorTypeComboBox, precursorTypeConstraints );

		JLabel riCutoffLabel = new JLabel("Relative intensity cutoff for MSMS lookup");
		GridBagConstraints riCutoffLabelConstraints = new GridBagConstraints();
		riCutoffLabelConstraints.insets = new Insets(0, 0, 0, 5);
		riCutoffLabelConstraints.anchor = GridBagConstraints.EAST;
		riCutoffLabelConstraints.gridx = 0;
		riCutoffLabelConstraints.gridy = 3;
		msmsPanel.add(riCutoffLabel, riCutoffLabelConstraints);

		riCutoffTextField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		riCutoffTextField.setMinimumSize(new Dimension(80, 20));
		riCutoffTextField.setColumns(6);
		GridBagConstraints riCutoffFieldConstraints = new GridBagConstraints();
		riCutoffFieldConstraints.insets = new Insets(0, 0, 0, 5);
		riCutoffFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		riCutoffFieldConstraints.gridx = 1;
		riCutoffFieldConstraints.gridy = 3;
		msmsPanel.add(riCutoffTextField, riCutoffFieldConstraints);

		// Only a hint; no check in this class keeps the cutoff within 0 to 1.
		JLabel riRangeLabel = new JLabel("(0.0 ~ 1.0)");
		GridBagConstraints riRangeLabelConstraints = new GridBagConstraints();
		riRangeLabelConstraints.anchor = GridBagConstraints.WEST;
		riRangeLabelConstraints.gridx = 2;
		riRangeLabelConstraints.gridy = 3;
		msmsPanel.add(riRangeLabel, riRangeLabelConstraints);

		// Main grid rows below the MSMS panel: 1 fragment error, 2 formula error, 3 upper mass
		// cutoff, 4 warning, 5 intensity difference, 6 buttons.
		JLabel fragmentMassErrorLabel = new JLabel(
				"Mass error for fragment identification");
		GridBagConstraints fragmentMassErrorLabelConstraints = new GridBagConstraints();
		fragmentMassErrorLabelConstraints.insets = new Insets(0, 0, 5, 5);
		fragmentMassErrorLabelConstraints.anchor = GridBagConstraints.EAST;
		fragmentMassErrorLabelConstraints.gridx = 0;
		fragmentMassErrorLabelConstraints.gridy = 1;
		mainPanel.add(fragmentMassErrorLabel, fragmentMassErrorLabelConstraints);

		fragmentMassErrorTextField = new JFormattedTextField(
				ClusterFinderConfiguration.getPpmFormat());
		fragmentMassErrorTextField.setColumns(10);
		GridBagConstraints fragmentMassErrorFieldConstraints = new GridBagConstraints();
		fragmentMassErrorFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		fragmentMassErrorFieldConstraints.insets = new Insets(0, 0, 5, 5);
		fragmentMassErrorFieldConstraints.gridx = 1;
		fragmentMassErrorFieldConstraints.gridy = 1;
		mainPanel.add(fragmentMassErrorTextField, fragmentMassErrorFieldConstraints);

		errorTypeComboBox = new JComboBox(new DefaultComboBoxModel(
				MassErrorType.values()));
		GridBagConstraints errorTypeConstraints = new GridBagConstraints();
		errorTypeConstraints.insets = new Insets(0, 0, 5, 0);
		errorTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
		errorTypeConstraints.gridx = 2;
		errorTypeConstraints.gridy = 1;
		mainPanel.add(errorTypeComboBox, errorTypeConstraints);

		JLabel formulaMassErrorLabel = new JLabel(
				"Mass error for formula generation, ppm");
		GridBagConstraints formulaMassErrorLabelConstraints = new GridBagConstraints();
		formulaMassErrorLabelConstraints.anchor = GridBagConstraints.EAST;
		formulaMassErrorLabelConstraints.insets = new Insets(0, 0, 5, 5);
		formulaMassErrorLabelConstraints.gridx = 0;
		formulaMassErrorLabelConstraints.gridy = 2;
		mainPanel.add(formulaMassErrorLabel, formulaMassErrorLabelConstraints);

		formulaMassErrorTextField = new JFormattedTextField(
				ClusterFinderConfiguration.getPpmFormat());
		formulaMassErrorTextField.setColumns(10);
		GridBagConstraints formulaMassErrorFieldConstraints = new GridBagConstraints();
		formulaMassErrorFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		formulaMassErrorFieldConstraints.insets = new Insets(0, 0, 5, 5);
		formulaMassErrorFieldConstraints.gridx = 1;
		formulaMassErrorFieldConstraints.gridy = 2;
		mainPanel
				.add(formulaMassErrorTextField, formulaMassErrorFieldConstraints);

		// Shared by the Cancel button and the Escape key binding, so both close the dialog the
		// same way and both save preferences.
		ActionListener cancelListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(cancelListener);

		JLabel mfgUpperMassCutoffLabel = new JLabel("Upper mass cutoff for formula generation");
		GridBagConstraints mfgUpperMassCutoffLabelConstraints = new GridBagConstraints();
		mfgUpperMassCutoffLabelConstraints.anchor = GridBagConstraints.EAST;
		mfgUpperMassCutoffLabelConstraints.insets = new Insets(0, 0, 5, 5);
		mfgUpperMassCutoffLabelConstraints.gridx = 0;
		mfgUpperMassCutoffLabelConstraints.gridy = 3;
		mainPanel.add(mfgUpperMassCutoffLabel, mfgUpperMassCutoffLabelConstraints);
		
		// INTEGER_FORMAT is declared further down but is static, so it is already set when any
		// constructor runs.
		mfgUpperMassCutoffTextField = new JFormattedTextField(INTEGER_FORMAT);
		GridBagConstraints mfgUpperMassCutoffFieldConstraints = new GridBagConstraints();
		mfgUpperMassCutoffFieldConstraints.insets = new Insets(0, 0, 5, 5);
		mfgUpperMassCutoffFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		mfgUpperMassCutoffFieldConstraints.gridx = 1;
		mfgUpperMassCutoffFieldConstraints.gridy = 3;
		mainPanel.add(mfgUpperMassCutoffTextField, mfgUpperMassCutoffFieldConstraints);
		
		// Warning text only; the entered cutoff is not checked or limited here.
		JLabel highMassWarningLabel = new JLabel("High mass cutoff may significantly increase the time for calculations!");
		highMassWarningLabel.setForeground(Color.RED);
		GridBagConstraints highMassWarningConstraints = new GridBagConstraints();
		highMassWarningConstraints.gridwidth = 3;
		highMassWarningConstraints.insets = new Insets(0, 0, 5, 5);
		highMassWarningConstraints.gridx = 0;
		highMassWarningConstraints.gridy = 4;
		mainPanel.add(highMassWarningLabel, highMassWarningConstraints);
		
		
		JLabel maxRiDifferenceLabel = new JLabel("Max relative intensity diff. C12/C13 (0~1)");
		GridBagConstraints maxRiDifferenceLabelConstraints = new GridBagConstraints();
		maxRiDifferenceLabelConstraints.anchor = GridBagConstraints.EAST;
		maxRiDifferenceLabelConstraints.insets = new Insets(0, 0, 5, 5);
		maxRiDifferenceLabelConstraints.gridx = 0;
		maxRiDifferenceLabelConstraints.gridy = 5;
		mainPanel.add(maxRiDifferenceLabel, maxRiDifferenceLabelConstraints);

		maxRiDifferenceTextField = new JFormattedTextField(
				ClusterFinderConfiguration.getPpmFormat());
		GridBagConstraints maxRiDifferenceFieldConstraints = new GridBagConstraints();
		maxRiDifferenceFieldConstraints.insets = new Insets(0, 0, 5, 5);
		maxRiDifferenceFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		maxRiDifferenceFieldConstraints.gridx = 1;
		maxRiDifferenceFieldConstraints.gridy = 5;
		mainPanel.add(maxRiDifferenceTextField, maxRiDifferenceFieldConstraints);
		
		GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
		cancelButtonConstraints.anchor = GridBagConstraints.EAST;
		cancelButtonConstraints.insets = new Insets(0, 0, 0, 5);
		cancelButtonConstraints.gridx = 0;
		cancelButtonConstraints.gridy = 6;
		mainPanel.add(cancelButton, cancelButtonConstraints);

		// The dialog does not close itself on run; the caller's listener receives the event, reads
		// the getters and decides when to dispose.
		searchButton = new JButton("Run  analysis ...");
		searchButton
				.setActionCommand(ClusterFinderCommand.RUN_IROA_MSMS_FRAGMENT_ANALYSIS_COMMAND
						.getName());
		searchButton.addActionListener(listener);
		GridBagConstraints searchButtonConstraints = new GridBagConstraints();
		searchButtonConstraints.gridwidth = 2;
		searchButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
		searchButtonConstraints.gridx = 1;
		searchButtonConstraints.gridy = 6;
		mainPanel.add(searchButton, searchButtonConstraints);
		
		// Finds the dialog's root pane because the button is already inside the content pane at
		// this point.
		JRootPane rootPane = SwingUtilities.getRootPane(searchButton);
		// Pressing Enter anywhere in the dialog fires the run button.
		rootPane.setDefaultButton(searchButton);
		
		// Escape works from any focused component in the window and runs the same dispose path as
		// Cancel.
		rootPane.registerKeyboardAction(cancelListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Must come after every field is created, since setPreferences writes into all of them;
		// pack follows so loaded text counts toward sizes.
		loadPreferences();
		pack();
	}

	@Override
	public void dispose() {
		// Runs before the window is released, so closing by any route still stores the current
		// entries.
		try {
			savePreferences();
		} catch (NumberFormatException e) {
			// Saving stops at the first field whose text does not parse as a number.
		}
		super.dispose();
	}
	
	public boolean isReextractMsms() {
		return reextractMSMSCheckBox.isSelected();
	}
	
	public MassErrorType getPrecursorMassErrorType() {
		return (MassErrorType) precursorMassErrorTypeComboBox.getSelectedItem();
	}

	/**
	 * Parses the raw field text rather than the formatted value; empty or non-numeric text throws
	 * NumberFormatException, so callers should read only after checking the field is filled. For
	 * example "50" gives 50.0.
	 */
	public double getPrecursorMzTolerance() {
		return Double.valueOf( precursorMzToleranceTextField.getText() );
	}
	
	public double getRiCutoff() {
		return Double.valueOf( riCutoffTextField.getText() );
	}
	
	public double getFragmentMassError() {
		return Double.valueOf( fragmentMassErrorTextField.getText() );
	}
	
	public MassErrorType getFragmentMassErrorType() {
		return (MassErrorType) errorTypeComboBox.getSelectedItem();
	}
	
	public double getFormulaMassError() {
		return Double.valueOf( formulaMassErrorTextField.getText() );
	}
	
	public double getMaxRiDifference() {
		return Double.valueOf( maxRiDifferenceTextField.getText() );
	}

	/**
	 * Shown with INTEGER_FORMAT but parsed as a double, so "400" returns 400.0.
	 */
	public double getMfgUpperMassCutoff() {
		return Double.valueOf( mfgUpperMassCutoffTextField.getText() );
	}

	@Override
	public void loadPreferences() {
		// Always reads from the fixed user-root node, so every dialog instance shares the same
		// stored settings.
		setPreferences( Preferences.userRoot().node(PREFERENCES_NODE) );
	}
	
	public boolean isSelectedOnly() {
		return selectedOnly;
	}

	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		// A missing key falls back to the name of MassErrorType.ppm, which getTypeByName maps back
		// to an enum value for the combo box.
		MassErrorType typeByName = MassErrorType.getTypeByName(this.preferences.get(PRECURSOR_MASS_ERROR_TYPE_KEY, MassErrorType.ppm.name()));
		precursorMassErrorTypeComboBox.setSelectedItem(typeByName );
		
		// Defaults when a key is missing: precursor tolerance 50.0, intensity cutoff 0.3, formula
		// error 5.0, fragment error 20.0, intensity difference 0.2, upper cutoff 400.
		precursorMzToleranceTextField.setText(
				ClusterFinderConfiguration.getPpmFormat().format(
						this.preferences.getDouble(MSMS_PRECURSOR_MASS_ERROR_KEY, 50.0)));
		
		riCutoffTextField.setText(
				ClusterFinderConfiguration.getPpmFormat().format(
						this.preferences.getDouble(MSMS_RELATIVE_INTENSITY_CUTOFF_KEY , 0.3)));
		
		formulaMassErrorTextField.setText(
				ClusterFinderConfiguration.getPpmFormat().format(
						this.preferences.getDouble(FORMULA_MASS_ERROR_KEY, 5.0)));

		fragmentMassErrorTextField.setText(
				ClusterFinderConfiguration.getPpmFormat().format(
						this.preferences.getDouble(PATTERN_MASS_ERROR_KEY, 20.0)));
		
		errorTypeComboBox.setSelectedItem(MassErrorType.getTypeByName(this.preferences.get(FRAGMENT_MASS_ERROR_TYPE_KEY, MassErrorType.ppm.name())));

		maxRiDifferenceTextField.setText(
				ClusterFinderConfiguration.getPpmFormat().format(
						this.preferences.getDouble(MAX_RI_DIFFERENCE_KEY, 0.2)));
		
		// The "###" pattern drops the fraction with half-even rounding: 400.6 shows as "401" and
		// 400.5 as "400".
		mfgUpperMassCutoffTextField.setText(
				INTEGER_FORMAT.format(this.preferences.getDouble(MFG_UPPER_MASS_CUTOFF_KEY, 400.0)));
	}

	/**
	 * Pattern with no decimal places, used both to display and to parse the upper mass cutoff
	 * field.
	 */
	private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("###");

	
	@Override
	public void savePreferences() {
		// Writes to the PREFERENCES_NODE node even if setPreferences was given a different node.
		preferences = Preferences.userRoot().node(PREFERENCES_NODE);
		
		// Type selections are always written; each number is written only when its field is
		// non-blank, so clearing a field keeps the previously stored value.
		preferences.put(PRECURSOR_MASS_ERROR_TYPE_KEY, getPrecursorMassErrorType().name());
		if( !precursorMzToleranceTextField.getText().trim().isEmpty() ) {
			preferences.putDouble(MSMS_PRECURSOR_MASS_ERROR_KEY, getPrecursorMzTolerance());
		}
		if( !riCutoffTextField.getText().trim().isEmpty() ) {
			preferences.putDouble(MSMS_RELATIVE_INTENSITY_CUTOFF_KEY, getRiCutoff());
		}
		if( !formulaMassErrorTextField.getText().trim().isEmpty() ) {
			preferences.putDouble(FORMULA_MASS_ERROR_KEY, getFormulaMassError());
		}
		if( !fragmentMassErrorTextField.getText().trim().isEmpty() ) {
			preferences.putDouble(PATTERN_MASS_ERROR_KEY, getFragmentMassError());
		}
		preferences.put(FRAGMENT_MASS_ERROR_TYPE_KEY, getFragmentMassErrorType().name());
		
		if( !maxRiDifferenceTextField.getText().trim().isEmpty() ) {
			preferences.putDouble(MAX_RI_DIFFERENCE_KEY, getMaxRiDifference());
		}
		if( !mfgUpperMassCutoffTextField.getText().trim().isEmpty() ) {
			preferences.putDouble(MFG_UPPER_MASS_CUTOFF_KEY, getMfgUpperMassCutoff());
		}
	}
}
