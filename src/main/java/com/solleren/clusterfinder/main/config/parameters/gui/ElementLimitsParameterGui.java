/*
 * Shows the element limits of an ElementLimitsParameter as an editable table and writes them back
 * only after validation. The constructor loads the stored limits through applyLimits, which
 * detaches this panel as table-model listener while loading, so only user edits reach tableChanged
 * and markChanged. markChanged puts the save icon on changeLabel and fires the parameter event.
 * validateAndApplyChanges checks every row's count range and that some element is enabled, then
 * stores the list in the parameter and in oldValue and newValue. setValue accepts the encoded
 * string form or a collection of limits, and both go through applyLimits.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.gui.toolbox.ElementsTable;
import com.solleren.clusterfinder.gui.toolbox.ElementsTableModel;
import com.solleren.clusterfinder.main.config.parameters.ElementLimitsParameter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration-page field for {@link ElementLimitsParameter}: a table of the elements
 * available to the formula generator and their count limits.
 */
public class ElementLimitsParameterGui extends CommonParameterGui implements TableModelListener {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(ElementLimitsParameterGui.class);

    private final ElementsTable elementTable;

    public ElementLimitsParameterGui(ElementLimitsParameter parameter) {
        super(parameter);
        setLayout(new BorderLayout(0, 2));
        setBorder(new TitledBorder(null, parameter.getName(), TitledBorder.LEADING, TitledBorder.TOP, null, null));
        setPreferredSize(new Dimension(620, 260));
        setMaximumSize(new Dimension(620, 400));

        add(new JLabel("<html>Elements available to the formula generator. Disabling elements "
                + "that cannot occur in the neutral molecule (sodium, potassium and chlorine are "
                + "usually adducts, not part of the compound) makes generation faster and its "
                + "results more plausible.</html>"), BorderLayout.NORTH);

        // The table must exist before applyLimits runs, because tableModel reads its model.
        elementTable = new ElementsTable();
        // applyLimits registers the listener after the initial load, so populating the table from
        // the stored parameter does not mark the field as changed.
        applyLimits(parameter.getElementLimits());
        add(new JScrollPane(elementTable), BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        JButton restoreButton = new JButton("Restore defaults");
        restoreButton.addActionListener(e -> {
            // applyLimits suppresses table events, so restoring the defaults would not flag
            // anything by itself; markChanged is called explicitly to show the defaults as
            // unsaved.
            applyLimits(ElementLimit.defaults());
            markChanged();
        });
        buttonsPanel.add(restoreButton);
        // changeLabel is created only here, after the initial load. That load runs with the
        // listener detached, so markChanged, which uses changeLabel, cannot run before this line.
        changeLabel = new JLabel("");
        buttonsPanel.add(changeLabel);
        add(buttonsPanel, BorderLayout.SOUTH);
    }

    private ElementsTableModel tableModel() {
        // The cast relies on ElementsTable holding an ElementsTableModel; any other model would
        // throw ClassCastException.
        return (ElementsTableModel) elementTable.getModel();
    }

    /**
     * Populates the table, suppressing change events so loading does not mark the field as
     * modified.
     */
    private void applyLimits(List<ElementLimit> limits) {
        ElementsTableModel model = tableModel();
        // On the first call this panel is not yet registered, so the removal does nothing.
        model.removeTableModelListener(this);
        try {
            model.setElementLimits(limits);
        } catch (IOException e) {
            // The failure is logged and not rethrown, so the caller continues whatever the table
            // now holds.
            LOGGER.error("Could not populate the element limits table", e);
        } finally {
            // Runs in finally so the listener is re-attached even when loading fails.
            model.addTableModelListener(this);
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        markChanged();
    }

    /**
     * Marks the field as having unsaved modifications.
     */
    private void markChanged() {
        changeLabel.setIcon(saveIcon);
        parameter.fireParameterEvent();
    }

    @Override
    public String validateAndApplyChanges() {
        List<ElementLimit> limits = tableModel().getElementLimits();
        for (ElementLimit limit : limits) {
            // A count of zero is allowed, and min may equal max. A row with min 3 and max 1
            // returns "Element C has an invalid count range (3-1)." for symbol C.
            if (limit.getMin() < 0 || limit.getMax() < limit.getMin()) {
                changeLabel.setIcon(errorIcon);
                return "Element " + limit.getSymbol() + " has an invalid count range ("
                        + limit.getMin() + "-" + limit.getMax() + ").";
            }
        }
        // This check is reached only once every range has passed. An empty list also fails here,
        // because noneMatch is true for an empty stream.
        if (limits.stream().noneMatch(ElementLimit::isEnabled)) {
            changeLabel.setIcon(errorIcon);
            return "At least one element must be enabled for the formula generator.";
        }
        parameter.setValue(limits);
        // Both values point at the applied list, so the field is treated as saved until the next
        // edit.
        newValue = limits;
        oldValue = limits;
        changeLabel.setIcon(null);
        return null;
    }

    @Override
    public Object getValue() {
        return tableModel().getElementLimits();
    }

    @Override
    public String getStringValue() {
        // This string form is what the String branch of setValue decodes.
        return ElementLimit.encode(tableModel().getElementLimits());
    }

    @Override
    public void setValue(Object value) {
        // Values of any other type are ignored. Loading goes through applyLimits, so setValue
        // never marks the field as changed.
        if (value instanceof String) {
            applyLimits(ElementLimit.decode((String) value));
        } else if (value instanceof Collection<?>) {
            // The cast is unchecked. List.copyOf copies the collection and throws
            // NullPointerException if it holds a null element.
            applyLimits(List.copyOf((Collection<ElementLimit>) value));
        }
    }
}
