/*
 * Edits a range parameter through two formatted text fields, one for min and one for max, both
 * filled from the parameter's stored range. getValue is the single parser. It returns a Range only
 * when both fields hold numbers, min is not above max and the parameter accepts the pair;
 * otherwise it returns null. The document listeners, getStringValue and validateAndApplyChanges
 * all build on getValue. Every edit in either field re-parses the pair and sets changeLabel to the
 * error, save or no icon by comparing with oldValue, and edits in the min field also fire the
 * parameter event. validateAndApplyChanges stores the parsed range and resets oldValue and
 * newValue.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.main.config.parameters.RangeParameter;
import com.solleren.clusterfinder.utils.Range;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gui that holds a range parameter.
 */
public class RangeParameterGui extends CommonParameterGui {

    private static final long serialVersionUID = 8795617075276359995L;
    private NumberFormat format;
    private JFormattedTextField minField;
    private JFormattedTextField maxField;

    public RangeParameterGui(RangeParameter parameter) {
        super(parameter);

        setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0};
        // The tiny weight on the trailing column takes all extra width, so the label, fields and
        // icon stay packed to the left.
        gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        // The format is used for getStringValue and the error message. The field text itself is
        // written with Double.toString and read with Double.parseDouble.
        format = parameter.getFormat();
        Range stringValues = parameter.getRange();

        JLabel label = new JLabel(parameter.getName());
        label.setToolTipText(parameter.getDescription());
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.insets = new Insets(0, 0, 0, 5);
        gbc_label.anchor = GridBagConstraints.EAST;
        gbc_label.gridx = 0;
        gbc_label.gridy = 0;
        add(label, gbc_label);

        minField = new JFormattedTextField(format);
        minField.setColumns(10);
        // For example, a stored minimum of 100 appears as "100.0".
        minField.setText(Double.toString(stringValues.getMin()));
        minField.getDocument().addDocumentListener(new DocumentListener() {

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
                Range digits = (Range) getValue();
                // A null result covers blank, non-numeric, reversed and out-of-bounds text, and
                // each of these shows the error icon.
                if (digits == null) {
                    changeLabel.setIcon(errorIcon);
                } else {
                    if (!parameter.isValid(digits)) {
                        changeLabel.setIcon(errorIcon);
                    } else {
                        // The parsed pair is compared with the last applied value in oldValue
                        // through Range.equals.
                        if (!digits.equals(oldValue)) {
                            changeLabel.setIcon(CommonParameterGui.saveIcon);
                            parameter.fireParameterEvent();
                        } else {
                            changeLabel.setIcon(null);
                        }
                    }
                }
            }
        });
        GridBagConstraints gbc_minField = new GridBagConstraints();
        gbc_minField.insets = new Insets(0, 0, 0, 5);
        gbc_minField.gridx = 1;
        gbc_minField.gridy = 0;
        add(minField, gbc_minField);

        JLabel toLabel = new JLabel("to");
        GridBagConstraints gbc_toLabel = new GridBagConstraints();
        gbc_toLabel.insets = new Insets(0, 0, 0, 5);
        gbc_toLabel.anchor = GridBagConstraints.EAST;
        gbc_toLabel.gridx = 2;
        gbc_toLabel.gridy = 0;
        add(toLabel, gbc_toLabel);

        maxField = new JFormattedTextField(format);
        maxField.setColumns(10);
        maxField.setText(Double.toString(stringValues.getMax()));
        maxField.getDocument().addDocumentListener(new DocumentListener() {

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
                Range digits = (Range) getValue();
                // In the max field a null parse leaves the icon in whatever state it already had.
                if (digits == null) {
                    // do nothing!
                } else {
                    if (!parameter.isValid(digits)) {
                        changeLabel.setIcon(errorIcon);
                    } else {
                        if (!digits.equals(oldValue)) {
                            changeLabel.setIcon(CommonParameterGui.saveIcon);
                        } else {
                            changeLabel.setIcon(null);
                        }
                    }
                }
            }
        });
        GridBagConstraints gbc_maxField = new GridBagConstraints();
        gbc_maxField.insets = new Insets(0, 0, 0, 5);
        gbc_maxField.fill = GridBagConstraints.HORIZONTAL;
        gbc_maxField.gridx = 3;
        gbc_maxField.gridy = 0;
        add(maxField, gbc_maxField);

        changeLabel = new JLabel("");
        GridBagConstraints gbc_changeLabel = new GridBagConstraints();
        gbc_changeLabel.gridx = 4;
        gbc_changeLabel.gridy = 0;
        add(changeLabel, gbc_changeLabel);

    }

    @Override
    public Object getValue() {
        // A blank field means there is no range yet.
        if (minField.getText().trim().isEmpty() || maxField.getText().trim().isEmpty()) {
            return null;
        }
        double min;
        double max;
        try {
            // Parsing ignores the NumberFormat, so the text is read as a plain decimal. "1,5"
            // fails and yields null, while "1e3" reads as 1000.
            min = Double.parseDouble(minField.getText().trim());
            max = Double.parseDouble(maxField.getText().trim());
        } catch (NumberFormatException e) {
            // Text that is not (yet) a number is treated as an invalid range
            return null;
        }
        // A min of 5 with a max of 2 yields null, but equal ends give a zero-width range that
        // passes this check.
        if (min > max) {
            return null;
        }
        Range newStringValues = new Range(min, max);
        if (((RangeParameter)parameter).isValid(newStringValues)) {
            return newStringValues;
        } else {
            // When it is out of bounds returns null!
            return null;
        }
    }

    @Override
    public String getStringValue() {
        Range value = (Range) getValue();
        if (value != null) {
            // Returns null whenever getValue does, so no encoded string exists for an incomplete
            // or invalid pair.
            return value.getFormattedString(format);
        }
        return null;
    }

    @Override
    public void setValue(Object value) {
        // A non-Range argument throws ClassCastException, and a range the parameter rejects leaves
        // both fields unchanged.
        Range range = (Range) value;
        // Set the minimum and the maximum values of the parameter
        if (((RangeParameter)parameter).isValid(range)) {
            // Each setText fires the document listeners. Going from 0–10 to 20–30, the moment
            // after min becomes 20 reads as the reversed pair 20–10, so the min listener shows the
            // error icon. Setting max then lets the max listener recompute the icon for 20–30.
            minField.setText(Double.toString(range.getMin()));
            maxField.setText(Double.toString(range.getMax()));
        }
    }

    @Override
    public String validateAndApplyChanges() {
        // Every null case from getValue, including blank or reversed text, leads to the same
        // message built from the parameter's bounds.
        Range range = (Range) getValue();
        if (range != null) {
            parameter.setValue(range);
            newValue = range;
            oldValue = range;
            changeLabel.setIcon(null);
            return null;
        } else {
            changeLabel.setIcon(errorIcon);
            String min = this.format.format(((RangeParameter)parameter).getMin());
            String max = this.format.format(((RangeParameter)parameter).getMax());
            // With bounds 0 and 100 and a format without forced decimals, the message ends "(0 ~
            // 100)".
            return "Range " + parameter.getName() + " outside allowed bounds" + " (" + min + " ~ " + max + ")";
        }
    }
}
