package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

/**
 * Table that displays the ScanDataModel matrix, with columns that cannot be reordered, no row
 * sorting and a copy popup.
 */
public class ScanDataTable extends BaseTable {

    private static final long serialVersionUID = 4051890062895343069L;
    private ScanDataModel model = new ScanDataModel();
    private static String[] scanColumnHeaders = {"Scan #", "RT"};

    public ScanDataTable() {
        super(new Object[0][0], scanColumnHeaders);
        super.setModel(model);
        super.getTableHeader().setReorderingAllowed(false);
        // Sorting is turned off, so rows keep the ascending scan order set by the model.
        super.setRowSorter(null);
        super.addTablePopupMenu(new CopyTableDataPopupMenu(this));
    }

    public void showFeature(IROAFeature feature) {
        model.fillScanMatrix(feature);
        // The width adjuster is created after each fill, because the fill rebuilds the column set.
        super.tca = new ColumnAdjuster(this);
        super.tca.adjustColumns();
    }
    
    @Override
    public void clearTable() {
        // Clearing brings back the two starting headers with no rows and drops any isotope
        // columns.
        model.setDataVector(new Object[0][0], scanColumnHeaders);
    }

}
