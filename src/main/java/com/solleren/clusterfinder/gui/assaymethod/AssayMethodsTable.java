/*
 * Shows assay methods in a single-selection table backed by AssayMethodsTableModel, with a filter
 * header and a column width adjuster. The Name column holds the AssayMethod object, drawn by
 * AssayMethodRenderer, so the selection getters read the objects from that column instead of
 * rebuilding them.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.renderer.AssayMethodRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;

/**
 * Table of assay methods.
 */
public class AssayMethodsTable extends BaseTable {
    private static final long serialVersionUID = -5022129546919771647L;

    private AssayMethodsTableModel model = new AssayMethodsTableModel();
    public AssayMethodsTable(){
        super();
        this.setModel(model);
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.columnModel.getColumnByName(AssayMethodsTableModel.NAME_COLUMN).setCellRenderer(new AssayMethodRenderer());

        addColumnSelectorPopup();
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);
        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
    }

    public void setAssayMethods(Collection<AssayMethod> methods){

        // The filter header is detached while the rows are replaced and attached again afterwards,
        // so it works from the new content.
        thf.setTable(null);
        model.setAssayMethods(methods);
        thf.setTable(this);
        // Any error while sizing columns is ignored; the new rows are already in the model.
        try {
            tca.adjustColumns();
        } catch (Exception e) {

        }
    }

    public AssayMethod getSelectedMethod(){
        // Returns null when no row is selected; view indices are used on both calls, so this still
        // works while a filter hides rows.
        if(this.getSelectedRow() > -1){
            return (AssayMethod) this.getValueAt(this.getSelectedRow(),
                    this.getColumnIndex(AssayMethodsTableModel.NAME_COLUMN));
        }
        return null;
    }

    /**
     * With single selection this holds at most one method, and it is empty when nothing is
     * selected.
     */
    public Collection<AssayMethod> getSelectedMethods(){

        Collection<AssayMethod> selected = new ArrayList<AssayMethod>();
        int nameColumn = this.getColumnIndex(AssayMethodsTableModel.NAME_COLUMN);
        int[] rows = this.getSelectedRows();
        for(int row : rows){
            selected.add((AssayMethod)this.getValueAt(row, nameColumn));
        }

        return selected;
    }
}
