/*
 * Builds a three-row form, fills it from the user's stored settings while it is constructed, and
 * writes the fields back to the same preferences node when the run button is pressed. The getters
 * read the widgets directly each time they are called, so the caller sees what is on screen at
 * that moment. The preferences field is the only state shared between loading and saving, and
 * savePreferences fetches the node again instead of relying on it.
 */
package com.solleren.clusterfinder.gui.manint;

import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog with the extraction settings for reintegrating a bin over a chosen retention time
 * range: the m/z window and its type, the smoothing filter width and the allowed relative error of
 * the isotope peak ratios. The run button stores the settings and sends REINTEGRATE_ACTIVE_BIN to
 * the listener passed to the constructor, which reads the getters and disposes the dialog.
 */
public class ReintegrationDialog extends JDialog implements PreferencesHandler {

	private static final long serialVersionUID = 6138826204377513493L;
	/**
	 * Loaded once at 32 pixels and shared by every dialog; the constructor casts it to ImageIcon
	 * to use its image as the window icon.
	 */
	private static final Icon manualIntegrationIcon = SwingComponents.loadSizedIcon("manualIntegration", 32);

	/**
	 * The node is named after the class's fully qualified name, so every dialog instance reads and
	 * writes one per-user set of settings that lasts across sessions.
	 */
	public static final String PREFERENCES_NODE = ReintegrationDialog.class.getName();
	/**
	 * Each key below gets its default in setPreferences when the node does not hold it yet.
	 */
	public static final String MASS_TOLERANCE_KEY = "MASS_TOLERANCE";
	public static final String MASS_ERROR_TYPE_KEY = "MASS_ERROR_TYPE";
	public static final String SMOOTHING_FILTER_WIDTH_KEY = "SMOOTHING_FILTER_WIDTH";
	public static final String PEAK_RATIO_TOLERANCE_KEY = "PEAK_RATIO_TOLERANCE";

	private Preferences preferences;
	private JFormattedTextField massToleranceField;
	private JComboBox<MassErrorType> massErrorTypeComboBox;
	private JSpinner smoothingWidthSpinner;
	private JFormattedTextField peakRatioToleranceField;

	public ReintegrationDialog(ActionListener actionListener) {
		setTitle("Reintegrate bin");
		setIconImage(((ImageIcon) manualIntegrationIcon).getImage());
		// Application-modal, so the caller's setVisible(true) blocks until the dialog is disposed
		// by the run listener, Cancel, Escape or the window's close button.
		setModalityType(ModalityType.APPLICATION_MODAL);
		// Closing through the title bar disposes the dialog without saving or notifying the
		// listener, the same as Cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(20, 20, 20, 20));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Three columns of label, field and unit chooser; only the middle column takes extra
		// width, so the fields stretch when the dialog is resized.
		gbl_panel.columnWidths = new int[]{0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0};
		panel.setLayout(gbl_panel);

		JLabel massToleranceLabel = new JLabel("M/Z window: ");
		GridBagConstraints gbc_massToleranceLabel = new GridBagConstraints();
		gbc_massToleranceLabel.anchor = GridBagConstraints.EAST;
		gbc_massToleranceLabel.insets = new Insets(0, 0, 5, 5);
		gbc_massToleranceLabel.gridx = 0;
		gbc_massToleranceLabel.gridy = 0;
		panel.add(massToleranceLabel, gbc_massToleranceLabel);

		// Reuses the pattern of the application's ppm format but with Locale.ROOT symbols, so the
		// separator is always '.', which is what Double.valueOf in getMassTolerance parses in any
		// user locale.
		massToleranceField = new JFormattedTextField(new DecimalFormat(ClusterFinderConfiguration.getPpmFormat().toPattern(), DecimalFormatSymbols.getInstance(Locale.ROOT)));
		massToleranceField.setColumns(10);
		GridBagConstraints gbc_massToleranceField = new GridBagConstraints();
		gbc_massToleranceField.fill = GridBagConstraints.HORIZONTAL;
		gbc_massToleranceField.insets = new Insets(0, 0, 5, 5);
		gbc_massToleranceField.gridx = 1;
		gbc_massToleranceField.gridy = 0;
		panel.add(massToleranceField, gbc_massToleranceField);

		// Offers every MassErrorType constant, in declaration order.
		massErrorTypeComboBox = new JComboBox<>(new DefaultComboBoxModel<>(MassErrorType.values()));
		GridBagConstraints gbc_massErrorTypeComboBox = new GridBagConstraints();
		gbc_massErrorTypeComboBox.insets = new Insets(0, 0, 5, 0);
		gbc_massErrorTypeComboBox.gridx = 2;
		gbc_massErrorTypeComboBox.gridy = 0;
		panel.add(massErrorTypeComboBox, gbc_massErrorTypeComboBox);

		JLabel smoothingLabel = new JLabel("Smoothing filter width, scans (0 = none): ");
		GridBagConstraints gbc_smoothingLabel = new GridBagConstraints();
		gbc_smoothingLabel.anchor = GridBagConstraints.EAST;
		gbc_smoothingLabel.insets = new Insets(0, 0, 5, 5);
		gbc_smoothingLabel.gridx = 0;
		gbc_smoothingLabel.gridy = 1;
		panel.add(smoothingLabel, gbc_smoothingLabel);

		// Initial 5, minimum 0, maximum 99, step 1; the initial value is replaced by
		// loadPreferences at the end of the constructor.
		smoothingWidthSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 99, 1));
		GridBagConstraints gbc_smoothingWidthSpinner = new GridBagConstraints();
		gbc_smoothingWidthSpinner.anchor = GridBagConstraints.WEST;
		gbc_smoothingWidthSpinner.insets = new Insets(0, 0, 5, 5);
		gbc_smoothingWidthSpinner.gridx = 1;
		gbc_smoothingWidthSpinner.gridy = 1;
		panel.add(smoothingWidthSpinner, gbc_smoothingWidthSpinner);

		JLabel peakRatioLabel = new JLabel("Isotope peak ratio tolerance (0.00 - 1.00): ");
		GridBagConstraints gbc_peakRatioLabel = new GridBagConstraints();
		gbc_peakRatioLabel.anchor = GridBagConstraints.EAST;
		gbc_peakRatioLabel.insets = new Insets(0, 0, 0, 5);
		gbc_peakRatioLabel.gridx = 0;
		gbc_peakRatioLabel.gridy = 2;
		panel.add(peakRatioLabel, gbc_peakRatioLabel);

		// Locale.ROOT again keeps '.' as the separator so Double.parseDouble in
		// getPeakRatioTolerance can read the text.
		peakRatioToleranceField = new JFormattedTextField(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)));
		peakRatioToleranceField.setColumns(10);
		GridBagConstraints gbc_peakRatioToleranceField = new GridBagConstraints();
		gbc_peakRatioToleranceField.fill = GridBagConstraints.HORIZONTAL;
		gbc_peakRatioToleranceField.insets = new Insets(0, 0, 0, 5);
		gbc_peakRatioToleranceField.gridx = 1;
		gbc_peakRatioToleranceField.gridy = 2;
		panel.add(peakRatioToleranceField, gbc_peakRatioToleranceField);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		JButton runButton = new JButton(ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN.getName());
		SwingComponents.applyFontAndColor(runButton, null, Font.BOLD);
		runButton.setActionCommand(ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN.getName());
		// The settings are stored before the listener reads them and disposes the dialog.
		runButton.addActionListener(e -> savePreferences());
		runButton.addActionListener(actionListener);
		buttonPanel.add(runButton);

		// One listener serves both the Cancel button and the Escape key; it disposes the dialog
		// without saving and without telling the action listener.
		ActionListener dismisser = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(dismisser);

		// The default button makes Enter run the reintegration, and Escape anywhere in the focused
		// window cancels.
		JRootPane rootPane = SwingUtilities.getRootPane(runButton);
		rootPane.setDefaultButton(runButton);
		rootPane.registerKeyboardAction(dismisser, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Must come after every field exists because setPreferences writes into each of them; pack
		// follows so the size fits the loaded text.
		loadPreferences();
		pack();
	}

	/**
	 * The m/z window in the unit of getMassErrorType. Empty or unparsable text throws
	 * NumberFormatException.
	 */
	public Double getMassTolerance() {
		// Reads the raw text rather than the field's committed value, so a number that has just
		// been typed counts before focus leaves the field.
		return Double.valueOf(massToleranceField.getText().trim());
	}

	public MassErrorType getMassErrorType() {
		// setPreferences always selects a constant, falling back to ppm, so this is not null after
		// construction.
		return (MassErrorType) massErrorTypeComboBox.getSelectedItem();
	}

	/**
	 * Width of the moving average applied to the traces; 0 turns smoothing off.
	 */
	public int getSmoothingFilterWidth() {
		// The spinner's number model holds Integer values, which are unboxed here.
		return (Integer) smoothingWidthSpinner.getValue();
	}

	/**
	 * Largest accepted relative difference between an observed and the expected ratio of two
	 * neighbouring isotope peaks.
	 */
	public double getPeakRatioTolerance() {
		// Like getMassTolerance, empty or unparsable text throws NumberFormatException.
		return Double.parseDouble(peakRatioToleranceField.getText().trim());
	}

	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		// The defaults are a 20.0 window in ppm, width 5 and tolerance 0.5; Double.toString writes
		// "20.0", which the getters parse back.
		massToleranceField.setText(Double.toString(preferences.getDouble(MASS_TOLERANCE_KEY, 20.0d)));
		// A stored name that getTypeByName maps to null falls back to ppm, so the combo box always
		// holds a valid selection.
		MassErrorType errorType = MassErrorType.getTypeByName(preferences.get(MASS_ERROR_TYPE_KEY, MassErrorType.ppm.name()));
		massErrorTypeComboBox.setSelectedItem(errorType == null ? MassErrorType.ppm : errorType);
		smoothingWidthSpinner.setValue(preferences.getInt(SMOOTHING_FILTER_WIDTH_KEY, 5));
		peakRatioToleranceField.setText(Double.toString(preferences.getDouble(PEAK_RATIO_TOLERANCE_KEY, 0.5d)));
	}

	@Override
	public void loadPreferences() {
		// Reads from the same user-root node that savePreferences writes to.
		setPreferences(Preferences.userRoot().node(PREFERENCES_NODE));
	}

	@Override
	public void savePreferences() {
		preferences = Preferences.userRoot().node(PREFERENCES_NODE);
		// Each getter parses its field as it is reached, so unparsable mass text throws before any
		// key is written, while a bad peak ratio throws only after the first three keys are
		// stored.
		preferences.putDouble(MASS_TOLERANCE_KEY, getMassTolerance());
		preferences.put(MASS_ERROR_TYPE_KEY, getMassErrorType().name());
		preferences.putInt(SMOOTHING_FILTER_WIDTH_KEY, getSmoothingFilterWidth());
		preferences.putDouble(PEAK_RATIO_TOLERANCE_KEY, getPeakRatioTolerance());
	}
}
