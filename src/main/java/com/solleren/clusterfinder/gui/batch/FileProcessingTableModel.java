/*
 * Declares the column layout of the file-processing table: a data-file column and a method column,
 * both holding strings.
 */
package com.solleren.clusterfinder.gui.batch;

import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.task.Task;

public class FileProcessingTableModel extends ColumnTableModel {

    private static final long serialVersionUID = -2772014067760250399L;
    public static final String DATA_FILE_COLUMN = "Data file";
    public static final String METHOD_COLUMN = "Method";

    public FileProcessingTableModel() {
        super();
        // The order of this array fixes the column indexes, so the data-file column is 0 and the
        // method column is 1.
        columnArray = new ColumnInfo[]{
                new ColumnInfo(DATA_FILE_COLUMN, String.class, false),
                new ColumnInfo(METHOD_COLUMN, String.class, false)
        };

    }

    public void loadLibraryData(Task dataTask) {
    }

}
