/*
 * Shows one cluster as a grid of data files against identities, with the column structure taken
 * from RepresentationTableModel. Columns are not created automatically, so each showCluster or
 * clearTable rebuilds them explicitly from the model. Because every rebuild makes new TableColumn
 * objects, the header renderers, the reordering lock and the null row sorter are set again each
 * time. Selection is limited to one row, and data-file lookups read the column found by its header
 * name.
 */
package com.solleren.clusterfinder.gui.corr.vis.representation;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.corr.vis.table.SortableHeaderRenderer;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.renderer.SortIconHeaderRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;

import java.util.Enumeration;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class RepresentationTable extends BaseTable {

    private RepresentationTableModel model;
    private static final long serialVersionUID = -2992153676012639262L;
    private SortableHeaderRenderer headerCellRenderer;
    private SortIconHeaderRenderer dataFileHeaderRenderer;

    public RepresentationTable() {
        super();
        // Columns are built only when this class calls createDefaultColumnsFromModel, so the model
        // removing and re-adding its columns does not rebuild them on its own.
        this.setAutoCreateColumnsFromModel(false);

        model = new RepresentationTableModel();

        this.setModel(model);
        this.getTableHeader().setReorderingAllowed(false);
        // With no row sorter, view rows match model rows, so a selected row index points at the
        // same model row.
        this.setRowSorter(null);
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Column 0 reports DataFile and every other column reports Boolean, so these two renderers
        // cover all cells.
        this.setDefaultRenderer(DataFile.class, new DataFileRenderer());
        this.setDefaultRenderer(Boolean.class, new BooleanCellRenderer());

        headerCellRenderer = new SortableHeaderRenderer();
        dataFileHeaderRenderer = new SortIconHeaderRenderer();
    }

    public void showCluster(MsFeatureCluster cluster) {
        model.setCluster(cluster);
        this.createDefaultColumnsFromModel();
        this.getTableHeader().setReorderingAllowed(false);
        this.setRowSorter(null);
        Enumeration columns = this.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn tc = (TableColumn) columns.nextElement();
            // The header is matched with equals, so the model's copied header string still picks
            // the sort-icon renderer for the data-file column. Every identity column gets the
            // sortable renderer.
            if (tc.getHeaderValue().equals(RepresentationTableModel.DATA_FILE_COLUMN)) {
                tc.setHeaderRenderer(dataFileHeaderRenderer);
            } else {
                tc.setHeaderRenderer(headerCellRenderer);
            }
        }
    }

    @Override
    public void clearTable() {
        if (model != null) {
            model.clearModel();
        }
        // After clearModel the model has no columns, so this rebuild leaves the table with none.
        this.createDefaultColumnsFromModel();
        this.revalidate();
        repaint();
    }

    public DataFile getSelectedDataFile() {
        if (this.getSelectedRow() == -1) {
            return null;
        }
        // The data-file column is located by its header text rather than assumed to be at index 0.
        return (DataFile) this.getValueAt(
                this.getSelectedRow(),
                getColumnIndex(RepresentationTableModel.DATA_FILE_COLUMN));
    }

    public void selectDataFile(DataFile file) {
        int col = getColumnIndex(RepresentationTableModel.DATA_FILE_COLUMN);
        for (int row = 0; row < getRowCount(); row++) {
            // Rows are compared with equals one by one. The first match is selected, and if none
            // matches, the current selection is left as it was.
            if (this.getValueAt(row, col).equals(file)) {
                this.setRowSelectionInterval(row, row);
                return;
            }
        }
    }

    public void showCluster(MsFeatureCluster cluster, SortProperty sortByProperty) {
        // Same rebuild as the one-argument showCluster, except that the model orders identity
        // columns by sortByProperty and keeps data files in the cluster's own order.
        model.setClusterSorted(cluster, sortByProperty);
        this.createDefaultColumnsFromModel();
        this.getTableHeader().setReorderingAllowed(false);
        this.setRowSorter(null);
        Enumeration columns = this.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn tc = (TableColumn) columns.nextElement();
            if (tc.getHeaderValue().equals(RepresentationTableModel.DATA_FILE_COLUMN)) {
                tc.setHeaderRenderer(dataFileHeaderRenderer);
            } else {
                tc.setHeaderRenderer(headerCellRenderer);
            }
        }
    }

}
