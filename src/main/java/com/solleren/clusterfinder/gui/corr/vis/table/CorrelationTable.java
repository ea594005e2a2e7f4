/*
 * Shows the modification pairs of one CorrelationDataObject in a single-selection table and reads
 * values of the selected row back for callers. setDataObject detaches the filter header, lets the
 * model rebuild all columns and rows, and reassigns the m/z renderers by column name. It then
 * reattaches the filter and resizes the columns. The selection getters find their columns by name,
 * two of them through the stored data object's identity names.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.ChemicalModification;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class CorrelationTable extends BaseTable {

    private static final long serialVersionUID = -1049826802781088545L;

    private CorrelationTableModel model;

    /**
     * Set by setDataObject. The two modification getters read identity names from it, so a data
     * object must be shown before they are called.
     */
    private CorrelationDataObject cdo;

    public CorrelationTable() {
        super();
        model = new CorrelationTableModel();

        this.setModel(model);
        this.getTableHeader().setReorderingAllowed(false);
        this.setDefaultRenderer(ChemicalModification.class, new ChemicalModificationRenderer());
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The model reports ChemicalModification for every column, so these three numeric columns
        // are given the m/z renderer explicitly.
        TableColumn col = this.columnModel.getColumnByName(CorrelationTableModel.MZ1_COLUMN);
        col.setCellRenderer(mzRenderer);

        col = this.columnModel.getColumnByName(CorrelationTableModel.MZ2_COLUMN);
        col.setCellRenderer(mzRenderer);

        col = this.columnModel.getColumnByName(CorrelationTableModel.NEUTRAL_MASS_COLUMN);
        col.setCellRenderer(mzRenderer);

        this.thf = new TableFilterHeader(this, AutoChoices.ENABLED);
        this.tca = new ColumnAdjuster(this);
        this.tca.adjustColumns();

    }

    public void setDataObject(CorrelationDataObject cdo) {
        this.cdo = cdo;
        // The filter header is detached while the model drops and re-adds its columns, and is
        // attached again afterwards.
        thf.setTable(null);
        model.setDataObject(cdo);
        // The renderers are set again because the model has just rebuilt every column.
        TableColumn col = this.columnModel.getColumnByName(CorrelationTableModel.MZ1_COLUMN);
        col.setCellRenderer(mzRenderer);

        col = this.columnModel.getColumnByName(CorrelationTableModel.MZ2_COLUMN);
        col.setCellRenderer(mzRenderer);

        col = this.columnModel.getColumnByName(CorrelationTableModel.NEUTRAL_MASS_COLUMN);
        col.setCellRenderer(mzRenderer);
        thf.setTable(this);
        // Any exception from column sizing is caught and ignored, so the method always finishes
        // once the filter is reattached.
        try {
            this.tca.adjustColumns();
        } catch (Exception e1) {

        }

    }

    public ChemicalModification getSelectedModificationOne() {
        if (this.getSelectedRow() == -1) {
            return null;
        }

        // The column used is the one named after the first feature's primary identity, which the
        // model uses as the header of column 0.
        return (ChemicalModification) this.getValueAt(
                this.getSelectedRow(),
                getColumnIndex(cdo.getFeatureOne().getPrimaryIdentity().getIdentityName()));

    }

    public ChemicalModification getSelectedModificationTwo() {

        if (this.getSelectedRow() == -1) {
            return null;
        }

        return (ChemicalModification) this.getValueAt(
                this.getSelectedRow(),
                getColumnIndex(cdo.getFeatureTwo().getPrimaryIdentity().getIdentityName()));

    }

    public double getSelectedNeutralMass() {
        if (this.getSelectedRow() == -1) {
            // With no selection the result is 0.0, and getSelectedCarbonCount likewise returns 0.
            return 0.0;
        }
        return ((Double) this.getValueAt(
                this.getSelectedRow(),
                getColumnIndex(CorrelationTableModel.NEUTRAL_MASS_COLUMN)));

    }
    
    public int getSelectedCarbonCount(){
        if (this.getSelectedRow() == -1) {
            return 0;
        }
        return ((Integer) this.getValueAt(
                this.getSelectedRow(),
                getColumnIndex(CorrelationTableModel.CARBONS_COLUMN)));
        
    }
}
