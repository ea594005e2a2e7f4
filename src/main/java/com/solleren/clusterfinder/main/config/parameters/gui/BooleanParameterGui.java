/*
 * Shows a boolean parameter as one labelled checkbox with a change-indicator label beside it. Each
 * toggle compares the checkbox state with oldValue, the last applied value. A difference shows the
 * save icon and fires a parameter event, and going back to the applied value clears the icon.
 * validateAndApplyChanges stores the state in the parameter and makes it the new baseline.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class BooleanParameterGui extends CommonParameterGui implements ItemListener {
	private static final long serialVersionUID = 5543618191947941714L;

	private JCheckBox enabledCheckBox;

	/**
	 * Create the panel.
	 */
	public BooleanParameterGui(BooleanParameter par) {
		super(par);
		setBorder(new EmptyBorder(5, 5, 5, 5));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		enabledCheckBox = new JCheckBox(par.getName());
		enabledCheckBox.setToolTipText(par.getDescription());
		// The initial state is set before the item listener is added, so loading the stored value
		// fires no parameter event.
		enabledCheckBox.setSelected(par.getBooleanValue());
		enabledCheckBox.addItemListener(this);
		GridBagConstraints gbc_chckbxEnabled = new GridBagConstraints();
		gbc_chckbxEnabled.insets = new Insets(0, 0, 0, 5);
		gbc_chckbxEnabled.gridx = 0;
		gbc_chckbxEnabled.gridy = 0;
		add(enabledCheckBox, gbc_chckbxEnabled);

		changeLabel = new JLabel("");
		GridBagConstraints gbc_changeLabel = new GridBagConstraints();
		gbc_changeLabel.gridx = 1;
		gbc_changeLabel.gridy = 0;
		add(changeLabel, gbc_changeLabel);
	}

	@Override
	public Object getValue() {
		return enabledCheckBox.isSelected();
	}

	@Override
	public String getStringValue() {
		return new Boolean(enabledCheckBox.isSelected()).toString();
	}

	@Override
	public void setValue(Object obj) {
		// obj must be a Boolean, which the cast unboxes. When this changes the checkbox state, it
		// triggers itemStateChanged, so a value that differs from oldValue shows the save icon
		// just like a user click.
		enabledCheckBox.setSelected((boolean) obj);
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		// Example: with oldValue true, unticking gives false, which differs, so the save icon
		// appears and an event fires. Ticking again matches oldValue and clears the icon.
		if (arg0.getStateChange() == ItemEvent.SELECTED || arg0.getStateChange() == ItemEvent.DESELECTED) {
			newValue = enabledCheckBox.isSelected();
			if (newValue.equals(oldValue)) {
				changeLabel.setIcon(null);
			} else {
				changeLabel.setIcon(saveIcon);
				parameter.fireParameterEvent();
			}
		}
	}

	@Override
	public String validateAndApplyChanges() {
		// This always returns null because a checkbox has no invalid state.
		parameter.setValue(enabledCheckBox.isSelected());
		newValue = enabledCheckBox.isSelected();
		oldValue = enabledCheckBox.isSelected();
		changeLabel.setIcon(null);
		return null;
	}
}
