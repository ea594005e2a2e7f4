/*
 * Shows one string parameter in a text field filled from the parameter's stored string, and flags
 * edits against oldValue. When the trimmed text differs from oldValue, the save icon appears and
 * the parameter event fires; when it matches, the icon is cleared. Nothing is validated:
 * validateAndApplyChanges always accepts, stores the trimmed text in the parameter and in oldValue
 * and newValue, and returns null. getValue, getStringValue and setValue neither read nor change
 * the field, so text reaches the parameter only through validateAndApplyChanges.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.main.config.parameters.StringParameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gui that holds a single string parameter.
 */
public class StringParameterGui extends CommonParameterGui {

    private static final long serialVersionUID = -4089581030881650667L;
    private JTextField dataField;

    public StringParameterGui(StringParameter parameter) {
        super(parameter);

        setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0};
        // Column 1 takes the extra width, but the text field has no fill, so it keeps its
        // preferred width and stays centred in that column.
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        JLabel label = new JLabel(parameter.getName());
        label.setToolTipText(parameter.getDescription());
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.insets = new Insets(0, 0, 0, 5);
        gbc_label.anchor = GridBagConstraints.EAST;
        gbc_label.gridx = 0;
        gbc_label.gridy = 0;
        add(label, gbc_label);

        dataField = new JTextField();
        dataField.setText(parameter.getStringValue());
        dataField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                this.updateGui();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                this.updateGui();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                this.updateGui();
            }

            public void updateGui() {
                // Trimming makes surrounding whitespace irrelevant: with oldValue "abc", the text
                // " abc " counts as unchanged and clears the icon.
                if (!dataField.getText().trim().equals(oldValue)) {
                    changeLabel.setIcon(CommonParameterGui.saveIcon);
                    parameter.fireParameterEvent();
                } else {
                    changeLabel.setIcon(null);
                }
            }
        });
        GridBagConstraints gbc_TextField = new GridBagConstraints();
        gbc_TextField.insets = new Insets(0, 0, 0, 5);
        gbc_TextField.gridx = 1;
        gbc_TextField.gridy = 0;
        add(dataField, gbc_TextField);

        changeLabel = new JLabel("");
        GridBagConstraints gbc_changeLabel = new GridBagConstraints();
        gbc_changeLabel.gridx = 2;
        gbc_changeLabel.gridy = 0;
        add(changeLabel, gbc_changeLabel);

    }

    @Override
    public Object getValue() {
        // Strings have no object value
        return null;
    }

    @Override
    public String getStringValue() {
        return null;
    }

    @Override
    public void setValue(Object value) {
        // Strings cannot be set. They can change but for this they need to be validated!
    }

    @Override
    public String validateAndApplyChanges() {
        // The field keeps any spaces the user typed, but " abc " is stored as "abc".
        newValue = dataField.getText().trim();
        oldValue = newValue;
        ((StringParameter)parameter).setValue(newValue);
        changeLabel.setIcon(null);
        return null;
    }
}
