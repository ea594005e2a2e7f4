/*
 * Modal dialog that edits two batch annotation settings kept in the user Preferences node
 * PREFERENCES_NODE_NAME. The constructor fills the fields from the stored values through
 * loadPreferences. savePreferences writes the fields back under MASS_ERROR_KEY and
 * PRIMARY_FEATURE_SELECTION_KEY, and the two getters return the current field values. Cancel,
 * Escape and closing the window dispose the dialog. The run button only notifies the listener and
 * leaves closing to it.
 */
package com.solleren.clusterfinder.gui.corr;

import static com.solleren.clusterfinder.gui.dialogs.FormRows.addRow;

import com.solleren.clusterfinder.data.enums.PrimaryFeatureSelectionType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Settings for annotating all clusters at once: the mass error in ppm and how the primary feature
 * of a cluster is chosen. The run button sends BATCH_ANNOTATE_CLUSTERS_COMMAND to the listener,
 * which saves the settings and reads them back.
 */
public class BatchAnnotatePreferencesDialog extends JDialog implements PreferencesHandler {

	private static final long serialVersionUID = -2301583627283610937L;
	private static final Icon annotationIcon = SwingComponents.loadSizedIcon("calculateAnnotation", 32);

	public static final String PREFERENCES_NODE_NAME = "com.solleren.clusterfinder.gui.corr.BatchAnnotatePreferencesDialog";
	public static final String MASS_ERROR_KEY = "MASS_ERROR_PPM";
	public static final String PRIMARY_FEATURE_SELECTION_KEY = "PRIMARY_FEATURE_SELECTION";
	/**
	 * Used when the node has no stored mass error, so a first run shows 15.0.
	 */
	public static final double MASS_ERROR_DEFAULT = 15.0d;

	private Preferences preferences;
	private JTextField massErrorTextField;
	private JComboBox<PrimaryFeatureSelectionType> primaryFeatureComboBox;

	public BatchAnnotatePreferencesDialog(ActionListener listener) {
		super();
		setTitle("Annotate all clusters");
		setIconImage(((ImageIcon) annotationIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(optionsPanel, BorderLayout.CENTER);

		massErrorTextField = new JTextField(10);
		primaryFeatureComboBox = new JComboBox<>(PrimaryFeatureSelectionType.values());
		addRow(optionsPanel, 0, "Mass error, ppm", massErrorTextField);
		addRow(optionsPanel, 1, "Primary feature", primaryFeatureComboBox);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		// The command name serves both as the button's label and as its action command.
		JButton runButton = new JButton(ClusterFinderCommand.BATCH_ANNOTATE_CLUSTERS_COMMAND.getName());
		runButton.setActionCommand(ClusterFinderCommand.BATCH_ANNOTATE_CLUSTERS_COMMAND.getName());
		runButton.addActionListener(listener);
		buttonPanel.add(runButton);

		// The panel opens a new dialog each time, so closing disposes this one.
		ActionListener hideListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(hideListener);
		// The run button is already in the content pane at this point, so this finds the dialog's
		// own root pane; looking it up before the button is added would give null.
		JRootPane rootPane = SwingUtilities.getRootPane(runButton);
		rootPane.registerKeyboardAction(hideListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter runs the batch annotation.
		rootPane.setDefaultButton(runButton);

		// Preferences are loaded before pack, so the form is sized with the stored values in it.
		loadPreferences();
		pack();
	}

	/**
	 * Unparsable text throws NumberFormatException.
	 */
	public double getMassError() {
		return Double.parseDouble(massErrorTextField.getText().trim());
	}

	public PrimaryFeatureSelectionType getPrimaryFeatureSelectionType() {
		return (PrimaryFeatureSelectionType) primaryFeatureComboBox.getSelectedItem();
	}

	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		// Example: a stored 5 shows as 5.0, and no stored value shows as 15.0.
		massErrorTextField.setText(Double.toString(preferences.getDouble(MASS_ERROR_KEY, MASS_ERROR_DEFAULT)));
		// An unknown stored name falls back to AUTOMATIC whenever the lookup gives null.
		PrimaryFeatureSelectionType type = PrimaryFeatureSelectionType.getTypeByName(
				preferences.get(PRIMARY_FEATURE_SELECTION_KEY, PrimaryFeatureSelectionType.AUTOMATIC.name()));
		primaryFeatureComboBox.setSelectedItem(type == null ? PrimaryFeatureSelectionType.AUTOMATIC : type);
	}

	@Override
	public void loadPreferences() {
		setPreferences(Preferences.userRoot().node(PREFERENCES_NODE_NAME));
	}

	@Override
	public void savePreferences() {
		// The node is looked up again here instead of being taken from the field. Values therefore
		// go to PREFERENCES_NODE_NAME even if setPreferences was given another node.
		preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		// getMassError runs before anything is written. Unparsable text therefore throws and
		// leaves both stored values unchanged.
		preferences.putDouble(MASS_ERROR_KEY, getMassError());
		preferences.put(PRIMARY_FEATURE_SELECTION_KEY, getPrimaryFeatureSelectionType().name());
	}
}
