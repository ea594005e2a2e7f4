/*
 * Wraps an AdductTableModel in a table with a filter header and a column selector popup, and draws
 * ChemicalModification cells with a dedicated renderer. It reads back which adducts have their
 * Active box ticked. Rows are loaded through setTableModelFromAdductList, which rebuilds the
 * model, attaches the filter header again and reapplies the column width caps.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.data.ChemicalModification;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;

import java.util.Collection;
import java.util.TreeSet;

public class AdductTable extends BaseTable {
    private static final long serialVersionUID = 1688707197483698495L;
    private AdductTableModel model;

    public AdductTable() {
        super();
        model = new AdductTableModel();
        setModel(model);
        setDefaultRenderer(ChemicalModification.class, new ChemicalModificationRenderer());
        // thf is the inherited filter header field. AutoChoices.ENABLED offers the values present
        // in each column as filter choices.
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);
        addColumnSelectorPopup();
        this.setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
    }

    public void setTableModelFromAdductList(Collection<ChemicalModification> complete,
            Collection<ChemicalModification> selected) {
        // The filter header is detached while the model is cleared and refilled, then attached
        // again so it is set up against the new rows instead of following the rebuild row by row.
        thf.setTable(null);
        model.setTableModelFromAdductList(complete, selected);
        thf.setTable(this);
        // The caps are reapplied after every load and keep the flag, charge and oligomer columns
        // narrow.
        getColumn(AdductTableModel.ENABLED_COLUMN).setMaxWidth(50);
        getColumn(AdductTableModel.CHARGE_COLUMN).setMaxWidth(50);
        getColumn(AdductTableModel.OLIGOMER_COLUMN).setMaxWidth(80);
        getColumn(AdductTableModel.CHEM_MOD_COLUMN).setMaxWidth(120);
    }

    public Collection<ChemicalModification> getSelectedAdducts() {
        Collection<ChemicalModification> adducts = new TreeSet<>();
        // Reads the model, so rows hidden by the filter and columns reordered or hidden through
        // the selector popup still count.
        int nameColumn = model.getColumnIndex(AdductTableModel.CHEM_MOD_COLUMN);
        int enabledColumn = model.getColumnIndex(AdductTableModel.ENABLED_COLUMN);
        for (int i = 0; i < model.getRowCount(); i++) {
            // The Active cell holds a Boolean, so the cast unboxes it directly.
            if ((Boolean) model.getValueAt(i, enabledColumn)) {
                adducts.add((ChemicalModification) model.getValueAt(i, nameColumn));
            }
        }
        return adducts;
    }
}
