/*
 * Edits an adduct-list parameter as two checkbox tables, one filled with the cached
 * positive-polarity adducts and one with the negative ones. A row starts ticked when the
 * parameter's current modifications contain that adduct. The panel listens to both table models,
 * and every cell change rebuilds the union of ticked adducts and compares it with oldValue, the
 * last applied value. A difference shows the save icon and fires a parameter event.
 * validateAndApplyChanges writes the union into the parameter and makes it the new baseline, while
 * setValue reloads both tables with the listener detached so that loading a value is not treated
 * as a user edit.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.parameters.AdductListParameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.lang3.StringUtils;

public class AdductListParameterGui extends CommonParameterGui implements TableModelListener {
    private static final long serialVersionUID = 4421794136323861007L;

    private AdductTable positiveAdductTable;
    private AdductTable negativeAdductTable;
    private JTable table;

    /**
     * Create the panel.
     */
    public AdductListParameterGui(AdductListParameter par) {
        super(par);
        this.setMaximumSize(new Dimension(620, 600));
        this.setPreferredSize(new Dimension(620, 300));
        setBorder(new TitledBorder(null, par.getName(), TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0};
        // Columns 0 and 1 split extra width equally so the two tables grow together, and column 2
        // keeps the change icon at its natural width. Row 1 takes all extra height so the tables
        // stretch while the mode labels stay compact.
        gridBagLayout.columnWeights = new double[]{1.0, 1.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        JLabel labPos = new JLabel("Positive mode");
        SwingComponents.applyFontAndColor(labPos, Color.RED, Font.BOLD);
        GridBagConstraints gbc_labPos = new GridBagConstraints();
        gbc_labPos.anchor = GridBagConstraints.WEST;
        gbc_labPos.insets = new Insets(0, 0, 5, 5);
        gbc_labPos.gridx = 0;
        gbc_labPos.gridy = 0;
        add(labPos, gbc_labPos);

        JLabel labNeg = new JLabel("Negative mode");
        SwingComponents.applyFontAndColor(labNeg, Color.BLUE, Font.BOLD);
        GridBagConstraints gbc_labNeg = new GridBagConstraints();
        gbc_labNeg.anchor = GridBagConstraints.WEST;
        gbc_labNeg.insets = new Insets(0, 0, 5, 5);
        gbc_labNeg.gridx = 1;
        gbc_labNeg.gridy = 0;
        add(labNeg, gbc_labNeg);

        JScrollPane adductScrollPane = new JScrollPane();
        adductScrollPane.setMaximumSize(new Dimension(310, 600));
        GridBagConstraints gbc_adductScrollPane = new GridBagConstraints();
        gbc_adductScrollPane.insets = new Insets(0, 0, 0, 5);
        gbc_adductScrollPane.fill = GridBagConstraints.BOTH;
        gbc_adductScrollPane.gridx = 0;
        gbc_adductScrollPane.gridy = 1;
        add(adductScrollPane, gbc_adductScrollPane);

        positiveAdductTable = new AdductTable();
        // The whole modification list is passed as the selection, so a row is ticked only if the
        // adduct is both in this polarity's cache and in the list. A negative adduct in the list
        // therefore has no effect on this table.
        positiveAdductTable.setTableModelFromAdductList(
                ChemicalModificationCache.getAdductsByPolarity(Polarity.Positive),
                par.getModifications());
        // The listener is registered after the initial load, so filling the rows never reaches
        // tableChanged.
        positiveAdductTable.getModel().addTableModelListener(this);
        adductScrollPane.setViewportView(positiveAdductTable);

        JScrollPane adductScrollPane_1 = new JScrollPane();
        adductScrollPane_1.setMaximumSize(new Dimension(620, 600));
        GridBagConstraints gbc_adductScrollPane_1 = new GridBagConstraints();
        gbc_adductScrollPane_1.insets = new Insets(0, 0, 0, 5);
        gbc_adductScrollPane_1.fill = GridBagConstraints.BOTH;
        gbc_adductScrollPane_1.gridx = 1;
        gbc_adductScrollPane_1.gridy = 1;
        add(adductScrollPane_1, gbc_adductScrollPane_1);

        negativeAdductTable = new AdductTable();
        negativeAdductTable.setTableModelFromAdductList(
                ChemicalModificationCache.getAdductsByPolarity(Polarity.Negative),
                par.getModifications());
        negativeAdductTable.getModel().addTableModelListener(this);
        adductScrollPane_1.setViewportView(negativeAdductTable);

        // The inherited changeLabel sits to the right of both tables and shows the save icon while
        // the selection differs from the applied value.
        changeLabel = new JLabel("");
        GridBagConstraints gbc_changeLabel = new GridBagConstraints();
        gbc_changeLabel.anchor = GridBagConstraints.NORTHWEST;
        gbc_changeLabel.gridx = 2;
        gbc_changeLabel.gridy = 1;
        add(changeLabel, gbc_changeLabel);
    }

    @Override
    public String validateAndApplyChanges() {
        // Any combination of ticks is a valid list, so this method always returns null, meaning no
        // error. The same collection object becomes both newValue and oldValue, so later edits in
        // tableChanged are compared against exactly what was stored.
        Object obj = getValue();
        parameter.setValue(obj);
        newValue = obj;
        oldValue = obj;
        changeLabel.setIcon(null);
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getValue() {
        // A TreeSet merges both tables' selections in ChemicalModification's natural order and
        // keeps only one copy of adducts that compare equal.
        Collection<ChemicalModification> list = new TreeSet<>();
        list.addAll(positiveAdductTable.getSelectedAdducts());
        list.addAll(negativeAdductTable.getSelectedAdducts());
        return list;
    }

    @Override
    public String getStringValue() {
        @SuppressWarnings("unchecked")
        Collection<ChemicalModification> list = new TreeSet<>();
        list.addAll(positiveAdductTable.getSelectedAdducts());
        list.addAll(negativeAdductTable.getSelectedAdducts());
        // Example: ticked adducts named A and B give "A; B" in TreeSet order, and with nothing
        // ticked the result is an empty string.
        return StringUtils.join(list.stream().map(item -> item.getName()).collect(Collectors.toList()), "; ");
    }

    @Override
    public void setValue(Object obj) {
        // Any value that is not a Collection is ignored and both tables keep their rows.
        if (Collection.class.isAssignableFrom(obj.getClass())) {
            @SuppressWarnings("unchecked")
            Collection<ChemicalModification> orig = (Collection<ChemicalModification>) obj;
            // Both listeners are detached because the reload clears and refills every row, and
            // tableChanged must not treat that as an edit. oldValue is not touched here, so the
            // next user edit is still compared against the last applied value.
            positiveAdductTable.getModel().removeTableModelListener(this);
            negativeAdductTable.getModel().removeTableModelListener(this);
            positiveAdductTable.setTableModelFromAdductList(
                    ChemicalModificationCache.getAdductsByPolarity(Polarity.Positive),
                    orig);
            negativeAdductTable.setTableModelFromAdductList(
                    ChemicalModificationCache.getAdductsByPolarity(Polarity.Negative),
                    orig);
            positiveAdductTable.getModel().addTableModelListener(this);
            negativeAdductTable.getModel().addTableModelListener(this);
        }
    }

    /*
     * TableModelListener functions
     */
    @SuppressWarnings("unchecked")
    @Override
    public void tableChanged(TableModelEvent e) {
        // This is an order-insensitive equality test by mutual containsAll. For example, with
        // saved {A, B}, a current {B, A} counts as unchanged, while ticking C fails the second
        // check and shows the save icon. Unticking C again clears the icon without firing an
        // event.
        Collection<ChemicalModification> current = (Collection<ChemicalModification>) getValue();
        Collection<ChemicalModification> preval = (Collection<ChemicalModification>) oldValue;
        if (current.containsAll(preval) && preval.containsAll(current)) {
            changeLabel.setIcon(null);
        } else {
            changeLabel.setIcon(saveIcon);
            parameter.fireParameterEvent();
        }
    }
}
