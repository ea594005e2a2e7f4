/*
 * Shows, for one correlated pair, the candidate chemical modifications and how far each one's mass
 * is from the measured difference. setDataObject refills the model from the pair and then refits
 * the column widths. Only one row can be selected at a time, and getSelectedMassDifference reads
 * the modification object back from the Name column.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import javax.swing.ListSelectionModel;

public class MassDifferenceTable extends BaseTable {

    private static final long serialVersionUID = 5652695065827811391L;
    private MassDifferenceTableModel model;
    private DoubleFormatRenderer ppmRenderer;

    public MassDifferenceTable() {
        this.model = new MassDifferenceTableModel();

        this.setModel(model);
        this.setRowHeight(25);
        this.getTableHeader().setReorderingAllowed(false);
        // Single selection, so getSelectedRow always names the one row the user chose.
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // This renderer applies to every Double column, so all three error columns, the mDa one
        // included, use the ppm number format.
        this.ppmRenderer = new DoubleFormatRenderer(ClusterFinderConfiguration.getPpmFormat());
        this.setDefaultRenderer(Double.class, ppmRenderer);

        this.tca = new ColumnAdjuster(this);
    }

    public void setDataObject(CorrelationDataObject cdo) {

        this.model.setMassDifferences(cdo.getMassDifferences(), cdo.getChargeCorrectedMzDifference(), cdo.getMaxMonoisotopicMz());
        // Called after the rows are refilled so the widths fit the new contents.
        this.tca.adjustColumns();
    }

    public ChemicalModification getSelectedMassDifference() {
        // -1 is the JTable value for no selection, and it is returned as null.
        if (this.getSelectedRow() == -1) {
            return null;
        } else {

            // getSelectedRow and getValueAt both work on view indexes, so they match; the column
            // is found by the name "Name", which must match NAME_COLUMN in the model.
            return (ChemicalModification) getValueAt(getSelectedRow(), getColumnIndex("Name"));
        }
    }
}
