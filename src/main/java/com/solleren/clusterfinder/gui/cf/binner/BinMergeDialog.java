package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.IROAFeatureBin;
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
import java.util.Collection;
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
 * Modal dialog for merging the selected bins. The user picks the bin whose identifier (and, for a
 * bins merge, identity and LTRS status) the merged bin keeps, and the retention and ppm windows
 * the merge is validated against. The merge button sends FINALIZE_BINS_MERGE, or the command set
 * with setActionCommand, to the listener passed to the constructor; the listener reads the
 * getters, and saves the windows and disposes the dialog once the merge goes ahead.
 */
public class BinMergeDialog extends JDialog implements PreferencesHandler {

	private static final long serialVersionUID = 2687512937749081526L;
	private static final Icon mergeIcon = SwingComponents.loadSizedIcon("merge", 32);

	/**
	 * Keys in the package node; they must differ from those of the other dialogs of this package.
	 */
	public static final String MERGE_RT_WINDOW_KEY = "MERGE_RT_WINDOW";
	public static final String MERGE_MASS_TOLERANCE_KEY = "MERGE_MASS_TOLERANCE";

	private Preferences preferences;
	private JComboBox<IROAFeatureBin> approvedBinComboBox;
	private JFormattedTextField rtWindowField;
	private JFormattedTextField massToleranceField;
	private JButton mergeButton;

	public BinMergeDialog(ActionListener actionListener, Collection<IROAFeatureBin> bins) {
		setTitle("Merge bins");
		setIconImage(((ImageIcon) mergeIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(400, 180));
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(20, 20, 20, 20));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 1.0};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0};
		panel.setLayout(gbl_panel);

		JLabel approvedBinLabel = new JLabel("Keep ID of bin: ");
		GridBagConstraints gbc_approvedBinLabel = new GridBagConstraints();
		gbc_approvedBinLabel.anchor = GridBagConstraints.EAST;
		gbc_approvedBinLabel.insets = new Insets(0, 0, 5, 5);
		gbc_approvedBinLabel.gridx = 0;
		gbc_approvedBinLabel.gridy = 0;
		panel.add(approvedBinLabel, gbc_approvedBinLabel);

		// The first selected bin is preselected; the combo shows each bin by its name.
		approvedBinComboBox = new JComboBox<>(new DefaultComboBoxModel<>(bins.toArray(new IROAFeatureBin[bins.size()])));
		GridBagConstraints gbc_approvedBinComboBox = new GridBagConstraints();
		gbc_approvedBinComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_approvedBinComboBox.insets = new Insets(0, 0, 5, 0);
		gbc_approvedBinComboBox.gridx = 1;
		gbc_approvedBinComboBox.gridy = 0;
		panel.add(approvedBinComboBox, gbc_approvedBinComboBox);

		JLabel rtWindowLabel = new JLabel("Retention window, min: ");
		GridBagConstraints gbc_rtWindowLabel = new GridBagConstraints();
		gbc_rtWindowLabel.anchor = GridBagConstraints.EAST;
		gbc_rtWindowLabel.insets = new Insets(0, 0, 5, 5);
		gbc_rtWindowLabel.gridx = 0;
		gbc_rtWindowLabel.gridy = 1;
		panel.add(rtWindowLabel, gbc_rtWindowLabel);

		// The getters parse the raw text with Double.parseDouble, not with this format. The text
		// must be a plain number with '.' as the decimal sign.
		rtWindowField = new JFormattedTextField(ClusterFinderConfiguration.getRtFormat());
		rtWindowField.setColumns(10);
		GridBagConstraints gbc_rtWindowField = new GridBagConstraints();
		gbc_rtWindowField.fill = GridBagConstraints.HORIZONTAL;
		gbc_rtWindowField.insets = new Insets(0, 0, 5, 0);
		gbc_rtWindowField.gridx = 1;
		gbc_rtWindowField.gridy = 1;
		panel.add(rtWindowField, gbc_rtWindowField);

		JLabel massToleranceLabel = new JLabel("Mass accuracy, ppm: ");
		GridBagConstraints gbc_massToleranceLabel = new GridBagConstraints();
		gbc_massToleranceLabel.anchor = GridBagConstraints.EAST;
		gbc_massToleranceLabel.insets = new Insets(0, 0, 0, 5);
		gbc_massToleranceLabel.gridx = 0;
		gbc_massToleranceLabel.gridy = 2;
		panel.add(massToleranceLabel, gbc_massToleranceLabel);

		massToleranceField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		massToleranceField.setColumns(10);
		GridBagConstraints gbc_massToleranceField = new GridBagConstraints();
		gbc_massToleranceField.fill = GridBagConstraints.HORIZONTAL;
		gbc_massToleranceField.gridx = 1;
		gbc_massToleranceField.gridy = 2;
		panel.add(massToleranceField, gbc_massToleranceField);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		// The command can be replaced with setActionCommand, e.g. for an orphan merge. The button
		// itself does not close the dialog.
		mergeButton = new JButton("Merge");
		mergeButton.setActionCommand(ClusterFinderCommand.FINALIZE_BINS_MERGE.getName());
		mergeButton.addActionListener(actionListener);
		buttonPanel.add(mergeButton);

		ActionListener dismisser = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel and Escape dispose the dialog without saving the windows and without
				// notifying the listener.
				dispose();
			}
		};
		cancelButton.addActionListener(dismisser);

		// Enter merges, Escape closes the dialog from any focused child.
		JRootPane rootPane = SwingUtilities.getRootPane(mergeButton);
		rootPane.setDefaultButton(mergeButton);
		rootPane.registerKeyboardAction(dismisser, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The stored windows fill the fields before pack, so the dialog is sized with its values
		// in place.
		loadPreferences();
		pack();
	}

	/**
	 * Sets the command the merge button sends, e.g. FINALIZE_ORPHAN_MERGE for merging a C12 and a
	 * C13 orphan.
	 */
	public void setActionCommand(String command) {
		// The dialog is modal, so setVisible(true) blocks until it closes. The command must be set
		// before the dialog is shown.
		mergeButton.setActionCommand(command);
	}

	/**
	 * The bin whose identifier the merged bin keeps.
	 */
	public IROAFeatureBin getApprovedBin() {
		// Returns null when the dialog was built with no bins.
		return (IROAFeatureBin) approvedBinComboBox.getSelectedItem();
	}

	/**
	 * Reads the raw text; empty or unparsable text throws NumberFormatException.
	 */
	public double getRtWindow() {
		return Double.parseDouble(rtWindowField.getText().trim());
	}

	/**
	 * Mass tolerance in ppm, read from the raw text like getRtWindow.
	 */
	public double getMassTolerance() {
		return Double.parseDouble(massToleranceField.getText().trim());
	}

	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		// With nothing stored, the window comes from the configuration and the tolerance is 20
		// ppm. Double.toString writes, e.g., "20.0" or "1.0E-4", and parseDouble reads both back.
		rtWindowField.setText(Double.toString(preferences.getDouble(MERGE_RT_WINDOW_KEY, ClusterFinderConfiguration.getRtWindow())));
		massToleranceField.setText(Double.toString(preferences.getDouble(MERGE_MASS_TOLERANCE_KEY, 20.0d)));
	}

	@Override
	public void loadPreferences() {
		// The node is shared by the dialogs of this package, which is why the keys must be unique.
		setPreferences(Preferences.userNodeForPackage(BinMergeDialog.class));
	}

	@Override
	public void savePreferences() {
		// Each getter throws NumberFormatException on bad text. The retention window is written
		// before the tolerance is read, so a bad ppm value still leaves a new retention window
		// stored.
		preferences = Preferences.userNodeForPackage(BinMergeDialog.class);
		preferences.putDouble(MERGE_RT_WINDOW_KEY, getRtWindow());
		preferences.putDouble(MERGE_MASS_TOLERANCE_KEY, getMassTolerance());
	}
}
