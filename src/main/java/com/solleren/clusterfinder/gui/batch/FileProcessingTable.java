/*
 * Sets up a table on a two-column file-processing model with a column-selector popup and automatic
 * column widths, and re-fits the widths after each reload.
 */
package com.solleren.clusterfinder.gui.batch;

import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.task.Task;

public class FileProcessingTable extends BaseTable {


    private static final long serialVersionUID = 6038476299497788543L;
    private FileProcessingTableModel model = new FileProcessingTableModel();

    public FileProcessingTable() {
        super();
        setModel(model);
        this.addColumnSelectorPopup();

        // The adjuster is built only after the model is set, so it measures the model's real
        // columns; loadData calls it again so widths follow the new content.
        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
    }

    public void loadData(Task lib) {
        model.loadLibraryData(lib);
        tca.adjustColumns();
    }


}
