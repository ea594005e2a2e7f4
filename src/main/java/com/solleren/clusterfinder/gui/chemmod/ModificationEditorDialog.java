/*
 * Builds a modal form whose fields mirror one chemical modification and reports to an owner's
 * ActionListener. The owner fills the form with setModification, loadModification or clear before
 * showing it. On SAVE_MODIFICATION_DATA_COMMAND the owner reads the values back through the
 * getters; the form keeps no modification and never writes one. Save leaves the form open, Cancel
 * hides it and also notifies the owner, and Escape or the window's close button only hide it. The
 * text getters trim their values, so a field of only spaces comes back as an empty string.
 */
package com.solleren.clusterfinder.gui.chemmod;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.CLOSE_MOD_EDITOR_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.SAVE_MODIFICATION_DATA_COMMAND;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Form for one chemical modification: name, description, type, charge, oligomeric state and the
 * added and removed groups as formulas. Save sends SAVE_MODIFICATION_DATA_COMMAND to the owner,
 * which reads the fields back through the getters and validates them; Cancel and Escape hide the
 * form.
 */
public class ModificationEditorDialog extends JDialog {

	private static final long serialVersionUID = -6115452917416389416L;
	/**
	 * Loaded once for the class; it becomes the window image only when the loaded icon is an
	 * ImageIcon.
	 */
	private static final Icon EDIT_MODIFICATION_ICON = SwingComponents.loadSizedIcon("editModification", 32);

	private JTextField nameTextField;
	private JTextField descriptionTextField;
	private JComboBox<ModificationType> typeComboBox;
	private JSpinner chargeSpinner;
	private JSpinner oligomericStateSpinner;
	private JTextField addedGroupTextField;
	private JTextField removedGroupTextField;

	public ModificationEditorDialog(ActionListener listener) {
		setTitle("Chemical modification");
		if (EDIT_MODIFICATION_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) EDIT_MODIFICATION_ICON).getImage());
		// pack() at the end sizes the window from its preferred size, so the form opens at 450 by
		// 330.
		setPreferredSize(new Dimension(450, 330));
		setSize(new Dimension(450, 330));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel dataPanel = new JPanel();
		dataPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gbl = new GridBagLayout();
		// The label column keeps its natural width and the field column takes all extra width, so
		// the fields grow with the window.
		gbl.columnWeights = new double[] { 0.0, 1.0 };
		dataPanel.setLayout(gbl);
		getContentPane().add(dataPanel, BorderLayout.CENTER);

		nameTextField = new JTextField();
		addRow(dataPanel, 0, "Name", nameTextField);
		descriptionTextField = new JTextField();
		addRow(dataPanel, 1, "Description", descriptionTextField);

		// ALL stands for every type in filters and is not a type of its own.
		typeComboBox = new JComboBox<ModificationType>(Arrays.stream(ModificationType.values())
				.filter(t -> !t.equals(ModificationType.ALL)).toArray(ModificationType[]::new));
		addRow(dataPanel, 2, "Type", typeComboBox);

		// Charge runs from -10 to 10 in steps of 1 and starts at 0. The model holds Integer
		// values, which getCharge reads back through Number.
		chargeSpinner = new JSpinner(new SpinnerNumberModel(0, -10, 10, 1));
		addRow(dataPanel, 3, "Charge", chargeSpinner);
		// The oligomeric state starts at 1, and 1 is the lowest value the spinner steps to;
		// setModification also raises smaller stored values to 1.
		oligomericStateSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
		addRow(dataPanel, 4, "Oligomeric state (N-mer)", oligomericStateSpinner);
		addedGroupTextField = new JTextField();
		addRow(dataPanel, 5, "Added group (formula)", addedGroupTextField);
		removedGroupTextField = new JTextField();
		addRow(dataPanel, 6, "Removed group (formula)", removedGroupTextField);

		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// Cancel hides the form here and also tells the owner, which may drop its edit state.
		ActionListener hideListener = e -> setVisible(false);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(CLOSE_MOD_EDITOR_COMMAND.getName());
		cancelButton.addActionListener(hideListener);
		cancelButton.addActionListener(listener);
		buttonPane.add(cancelButton);

		JButton saveButton = new JButton("Save");
		saveButton.setActionCommand(SAVE_MODIFICATION_DATA_COMMAND.getName());
		saveButton.addActionListener(listener);
		buttonPane.add(saveButton);

		// Escape only hides the form and, unlike Cancel, sends nothing to the owner.
		getRootPane().registerKeyboardAction(hideListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter in any field triggers Save.
		getRootPane().setDefaultButton(saveButton);

		// The fields are put in their empty state before pack, so the form is sized in the same
		// state it later shows after clear.
		clear();
		pack();
	}

	/**
	 * Lays out one form row: the label sits right-aligned in column 0, and the field is stretched
	 * across column 1. Both have a 5 pixel gap below. The row argument is the grid row, so each
	 * call needs its own value or rows overlap.
	 */
	private static void addRow(JPanel panel, int row, String label, JComponent field) {
		GridBagConstraints gbcLabel = new GridBagConstraints();
		gbcLabel.anchor = GridBagConstraints.EAST;
		gbcLabel.insets = new Insets(0, 0, 5, 5);
		gbcLabel.gridx = 0;
		gbcLabel.gridy = row;
		panel.add(new JLabel(label), gbcLabel);

		GridBagConstraints gbcField = new GridBagConstraints();
		gbcField.fill = GridBagConstraints.HORIZONTAL;
		gbcField.insets = new Insets(0, 0, 5, 0);
		gbcField.gridx = 1;
		gbcField.gridy = row;
		panel.add(field, gbcField);
	}

	/**
	 * Empties every field; no type is selected, so the owner's check asks for one.
	 */
	public void clear() {
		nameTextField.setText("");
		descriptionTextField.setText("");
		// Index -1 leaves the combo box with no selection, which getModificationType reports as
		// null.
		typeComboBox.setSelectedIndex(-1);
		chargeSpinner.setValue(0);
		oligomericStateSpinner.setValue(1);
		addedGroupTextField.setText("");
		removedGroupTextField.setText("");
	}

	/**
	 * Fills the form from a modification; the modification itself is not changed.
	 */
	public void setModification(ChemicalModification modification) {
		// Clearing first means a null modification leaves an empty form rather than the values of
		// the previous one.
		clear();
		if (modification == null)
			return;

		nameTextField.setText(modification.getName());
		descriptionTextField.setText(modification.getDescription());
		// The combo box is not editable, so a type that is not in its list, such as ALL, is not
		// selected; the empty selection from clear then stays.
		typeComboBox.setSelectedItem(modification.getModificationType());
		chargeSpinner.setValue(modification.getCharge());
		// Example: a stored state of 0 shows as 1, and a state of 3 shows as 3.
		oligomericStateSpinner.setValue(Math.max(1, modification.getOligomericState()));
		addedGroupTextField.setText(modification.getAddedGroup());
		removedGroupTextField.setText(modification.getRemovedGroup());
	}

	/**
	 * Same result as setModification.
	 */
	public void loadModification(ChemicalModification modification) {
		setModification(modification);
	}

	/**
	 * Leading and trailing spaces are dropped here and in the other text getters.
	 */
	public String getModificationName() {
		return nameTextField.getText().trim();
	}

	public String getModificationDescription() {
		return descriptionTextField.getText().trim();
	}

	/**
	 * Null when no type is selected.
	 */
	public ModificationType getModificationType() {
		return (ModificationType) typeComboBox.getSelectedItem();
	}

	public int getCharge() {
		return ((Number) chargeSpinner.getValue()).intValue();
	}

	public int getOligomericState() {
		return ((Number) oligomericStateSpinner.getValue()).intValue();
	}

	public String getAddedGroup() {
		return addedGroupTextField.getText().trim();
	}

	public String getRemovedGroup() {
		return removedGroupTextField.getText().trim();
	}
}
