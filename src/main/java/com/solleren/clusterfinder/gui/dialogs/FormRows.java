package com.solleren.clusterfinder.gui.dialogs;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Rows of a two-column GridBagLayout form shared by the editor and setup dialogs: a right-aligned
 * label in column 0 and the field, stretched to the width, in column 1.
 */
public class FormRows {

	/**
	 * A null label leaves column 0 of the row empty.
	 */
	public static void addRow(JPanel panel, int row, String label, JComponent field) {
		if (label != null) {
			GridBagConstraints gbcLabel = new GridBagConstraints();
			gbcLabel.anchor = GridBagConstraints.EAST;
			// The bottom inset of 5 spaces the rows apart.
			gbcLabel.insets = new Insets(0, 0, 5, 5);
			gbcLabel.gridx = 0;
			gbcLabel.gridy = row;
			panel.add(new JLabel(label), gbcLabel);
		}
		GridBagConstraints gbcField = new GridBagConstraints();
		gbcField.fill = GridBagConstraints.HORIZONTAL;
		// Weight 1.0 gives the field column all the extra width.
		gbcField.weightx = 1.0;
		gbcField.insets = new Insets(0, 0, 5, 0);
		gbcField.gridx = 1;
		// Callers must give each row its own index, or two components share a cell.
		gbcField.gridy = row;
		panel.add(field, gbcField);
	}
}
