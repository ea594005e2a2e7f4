/*
 * Shows one row per data file with its sample and correction coefficient, in a single-selection
 * table with a filter header, a copy popup menu and automatic column sizing. loadBins passes the
 * bins to the model and refreshes the filter header and column widths around that call.
 */
package com.solleren.clusterfinder.gui.cf.samplecorrection;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.renderer.SampleTextFieldRenderer;

import java.text.DecimalFormat;
import java.util.Collection;

import javax.swing.ListSelectionModel;

/**
 * Table used to output correction coefficients per data file.
 */
public class SampleCorrectionTable extends BaseTable {

    private static final long serialVersionUID = -9185494285152885397L;

    private SampleCorrectionTableModel model;
    /**
     * Used only for the coefficient column; the pattern shows up to three decimals, e.g. 1.23456
     * as 1.235.
     */
    private DoubleFormatRenderer scoreRenderer = new DoubleFormatRenderer(new DecimalFormat("##.###"), true); // coefficients

    public SampleCorrectionTable() {
        model = new SampleCorrectionTableModel();
        setModel(model);

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setDefaultRenderer(DataFile.class, new DataFileRenderer());
        setDefaultRenderer(ExperimentalSample.class, new SampleTextFieldRenderer());
        // Found by the model's column name, so this lookup depends on CORRECTION_COLUMN matching
        // the model's column.
        columnModel.getColumnByName(SampleCorrectionTableModel.CORRECTION_COLUMN).setCellRenderer(scoreRenderer);

        addTablePopupMenu(new CopyTableDataPopupMenu(this));

        // init filter header and column adjuster
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);
        tca = new ColumnAdjuster(this);
        tca.adjustColumns();
    }

    public void loadBins(Collection<IROAFeatureBin> bins) {
        // The filter header is detached while the model is cleared and refilled and then attached
        // again, so its filters and choices are set up for the new rows.
        thf.setTable(null);
        model.loadBins(bins);
        thf.setTable(this);

        // Any exception from resizing columns is swallowed, so a load never fails because of it.
        try {
            tca.adjustColumns();
        } catch (Exception e) {
        }
    }

}
