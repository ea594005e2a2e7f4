/*
 * Holds the rows shown by ExperimentTable: five fixed columns (row number, enabled flag, data
 * file, sample, sample name) followed by one column per experiment design factor, with one row per
 * data file of an assay method. loadProject rebuilds both the columns and the rows from a project
 * and an assay, while reloadForActiveAssay keeps the columns and refills only the rows from the
 * project's active assay. The column index constants, the order of addColumn calls and
 * getColumnClass must all agree, because the table listener and renderers depend on those
 * positions.
 */
package com.solleren.clusterfinder.gui.experimentdesign.datafile;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.util.Collection;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class FileTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 3728620451705940293L;

    public static final String ROW_NUMBER_HEADER = "##";
    public static final String ENABLED_HEADER = "Enabled";
    public static final String DATA_FILE_HEADER = "Data file";
    public static final String SAMPLE_ID_HEADER = "Sample ID";
    public static final String SAMPLE_NAME_HEADER = "Sample name";
    public static final String BATCH_HEADER = "Batch";

    /**
     * Positions in the model, fixed by the order of the addColumn calls in the constructor and in
     * resetColumns.
     */
    public static final int ENABLED_COLUMN = 1;
    public static final int DATA_FILE_COLUMN = 2;
    public static final int SAMPLE_COLUMN = 3;

    public FileTableModel() {
        super();

        this.addColumn(ROW_NUMBER_HEADER);
        this.addColumn(ENABLED_HEADER);
        this.addColumn(DATA_FILE_HEADER);
        this.addColumn(SAMPLE_ID_HEADER);
        this.addColumn(SAMPLE_NAME_HEADER);
    }

    public void resetColumns() {
        // Rows are cleared first so no row is left longer than the shrunken column set.
        this.setRowCount(0);
        this.setColumnCount(0);

        this.addColumn(ROW_NUMBER_HEADER);
        this.addColumn(ENABLED_HEADER);
        this.addColumn(DATA_FILE_HEADER);
        this.addColumn(SAMPLE_ID_HEADER);
        this.addColumn(SAMPLE_NAME_HEADER);
    }

    @Override
    public Class getColumnClass(int col) {

        // Index 5 and above are the factor columns appended by loadProject, so they report
        // ExperimentDesignLevel and get the design level renderer.
        if (col == 0)
            return Integer.class;
        else if (col == 1)
            return Boolean.class;
        else if (col == 2)
            return DataFile.class;
        else if (col == 3)
            return ExperimentalSample.class;
        else if (col == 4)
            return String.class;
        else
            return ExperimentDesignLevel.class;
    }

    /**
     * Returns DefaultTableModel's own identifier vector rather than a copy, so changes to it alter
     * the model's columns.
     */
    public Vector getColumnIdentifiers() {
        return columnIdentifiers;
    }

    @Override
    public boolean isCellEditable(int row, int col) {

        // The enabled checkbox can be edited only in rows that hold a data file; in other rows the
        // check falls through and returns false, and the sample column is always editable.
        if (col == ENABLED_COLUMN)
            if (this.getValueAt(row, DATA_FILE_COLUMN) != null)
                return true;

        if (col == SAMPLE_COLUMN)
            return true;

        return false;
    }

    public void loadProject(ClusterFinderProject project, AssayMethod activeAssay) {

        // Clear everything
        this.resetColumns();

        // If there is no project, stop here
        if (project == null)
            return;

        // Load the experiment design
        ExperimentDesign design = project.getExperimentDesign();

        // Load the factors columns
        ExperimentDesignFactor[] factors = design.getOrderedFactors();
        // The factor object itself becomes the column identifier, and DefaultTableModel shows its
        // toString as the header.
        for (ExperimentDesignFactor factor : factors)
            this.addColumn(factor);

        // Only load files if a method has been provided
        if (activeAssay != null) {

            int color = 0;

            // Copying into a TreeSet puts the samples in their natural order, so rows come out
            // grouped by sample in that order.
            Collection<ExperimentalSample> samples = new TreeSet<>(design.getSamples());
            // Row numbers start at 1 and run on across samples: two files in the first sample and
            // one in the next give rows 1, 2 and 3.
            int row = 1;

            // Add the samples and data files
            for (ExperimentalSample sample : samples) {

                // Skip any samples that don't have any data files
                if (activeAssay != null && sample.getDataFilesForMethod(activeAssay).isEmpty())
                    continue;

                // Load the data files for the method
                Collection<DataFile> files = new TreeSet<>(sample.getDataFilesForMethod(activeAssay));

                for (DataFile file : files) {

                    int col = 0;
                    // Sized for the five fixed columns plus one level per factor; with two factors
                    // the array holds 7 values.
                    Object[] rowValues = new Object[design.getFactors().size() + 5];

                    rowValues[col++] = row;
                    rowValues[col++] = file.isEnabled();
                    rowValues[col++] = file;
                    rowValues[col++] = sample;
                    rowValues[col++] = sample.getName();

                    // Levels are written in the same order the factor columns were added, so each
                    // level lands under its own factor.
                    for (ExperimentDesignFactor factor : factors)
                        rowValues[col++] = sample.getLevel(factor);

                    this.addRow(rowValues);

                    row++;
                }
            }

        }
    }

    /**
     * Rows are left empty when the project or its active assay is null.
     */
    public void reloadForActiveAssay(ClusterFinderProject project) {

        this.setRowCount(0);

        if (project == null)
            return;

        AssayMethod method = project.getActiveAssay();

        if (method == null)
            return;

        // Load the experiment design
        ExperimentDesign design = project.getExperimentDesign();

        // Load the factors columns
        ExperimentDesignFactor[] factors = design.getOrderedFactors();

        // Same ordering and numbering as loadProject, so a refresh gives the same row numbers as a
        // full load with that assay.
        Collection<ExperimentalSample> samples = new TreeSet<>(design.getSamples());
        int row = 1;

        // Add the samples and data files
        for (ExperimentalSample sample : samples) {

            // Load the data files for the method
            Collection<DataFile> files = new TreeSet<>(sample.getDataFilesForMethod(method));

            // Skip any samples that don't have any data files
            if (files.isEmpty())
                continue;

            for (DataFile file : files) {

                int col = 0;
                Object[] rowValues = new Object[design.getFactors().size() + 5];

                rowValues[col++] = row;
                rowValues[col++] = file.isEnabled();
                rowValues[col++] = file;
                rowValues[col++] = sample;
                rowValues[col++] = sample.getName();

                for (ExperimentDesignFactor factor : factors)
                    rowValues[col++] = sample.getLevel(factor);

                this.addRow(rowValues);

                row++;
            }
        }

    }

}
