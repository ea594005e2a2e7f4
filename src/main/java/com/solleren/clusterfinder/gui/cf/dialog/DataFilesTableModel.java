/*
 * Holds one row per data file with three read-only columns: the DataFile itself, its injection
 * time and its injection volume. The time and volume are copied from the file when the rows are
 * loaded.
 */
package com.solleren.clusterfinder.gui.cf.dialog;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;
import java.util.Date;

public class DataFilesTableModel extends ColumnTableModel{

    public static final String dataFileColumn = "Data file";
    public static final String injectionTimeColumn = "Injection time";
    public static final String injectionVolumeColumn = "Injection volume";
    private static final long serialVersionUID = 6924445033163742253L;

    public DataFilesTableModel(){
        super();
        columnArray = new ColumnInfo[] {
                new ColumnInfo(dataFileColumn, DataFile.class, false),
                new ColumnInfo(injectionTimeColumn, Date.class, false),
                new ColumnInfo(injectionVolumeColumn, Double.class, false)
        };
    }

    public void setDataFiles(Collection<DataFile> dataFiles){
        // Clearing to zero rows first makes each call replace the content rather than append to
        // it. Because values are copied here, later edits to a DataFile show only after another
        // call.
        setRowCount(0);
        for(DataFile dataFile : dataFiles){
            super.addRow(new Object[] {dataFile, dataFile.getInjectionTime(), dataFile.getInjectionVolume()});
        }
    }
}
