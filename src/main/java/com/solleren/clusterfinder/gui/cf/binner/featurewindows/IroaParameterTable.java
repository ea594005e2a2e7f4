/*
 * Table that displays IroaParameterModel rows, with parameter names in bold, columns that cannot
 * be reordered and a copy popup. Column widths are fitted again after every fill.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.table2.renderer.FontRenderer;

import java.awt.Font;

public class IroaParameterTable extends BaseTable{

    private static final long serialVersionUID = 7457181919193037765L;
    private IroaParameterModel model = new IroaParameterModel();

    public IroaParameterTable() {
        super();
        super.setModel(model);
        // The column is found by its header text, which must equal
        // IroaParameterModel.parameterNameColumn.
        super.columnModel.getColumnByName("Parameter name").setCellRenderer(new FontRenderer(new Font("Arial", Font.BOLD, 12)));
        super.getTableHeader().setReorderingAllowed(false);
        super.addTablePopupMenu(new CopyTableDataPopupMenu(this));
        super.tca = new ColumnAdjuster(this);
        super.tca.adjustColumns();
    }
    
    public void showFeature(IROAFeature feature) {
        model.fillParameters(feature);
        // The value strings change length from feature to feature, so widths are refitted after
        // each fill.
        super.tca.adjustColumns();
    }

}
