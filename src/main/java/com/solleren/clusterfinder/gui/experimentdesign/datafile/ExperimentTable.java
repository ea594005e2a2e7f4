/*
 * Shows one row per data file of the active assay method, next to its sample and factor levels,
 * and writes user edits to the enabled and sample columns back into the project's data files and
 * samples. setProject rebuilds the model and the column set, refreshProject refills only the rows,
 * and clearTable empties both. Each of these detaches the model listener while the model is
 * reloaded, so rows added by the reload are not handled as user edits, and reattaches it
 * afterwards. setProject and clearTable also detach the filter header during the rebuild. The
 * inner listener is the only path from a cell edit to the data objects, and it does nothing until
 * a project has been set.
 */
package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.editors.SampleComboEditor;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.renderer.DateRenderer;
import com.solleren.clusterfinder.gui.renderer.DesignLevelRenderer;
import com.solleren.clusterfinder.gui.renderer.SamplePropertyRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ExperimentTable extends BaseTable {

    private static final long serialVersionUID = 3707183517390410985L;

    /**
     * Project and assay from the last setProject call; setFilesEnabled reuses both to rebuild the
     * table.
     */
    private ClusterFinderProject currentProject;

    private FileTableModel model;

    private AssayMethod activeAssay;

    private TableChangeListener modelListener;

    public ExperimentTable() {

        super();

        // The model changes its column set on every load, so columns are rebuilt explicitly with
        // createDefaultColumnsFromModel after each load rather than automatically.
        this.setAutoCreateColumnsFromModel(false);

        this.model = new FileTableModel();
        this.setModel(model);

        modelListener = new TableChangeListener();
        model.addTableModelListener(modelListener);

        // Set the date renderers
        dtRenderer = new DateRenderer();
        this.setDefaultRenderer(Date.class, dtRenderer);

        this.setDefaultRenderer(DataFile.class, new DataFileRenderer());
        this.setDefaultRenderer(ExperimentalSample.class, new SamplePropertyRenderer(SortProperty.ID));
        this.setDefaultRenderer(ExperimentDesignLevel.class, new DesignLevelRenderer());

        // Don't allow reordering of the columns
        this.getTableHeader().setReorderingAllowed(false);
        this.addColumnSelectorPopup();

        // Configure the filter
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);

        // Columns 0 and 1 (row number and enabled checkbox) are passed to the adjuster as
        // fixed-width, matching the widths set in setProject.
        tca = new ColumnAdjuster(this);
        fixedWidthColumns.add(0);
        fixedWidthColumns.add(1);
    }

    /**
     * The project may be null, which leaves only the five fixed columns and no rows; activeAssay
     * null gives factor columns but no rows.
     */
    public void setProject(ClusterFinderProject currentProject, AssayMethod activeAssay) {

        this.currentProject = currentProject;
        this.activeAssay = activeAssay;

        // Avoid calling the listeners
        thf.setTable(null);
        // Without this, every row added by loadProject would reach TableChangeListener as an edit.
        model.removeTableModelListener(modelListener);

        model.loadProject(this.currentProject, this.activeAssay);
        // Needed because automatic column creation is off; factor columns from the new design
        // appear only after this call.
        this.createDefaultColumnsFromModel();

        // Check that something is actually loaded
        if (this.currentProject != null)
            this.setDefaultEditor(ExperimentalSample.class, new SampleComboEditor(new JComboBox<>(), currentProject.getExperimentDesign().getSamples()));

        this.addColumnSelectorPopup();
        thf.setTable(this);

        this.getColumnModel().getColumn(0).setPreferredWidth(30);
        this.getColumnModel().getColumn(1).setPreferredWidth(30);
        // Any exception from width adjustment is discarded so the reload still reaches the
        // listener reattachment below.
        try {tca.adjustColumns(fixedWidthColumns);} catch (Exception ex) { }

        model.addTableModelListener(modelListener);

        // The table popup is offered only when at least one data file row was loaded.
        this.setTablePopupEnabled(model.getRowCount() > 0);
    }

    public void refreshProject() {
        model.removeTableModelListener(modelListener);

        // Rows are rebuilt from the project's own active assay, not the one stored by setProject,
        // and the columns are kept as they are.
        model.reloadForActiveAssay(this.currentProject);

        try {tca.adjustColumns(fixedWidthColumns);} catch (Exception ex) { }
        model.addTableModelListener(modelListener);
    }

    @Override
    public void clearTable() {

        // Avoid calling the listeners
        thf.setTable(null);
        model.removeTableModelListener(modelListener);

        model.loadProject(null, null);
        this.createDefaultColumnsFromModel();

        model.addTableModelListener(modelListener);

        this.setTablePopupEnabled(false);
        thf.setTable(this);
    }

    public Collection<DataFile> getDataFiles(boolean selectedOnly) {

        Collection<DataFile> files = new ArrayList<>();

        // The data file column is found by its header text, and rows are read through the table,
        // so with a filter active only the visible rows are visited.
        int dfIndex = this.getColumnIndex(FileTableModel.DATA_FILE_HEADER);

        if (selectedOnly) {

            int[] selRows = this.getSelectedRows();

            for (int row : selRows)
                files.add((DataFile)this.getValueAt(row, dfIndex));

        } else
            for (int i = 0; i < this.getRowCount(); i++)
                files.add((DataFile)this.getValueAt(i, dfIndex));

        // Nulls are dropped so callers get only real data files.
        return files.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    public void setFilesEnabled(boolean enabled, boolean selectedOnly) {
        for (DataFile df : this.getDataFiles(selectedOnly))
            df.setEnabled(enabled);

        // Rebuilds the whole table so the enabled checkboxes show the new state; the listener is
        // detached during the rebuild, so this does not write the values back again.
        this.setProject(currentProject, activeAssay);
    }

    private class TableChangeListener implements TableModelListener {

        final ExperimentTable table = ExperimentTable.this;

        @Override
        public void tableChanged(TableModelEvent e) {

            // Edits arriving before any project is set are ignored.
            if (table.currentProject == null)
                return;

            TableModel model = (TableModel) e.getSource();
            int row = e.getFirstRow();
            // Only the first row of the event is handled, which fits the single-cell updates the
            // editors produce.
            int col = e.getColumn();

            // Enabled column
            if (col == FileTableModel.ENABLED_COLUMN) {

                DataFile df = (DataFile) model.getValueAt(row, FileTableModel.DATA_FILE_COLUMN);
                boolean enabled = (boolean) model.getValueAt(row, FileTableModel.ENABLED_COLUMN);

                if (df != null)
                    df.setEnabled(enabled);

            }

            // If the sample changes
            if (col == FileTableModel.SAMPLE_COLUMN) {

                DataFile df = (DataFile) model.getValueAt(row, FileTableModel.DATA_FILE_COLUMN);

                if (df == null)
                    return;

                ExperimentalSample sample = (ExperimentalSample) model.getValueAt(row, FileTableModel.SAMPLE_COLUMN);

                // Clearing the sample detaches the file from its parent and announces the design
                // change without searching the samples.
                if (sample == null) {
                    df.setParentSample(null);
                    table.currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
                    return;
                }

                // Choosing the sample the file already belongs to changes nothing and fires no
                // event.
                if (Objects.equals(df.getParentSample(), sample))
                    return;

                // Sever the data file from the original sample
                for (ExperimentalSample es : table.currentProject.getExperimentDesign().getSamples())
                    es.removeDataFile(df);

                // Add to the newly selected sample
                sample.addDataFile(df);

                table.currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
            }

        }

    }

}
