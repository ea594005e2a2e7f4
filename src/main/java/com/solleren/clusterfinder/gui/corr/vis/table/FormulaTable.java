/*
 * Shows the candidate formulas for one correlation in a single-selection table backed by
 * FormulaTableModel. setCorrelation replaces all rows with the object's formulas, scored against
 * its charge-corrected difference, then resizes the columns. getSelectedFormula reads the formula
 * column of the selected row.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.renderer.FormulaCellRenderer;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import javax.swing.ListSelectionModel;

public class FormulaTable extends BaseTable {

    private static final long serialVersionUID = 975427548872651507L;
    private FormulaTableModel model = new FormulaTableModel();
    private DoubleFormatRenderer ppmRenderer;
    private FormulaCellRenderer mfRenderer;

    public FormulaTable() {
        super();
        super.setModel(model);
        super.setRowHeight(25);
        this.getTableHeader().setReorderingAllowed(false);
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mfRenderer = new FormulaCellRenderer();
        ppmRenderer = new DoubleFormatRenderer(ClusterFinderConfiguration.getPpmFormat());
        // The formula column gets its own renderer, while the Double default covers the three
        // error columns, which FormulaTableModel declares as Double.
        getColumnModel().getColumn(getColumnModel().getColumnIndex(FormulaTableModel.FORMULA_COLUMN)).setCellRenderer(mfRenderer);
        setDefaultRenderer(Double.class, ppmRenderer);
        // The adjuster is created after the model and renderers are set, and setCorrelation reruns
        // it whenever rows change.
        tca = new ColumnAdjuster(this);
    }

    public void setCorrelation(CorrelationDataObject dataObject) {
        // addFormulaRows clears the model first, so each call shows only this object's formulas.
        model.addFormulaRows(dataObject.getFormulas(), dataObject.getChargeCorrectedMzDifference(), dataObject.getMaxMonoisotopicMz());
        tca.adjustColumns();
    }

    public String getSelectedFormula() {
        // -1 means nothing is selected, and the method then returns null.
        if (this.getSelectedRow() == -1) {
            return null;
        } else {
            return (String) getValueAt(this.getSelectedRow(), getColumnIndex(FormulaTableModel.FORMULA_COLUMN));
        }
    }
}
