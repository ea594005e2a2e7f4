package com.solleren.clusterfinder.gui.corr.clustertree;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BorderLayout;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog with the criteria for filtering the correlation clusters: a name to look for in the
 * feature or identity names, a retention time range, an m/z range, and whether only clusters with
 * more than one named compound are kept. A criterion left blank is not applied (its getter returns
 * null); a range with one bound given is open on the other side. The filter button sends
 * FILTER_CLUSTERS_COMMAND to the listener, which applies the criteria and hides the dialog.
 */
public class ClusterFilterDialog extends JDialog {

	private static final long serialVersionUID = 5297431689106373651L;
	private static final Icon filterIcon = SwingComponents.loadSizedIcon("filterClusters", 32);

	private JTextField nameField;
	private JCheckBox namedOnlyCheckBox;
	private JTextField rtMinField;
	private JTextField rtMaxField;
	private JTextField mzMinField;
	private JTextField mzMaxField;

	public ClusterFilterDialog(ActionListener actionListener) {
		setTitle("Filter clusters");
		setIconImage(((ImageIcon) filterIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		// The dialog is hidden rather than disposed, so the criteria entered stay in the fields
		// for the next opening and can still be read after it closes.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(20, 20, 20, 20));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0};
		// Only the min and max field columns (1 and 3) take extra width; the labels and the "to"
		// and unit columns keep their preferred size.
		gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0};
		panel.setLayout(gbl_panel);

		nameField = new JTextField(20);
		addLabel(panel, "Name contains", 0);
		GridBagConstraints gbc_nameField = new GridBagConstraints();
		gbc_nameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_nameField.insets = new Insets(0, 0, 5, 0);
		// The name field spans columns 1 to 4, as wide as both range fields with their labels.
		gbc_nameField.gridwidth = 4;
		gbc_nameField.gridx = 1;
		gbc_nameField.gridy = 0;
		panel.add(nameField, gbc_nameField);

		rtMinField = new JTextField(8);
		rtMaxField = new JTextField(8);
		addLabel(panel, "RT from", 1);
		addRangeFields(panel, rtMinField, rtMaxField, "min", 1);

		mzMinField = new JTextField(8);
		mzMaxField = new JTextField(8);
		addLabel(panel, "M/Z from", 2);
		// The m/z range has no unit; the empty label still fills column 4.
		addRangeFields(panel, mzMinField, mzMaxField, "", 2);

		namedOnlyCheckBox = new JCheckBox("Only clusters with more than one named compound");
		GridBagConstraints gbc_namedOnlyCheckBox = new GridBagConstraints();
		gbc_namedOnlyCheckBox.anchor = GridBagConstraints.WEST;
		// Column 0 is left empty, so the check box lines up with the fields.
		gbc_namedOnlyCheckBox.gridwidth = 4;
		gbc_namedOnlyCheckBox.gridx = 1;
		gbc_namedOnlyCheckBox.gridy = 3;
		panel.add(namedOnlyCheckBox, gbc_namedOnlyCheckBox);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);

		JButton filterButton = new JButton(ClusterFinderCommand.FILTER_CLUSTERS_COMMAND.getName());
		SwingComponents.applyFontAndColor(filterButton, null, Font.BOLD);
		filterButton.setActionCommand(ClusterFinderCommand.FILTER_CLUSTERS_COMMAND.getName());
		filterButton.addActionListener(actionListener);
		buttonPanel.add(filterButton);

		ActionListener dismisser = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel and Escape only hide the dialog; the entered values are kept.
				setVisible(false);
			}
		};
		cancelButton.addActionListener(dismisser);

		JRootPane rootPane = SwingUtilities.getRootPane(filterButton);
		// Enter in any field runs the filter.
		rootPane.setDefaultButton(filterButton);
		rootPane.registerKeyboardAction(dismisser, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
	}

	private static void addLabel(JPanel panel, String text, int row) {
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.EAST;
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = row;
		panel.add(new JLabel(text), gbc_label);
	}

	private static void addRangeFields(JPanel panel, JTextField minField, JTextField maxField, String unit, int row) {
		GridBagConstraints gbc_minField = new GridBagConstraints();
		gbc_minField.fill = GridBagConstraints.HORIZONTAL;
		gbc_minField.insets = new Insets(0, 0, 5, 5);
		gbc_minField.gridx = 1;
		gbc_minField.gridy = row;
		panel.add(minField, gbc_minField);

		GridBagConstraints gbc_toLabel = new GridBagConstraints();
		gbc_toLabel.insets = new Insets(0, 0, 5, 5);
		gbc_toLabel.gridx = 2;
		gbc_toLabel.gridy = row;
		panel.add(new JLabel("to"), gbc_toLabel);

		GridBagConstraints gbc_maxField = new GridBagConstraints();
		gbc_maxField.fill = GridBagConstraints.HORIZONTAL;
		gbc_maxField.insets = new Insets(0, 0, 5, 5);
		gbc_maxField.gridx = 3;
		gbc_maxField.gridy = row;
		panel.add(maxField, gbc_maxField);

		GridBagConstraints gbc_unitLabel = new GridBagConstraints();
		gbc_unitLabel.anchor = GridBagConstraints.WEST;
		gbc_unitLabel.insets = new Insets(0, 0, 5, 0);
		gbc_unitLabel.gridx = 4;
		gbc_unitLabel.gridy = row;
		panel.add(new JLabel(unit), gbc_unitLabel);
	}

	public boolean isNamedOnly() {
		return namedOnlyCheckBox.isSelected();
	}

	/**
	 * The trimmed name text, or null when it is blank.
	 */
	public String getNameFilter() {
		return parseNameFilter(nameField.getText());
	}

	/**
	 * The retention time range, or null when both bounds are blank.
	 */
	public Range getRtRange() {
		// Throws NumberFormatException when a bound is not numeric.
		return parseRange(rtMinField.getText(), rtMaxField.getText());
	}

	/**
	 * The m/z range, or null when both bounds are blank.
	 */
	public Range getMzRange() {
		return parseRange(mzMinField.getText(), mzMaxField.getText());
	}

	static String parseNameFilter(String text) {
		// A null text is treated the same as blank text.
		String name = text == null ? "" : text.trim();
		return name.isEmpty() ? null : name;
	}

	/**
	 * Builds a filter range from the bound texts: null when both are blank; a blank lower bound
	 * means 0 and a blank upper bound no limit; bounds given in reverse order are swapped.
	 * Non-numeric text throws NumberFormatException.
	 */
	static Range parseRange(String minText, String maxText) {
		String min = minText == null ? "" : minText.trim();
		String max = maxText == null ? "" : maxText.trim();
		if (min.isEmpty() && max.isEmpty()) {
			return null;
		}
		// Worked examples: "" to "5" gives 0 to 5; "10" to "" gives 10 to Double.MAX_VALUE; "8" to
		// "2" gives 2 to 8. "" to "-5" gives -5 to 0, because the lower bound 0 is swapped with
		// the upper one.
		double lower = min.isEmpty() ? 0.0d : Double.parseDouble(min);
		double upper = max.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(max);
		// Equal bounds give a one-point range, for example 3 to 3.
		return new Range(Math.min(lower, upper), Math.max(lower, upper));
	}
}
