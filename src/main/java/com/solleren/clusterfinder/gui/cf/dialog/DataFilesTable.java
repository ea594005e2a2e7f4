/*
 * Shows a collection of data files in a filterable table that allows several selected rows, and
 * reads them back by row. Every read converts view rows to model rows, so sorting or filtering
 * never changes which file is returned. Every reload goes through setDataFiles, which refills the
 * model and resizes the columns. Removal and all the getters rebuild their results from the
 * model's data-file column.
 */
package com.solleren.clusterfinder.gui.cf.dialog;

import com.solleren.clusterfinder.data.DataFile;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.renderer.DateRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;

public class DataFilesTable extends BaseTable{

    private static final long serialVersionUID = 7801564864234730585L;
    private DataFilesTableModel model = new DataFilesTableModel();

    public DataFilesTable() {
        setModel(model);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Renderers are found by column name rather than a fixed index, so they stay on the right
        // columns if the model's column order changes.
        getColumnModel().getColumn(model.getColumnIndex(DataFilesTableModel.dataFileColumn)).setCellRenderer(new DataFileRenderer());
        getColumnModel().getColumn(model.getColumnIndex(DataFilesTableModel.injectionTimeColumn)).setCellRenderer(new DateRenderer());
        tca = new ColumnAdjuster(this);
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);
    }

    public void setDataFiles(Collection<DataFile> dataFiles){
        // The filter header is detached while the rows are replaced and attached again afterwards,
        // so it sees the refilled model as a fresh table.
        thf.setTable(null);
        model.setDataFiles(dataFiles);
        thf.setTable(this);
        // A failure while sizing columns is swallowed, so the new rows stay loaded even when the
        // column widths are not adjusted.
        try{
            tca.adjustColumns();
        } catch (Exception e){
            // ignore column adjustment failures
        }
    }

    public DataFile getSelectedDataFile(){
        int selectedRow = getSelectedRow();
        if(selectedRow == -1)
            return null;
        return (DataFile)model.getValueAt(convertRowIndexToModel(selectedRow), model.getColumnIndex(DataFilesTableModel.dataFileColumn));
    }

    public DataFile getDataFileAbove(){
        int selectedRow = getSelectedRow();
        // Row 0 has no row above it. The row above is taken in view order, so under a sort it is
        // the file shown just before the selected one.
        if(selectedRow == -1 || selectedRow == 0)
            return null;
        return (DataFile) model.getValueAt(convertRowIndexToModel(selectedRow - 1), model.getColumnIndex(DataFilesTableModel.dataFileColumn));
    }

    public void removeSelectedDataFiles(){
        Collection<DataFile> selectedDataFiles = getSelectedDataFiles();
        if (selectedDataFiles.isEmpty())
            return;
        Collection<DataFile> allDataFiles = getAllDataFiles();
        if (allDataFiles.isEmpty())
            return;

        // removeAll uses DataFile equality; for example, selecting rows 1 and 3 of 5 distinct
        // files reloads the other 3.
        allDataFiles.removeAll(selectedDataFiles);
        setDataFiles(allDataFiles);
    }

    public Collection<DataFile> getSelectedDataFiles(){
        Collection<DataFile> dataFiles = new ArrayList<>();
        int dataFileColumn = model.getColumnIndex(DataFilesTableModel.dataFileColumn);

        for(int row : getSelectedRows())
            dataFiles.add((DataFile)model.getValueAt(convertRowIndexToModel(row), dataFileColumn));

        return dataFiles;
    }

    public Collection<DataFile> getAllDataFiles(){
        int dataFileColumn = model.getColumnIndex(DataFilesTableModel.dataFileColumn);
        Collection<DataFile> dataFiles = new ArrayList<>();
        // Model rows are read directly, so files hidden by the filter header are still included,
        // in the order they were added.
        for(int row = 0; row < model.getRowCount(); row++){
            dataFiles.add((DataFile)model.getValueAt(row, dataFileColumn));
        }

        return dataFiles;
    }
}
