/*
 * Holds one row per assay method with Enabled, Name, Description, Polarity and MS depth columns;
 * the Name cell stores the whole AssayMethod object. setAssayMethods rebuilds all rows from a
 * collection, and setValueAt stores an edited cell, then copies the row's Enabled flag into its
 * method and writes that method through AssayMethodDao.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

/**
 * Model of the assay methods table.
 */
public class AssayMethodsTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 4183399206967466908L;

    public static final String ENABLED_COLUMN = "Enabled";
    public static final String NAME_COLUMN = "Name";
    public static final String DESCRIPTION_COLUMN = "Description";
    public static final String POLARITY_COLUMN = "Polarity";
    public static final String MS_DEPTH_COLUMN = "MS depth";


    public AssayMethodsTableModel(){
        super();

        // The order of these columns must match the order of the values in each row built by
        // setAssayMethods.
        columnArray = new ColumnInfo[]{
                new ColumnInfo(ENABLED_COLUMN, Boolean.class, true),
                new ColumnInfo(NAME_COLUMN, AssayMethod.class, false),
                new ColumnInfo(DESCRIPTION_COLUMN, String.class, false),
                new ColumnInfo(POLARITY_COLUMN, Polarity.class, false),
                new ColumnInfo(MS_DEPTH_COLUMN, Integer.class, false),
        };
    }

    public void setAssayMethods(Collection<AssayMethod> methods){
        // Rows are cleared first, so each call replaces the content, and an empty collection
        // leaves an empty table.
        this.setRowCount(0);
        for(AssayMethod method : methods){
            super.addRow(new Object[]{
                    method.isEnabled(),
                    method,
                    method.getMethodDescription(),
                    method.getPolarity(),
                    method.getMsDepth()
            });
        }
    }

    /**
     * Runs for an edit of any column: the new value is stored, the method in the Name cell takes
     * the Enabled value of the same row, and the method is updated in the database.
     */
    public void setValueAt(Object value, int row, int col){
        super.setValueAt(value, row, col);
        AssayMethod method = (AssayMethod)this.getValueAt(row,
                this.getColumnIndex(AssayMethodsTableModel.NAME_COLUMN));
        method.setEnabled((Boolean)this.getValueAt(row,
                this.getColumnIndex(AssayMethodsTableModel.ENABLED_COLUMN)));

        // If the update fails, the trace is printed and the cell keeps the new value.
        try {
            AssayMethodDao.updateAssayMethod(method);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
