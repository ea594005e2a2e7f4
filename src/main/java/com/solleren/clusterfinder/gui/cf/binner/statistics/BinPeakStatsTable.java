package com.solleren.clusterfinder.gui.cf.binner.statistics;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.renderer.PercentRenderer;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

/**
 * Table of per-file bin/peak statistics backed by BinPeakStatsModel, with a percent renderer, copy
 * popup, filter header and auto-sized columns.
 */
public class BinPeakStatsTable extends BaseTable {

    private static final long serialVersionUID = -1405921543482090501L;

    private BinPeakStatsModel model;

    /**
     * Default constructor
     */
    public BinPeakStatsTable() {
        super();

        this.model = new BinPeakStatsModel();
        setModel(model);

        // Used for displaying percentage columns
        percentRenderer = new PercentRenderer();

        // These two columns hold fractions from 0 to 1, or null; PercentRenderer formats them for
        // display.
        columnModel.getColumnByName(BinPeakStatsModel.matchedC12PercentColumn).setCellRenderer(percentRenderer);
        columnModel.getColumnByName(BinPeakStatsModel.matchedC13PercentColumn).setCellRenderer(percentRenderer);

        //Add right-click table popup menu
        addTablePopupMenu(new CopyTableDataPopupMenu(this));

        // Add filter header
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);

        tca = new ColumnAdjuster(this);

    }

    /**
     * The filter header is detached before repopulating and reattached afterwards, so its
     * auto-choices are rebuilt from the new rows. The columns are then resized to fit the new
     * values.
     */
    public void populate(ClusterFinderProject project, AssayMethod assay, SearchType searchType) {
        // Clear the filter header
        thf.setTable(null);

        model.populateRows(project, assay, searchType);
        // Add all the available filters back to the table
        thf.setTable(this);

        // Fit the column widths to the longest value
        tca.adjustColumns();
    }

}
