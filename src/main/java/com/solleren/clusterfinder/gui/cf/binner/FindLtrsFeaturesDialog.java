/*
 * Modal dialog that collects an m/z tolerance, a number plus a ppm or mDa unit, for finding LTRS
 * reference features, and keeps it in a user preferences node across sessions. The OK button does
 * no work itself: its action command goes to the listener passed in, which can read the values
 * back through getMassError and getMassErrorType. Preferences are loaded once in the constructor
 * and written in dispose. Cancel, Escape and the window's close button (DISPOSE_ON_CLOSE) all
 * reach dispose, so any of them saves the fields.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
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
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Find LTRS reference features parameters dialog
 * 
 */
public class FindLtrsFeaturesDialog extends JDialog implements PreferencesHandler {

	private static final long serialVersionUID = 1398338779419179320L;

	private final static Icon findLtrsIcon = SwingComponents.loadSizedIcon("findLTRS", 24);

	// user prefs
	private Preferences preferences;

	/**
	 * Node path and keys under Preferences.userRoot(). Changing any of them leaves earlier saved
	 * values unread, and the defaults of 15.0 and ppm come back.
	 */
	public static final String PREFERENCES_NODE_NAME = "com.solleren.LRTRSRefFeatureLookupParametersDialog";
	public static final String MASS_ERROR_VALUE_KEY = "MASS_ERROR_VALU";
	public static final String MASS_ERROR_TYPE_KEY = "MASS_ERROR_TYPE";

	private JFormattedTextField mzErrorValueTextField;
	/**
	 * Raw combo box holding MassErrorType items; getMassErrorType casts the selection back to that
	 * type.
	 */
	private JComboBox mzErrorTypeComboBox;

	/**
	 * Create the dialog.
	 */
	public FindLtrsFeaturesDialog(final ActionListener parentPanel) {
		setTitle("Find LTRS reference features");
		setIconImage(((ImageIcon)findLtrsIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(new Dimension(300, 150));
		setPreferredSize(new Dimension(300, 150));

		final JPanel optionsPanel = new JPanel();
		optionsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(optionsPanel, BorderLayout.CENTER);
		GridBagLayout gbl_optionsPanel = new GridBagLayout();
		// The grid has three columns: label, value field and unit combo. Only the third column has
		// weight 1.0, so it takes any extra width.
		gbl_optionsPanel.columnWidths = new int[]{0, 0, 0, 0};
		gbl_optionsPanel.rowHeights = new int[]{0, 0};
		gbl_optionsPanel.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_optionsPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		optionsPanel.setLayout(gbl_optionsPanel);

		final JLabel lblAmountTo = new JLabel("M/Z error");
		final GridBagConstraints gbc_lblAmountTo = new GridBagConstraints();
		gbc_lblAmountTo.insets = new Insets(0, 0, 0, 5);
		gbc_lblAmountTo.anchor = GridBagConstraints.EAST;
		gbc_lblAmountTo.gridx = 0;
		gbc_lblAmountTo.gridy = 0;
		optionsPanel.add(lblAmountTo, gbc_lblAmountTo);

		// getMassError parses the raw text rather than the formatter's value, so it depends on
		// Double.parseDouble accepting what was typed.
		mzErrorValueTextField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		mzErrorValueTextField.setColumns(10);
		final GridBagConstraints gbc_mzErrorValueTextField = new GridBagConstraints();
		gbc_mzErrorValueTextField.insets = new Insets(0, 0, 0, 5);
		gbc_mzErrorValueTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_mzErrorValueTextField.gridx = 1;
		gbc_mzErrorValueTextField.gridy = 0;
		optionsPanel.add(mzErrorValueTextField, gbc_mzErrorValueTextField);

		// The first item, ppm, stays selected until setPreferences selects the saved type.
		mzErrorTypeComboBox = new JComboBox(new DefaultComboBoxModel(new MassErrorType[] {MassErrorType.ppm, MassErrorType.mDa}));
		final GridBagConstraints gbc_mzErrorTypeComboBox = new GridBagConstraints();
		gbc_mzErrorTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_mzErrorTypeComboBox.gridx = 2;
		gbc_mzErrorTypeComboBox.gridy = 0;
		optionsPanel.add(mzErrorTypeComboBox, gbc_mzErrorTypeComboBox);


		final JPanel buttonsPanel = new JPanel();
		((FlowLayout) buttonsPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		final JButton btnCancel = new JButton("Cancel");
		buttonsPanel.add(btnCancel);

		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final ActionListener escAction = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
				dispose();
			}
		};
		btnCancel.addActionListener(escAction);

		final JButton okButton = new JButton(ClusterFinderCommand.FIND_REFERENCE_LTRS_FEATURES_COMMAND.getName());
		okButton.setActionCommand(ClusterFinderCommand.FIND_REFERENCE_LTRS_FEATURES_COMMAND.getName());
		// The listener only receives the FIND_REFERENCE_LTRS_FEATURES_COMMAND action. The dialog
		// neither checks the value nor closes itself here.
		okButton.addActionListener(parentPanel);
		buttonsPanel.add(okButton);

		// okButton is already inside this dialog's content pane, so the root pane found here is
		// the dialog's own.
		final JRootPane rootPane = SwingUtilities.getRootPane(okButton);
		// Escape anywhere in the window runs the same dispose as Cancel. Enter fires the OK button
		// because it is the default button.
		rootPane.registerKeyboardAction(escAction, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(okButton);

		// load user prefs
		loadPreferences();

		// pack resizes the dialog to the 300×150 preferred size set above.
		pack();

	}

	@Override
	public void dispose() {
		// save current preferences
		try {
			// savePreferences stores the unit before it parses the value. When the text is not a
			// number, the unit is still saved and only the value is skipped.
			savePreferences();
		} catch (final NumberFormatException e) {
			// an unparsable mass error is not stored; the previously saved value is kept
		}
		// Runs whether or not the mass error could be parsed.
		super.dispose();
	}

	public MassErrorType getMassErrorType() {
		return (MassErrorType)mzErrorTypeComboBox.getSelectedItem();
	}

	public double getMassError() {
		// Leading and trailing spaces are trimmed, so " 15.0 " gives 15.0. Empty or non-numeric
		// text throws NumberFormatException.
		return Double.parseDouble(mzErrorValueTextField.getText().trim());
	}

	@Override
	public void setPreferences(final Preferences preferences) {
		this.preferences = preferences;

		// Preferences.getDouble returns 15.0 when the key is missing or its stored text is not a
		// valid double.
		mzErrorValueTextField.setText(Double.toString(this.preferences.getDouble(MASS_ERROR_VALUE_KEY, 15.0)));
		// if no mass delta type has been set return default of PPM
		mzErrorTypeComboBox.setSelectedItem(MassErrorType.getTypeByName(this.preferences.get(MASS_ERROR_TYPE_KEY, MassErrorType.ppm.name())));
	}

	@Override
	public void loadPreferences()
	{
		// Always reads the fixed node, replacing any Preferences given earlier through
		// setPreferences.
		setPreferences(Preferences.userRoot().node(PREFERENCES_NODE_NAME));

	}

	@Override
	public void savePreferences() {
		// Fetches the fixed node again on each save, so values always land there even if
		// setPreferences was given another node.
		preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);

		preferences.put(MASS_ERROR_TYPE_KEY, getMassErrorType().name());
		preferences.putDouble(MASS_ERROR_VALUE_KEY, getMassError());
	}	
}
