/*
 * Lets the user pick one value of a collection parameter from a combo box that lists the
 * parameter's allowed objects, sorted when they are Comparable. Selecting an item compares it with
 * oldValue, the last applied value. A difference shows the save icon and fires a parameter event,
 * and a match clears the icon. setValue accepts only members of the allowed collection, and
 * validateAndApplyChanges commits the current selection as the new baseline.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.main.config.parameters.CollectionParameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class CollectionParameterGui extends CommonParameterGui implements ItemListener {

    private static final long serialVersionUID = -216100267726338059L;

    private JComboBox comboBox;

    /**
     * Create the panel.
     */
    public CollectionParameterGui(CollectionParameter par) {
        super(par);
        setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0};
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        JLabel label = new JLabel(par.getName());
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.insets = new Insets(0, 0, 0, 5);
        gbc_label.anchor = GridBagConstraints.EAST;
        gbc_label.gridx = 0;
        gbc_label.gridy = 0;
        add(label, gbc_label);

        Collection c = par.getObjectCollection();
        Object[] cc = c.toArray(new Object[c.size()]);
        // Only the first element is checked before all elements are sorted by natural order. For
        // example, "b", "a", "c" appear as a, b, c, and an empty collection gives an empty combo
        // box.
        if (cc.length > 0 && cc[0] instanceof Comparable) {
            Arrays.sort(cc);
        }

        comboBox = new JComboBox(new DefaultComboBoxModel(cc));
        comboBox.setToolTipText(par.getDescription());
        // The parameter's current value is preselected before the listener is added, so this
        // initial selection fires no parameter event.
        comboBox.setSelectedItem(par.getValue());
        comboBox.addItemListener(this);
        GridBagConstraints gbc_comboBox = new GridBagConstraints();
        gbc_comboBox.insets = new Insets(0, 0, 0, 5);
        gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBox.gridx = 1;
        gbc_comboBox.gridy = 0;
        add(comboBox, gbc_comboBox);

        changeLabel = new JLabel("");
        GridBagConstraints gbc_changeLabel = new GridBagConstraints();
        gbc_changeLabel.gridx = 2;
        gbc_changeLabel.gridy = 0;
        add(changeLabel, gbc_changeLabel);
    }

    @Override
    public Object getValue() {
        return comboBox.getSelectedItem();
    }

    @Override
    public String getStringValue() {
        return getValue().toString();
    }

    @Override
    public void setValue(Object obj) {
        Collection c = ((CollectionParameter) parameter).getObjectCollection();
        // A value outside the allowed collection is ignored and the current selection stays.
        if (c.contains(obj)) {
            comboBox.setSelectedItem(obj);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent arg0) {
        // A change of selection delivers a DESELECTED event for the old item and a SELECTED event
        // for the new one. Only the SELECTED event is handled, so each change is evaluated once.
        if (arg0.getStateChange() == ItemEvent.SELECTED) {
            newValue = comboBox.getSelectedItem();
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
        // This always returns null because the combo box only offers items taken from the allowed
        // collection.
        parameter.setValue(comboBox.getSelectedItem());
        newValue = comboBox.getSelectedItem();
        oldValue = comboBox.getSelectedItem();
        changeLabel.setIcon(null);
        return null;
    }
}
