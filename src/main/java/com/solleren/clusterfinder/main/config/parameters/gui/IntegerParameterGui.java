/*
 * Shows one integer parameter as a labelled spinner limited to the parameter's min and max with a
 * step of 1, with a status icon next to it. Each spinner change is checked with isValid and
 * compared with oldValue. A valid value that differs from oldValue shows the save icon and fires
 * the parameter event. A value equal to oldValue clears the icon, and an invalid value shows the
 * error icon. validateAndApplyChanges writes the spinner value into the parameter and sets
 * oldValue and newValue to it, so later spinner events compare against the applied value.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Gui that holds a single integer parameter.
 */
public class IntegerParameterGui extends CommonParameterGui {

    private static final long serialVersionUID = 6386467424901893292L;
    private JSpinner spinner;

    public IntegerParameterGui(IntegerParameter parameter) {
        super(parameter);

        setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0};
        // The tiny weight on the unused last column takes all extra width, which keeps label,
        // spinner and icon packed at their preferred sizes.
        gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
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

        spinner = new JSpinner();
        // Set the jspinner to limit its range and step size with integers only.
        Integer minimum = parameter.getMin();
        Integer maximum = parameter.getMax();
        Integer value = parameter.getIntegerValue();
        // SpinnerNumberModel throws IllegalArgumentException unless minimum <= value <= maximum,
        // so the stored value must already lie within the parameter's bounds.
        SpinnerNumberModel intModel = new SpinnerNumberModel(value, minimum, maximum, new Integer(1));
        spinner.setModel(intModel);
        spinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                Integer newValue = (Integer) spinner.getValue();
                if (parameter.isValid(newValue)) {
                    // With oldValue 5, moving the spinner to 6 shows the save icon and fires an
                    // event, and moving back to 5 clears the icon again.
                    if (newValue.equals(oldValue)) {
                        changeLabel.setIcon(null);
                    } else {
                        changeLabel.setIcon(CommonParameterGui.saveIcon);
                        parameter.fireParameterEvent();
                    }
                } else {
                    changeLabel.setIcon(CommonParameterGui.errorIcon);
                }
            }
        });
        GridBagConstraints gbc_spinner = new GridBagConstraints();
        gbc_spinner.insets = new Insets(0, 0, 0, 5);
        gbc_spinner.gridx = 1;
        gbc_spinner.gridy = 0;
        add(spinner, gbc_spinner);

        changeLabel = new JLabel("");
        GridBagConstraints gbc_changeLabel = new GridBagConstraints();
        gbc_changeLabel.gridx = 2;
        gbc_changeLabel.gridy = 0;
        add(changeLabel, gbc_changeLabel);

    }

    @Override
    public Object getValue() {
        return spinner.getValue();
    }

    @Override
    public String getStringValue() {
        return spinner.getValue().toString();
    }

    @Override
    public void setValue(Object value) {
        // A value outside the range is ignored and the spinner keeps its current value. A
        // non-Integer argument throws ClassCastException.
        if (((IntegerParameter)parameter).isValid((Integer) value)) {
            spinner.setValue(value);
        }
    }

    @Override
    public String validateAndApplyChanges() {
        int value = (int) spinner.getValue();
        if (((IntegerParameter)parameter).isValid(value)) {
            parameter.setValue(value);
            newValue = value;
            oldValue = value;
            changeLabel.setIcon(null);
            return null;
        }
        changeLabel.setIcon(errorIcon);
        // With bounds 1 and 10 the message reads "Parameter outside allowed range (1 ~ 10)".
        return "Parameter outside allowed range (" + Integer.toString(((IntegerParameter)parameter).getMin()) + " ~ " + Integer.toString(((IntegerParameter)parameter).getMax()) + ")";
    }
}
