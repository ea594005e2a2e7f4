/*
 * Model behind ResultSaveTable, with an editable Boolean Save column and three read-only columns
 * holding the assay, search type and result type objects. rebuildRows clears all rows and, for
 * each assay of the current project, adds one ticked row for each result set that is not empty.
 * Only results that exist are offered for saving. ResultSaveTable finds these columns by their
 * names, so the name constants and the column types must stay in step with the casts done there.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.ClusterFinderCore;

public class ResultSaveTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 7142413775725630351L;

    public static final String COLUMN_SAVE = "Save";
    public static final String COLUMN_ASSAY_METHOD = "Assay method";
    public static final String COLUMN_SEARCH_TYPE = "Search type";
    public static final String COLUMN_RESULT_TYPE = "Result type";

    public ResultSaveTableModel() {
        super();

        // build columns
        ColumnInfo[] columnArray = new ColumnInfo[4];
        // Only the Save column is editable; the other three hold objects that ResultSaveTable
        // casts back to their enum or AssayMethod types.
        columnArray[0] = new ColumnInfo(COLUMN_SAVE, Boolean.class, true);
        columnArray[1] = new ColumnInfo(COLUMN_ASSAY_METHOD, AssayMethod.class, false);
        columnArray[2] = new ColumnInfo(COLUMN_SEARCH_TYPE, SearchType.class, false);
        columnArray[3] = new ColumnInfo(COLUMN_RESULT_TYPE, ResultType.class, false);

        this.columnArray = columnArray;
    }

    public void rebuildRows() {

        // Rows are cleared before the project is checked, so the table is left empty when no
        // project is open.
        this.setRowCount(0);

        ClusterFinderProject cfProject = ClusterFinderCore.getCurrentProject();
        if (cfProject == null) {
            return;
        }

        // Rows for each assay come in a fixed order: untargeted IROA, IS-only IROA, targeted IROA,
        // untargeted correlation, targeted correlation. An assay that has only untargeted clusters
        // and their correlation results gets two rows, the first and the fourth.
        for (AssayMethod assay : cfProject.getAssays()) {
            if (!cfProject.getUntargetedResultsMap().get(assay).isEmpty()) {
                super.addRow(new Object[]{true, assay, SearchType.UNTARGETED_IROA,
                    ResultType.IROA_ANALYSIS});
            }
            if (!cfProject.getIsOnlyResultsMap().get(assay).isEmpty()) {

                super.addRow(new Object[]{true, assay, SearchType.IS_ONLY_IROA,
                    ResultType.IROA_ANALYSIS});
            }
            if (!cfProject.getTargetedResultsMap().get(assay).isEmpty()) {

                super.addRow(new Object[]{true, assay, SearchType.TARGETED_IROA,
                    ResultType.IROA_ANALYSIS});
            }

            // correlation analysis + untargeted search results
            if (!cfProject.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).isEmpty()) {

                super.addRow(new Object[]{true, assay, SearchType.UNTARGETED_IROA,
                    ResultType.CORRELATION_ANALYSIS});
            }

            // correlation analysis + targeted search results
            if (!cfProject.getCorrelationAnalysisResults(assay, SearchType.TARGETED_IROA).isEmpty()) {
                super.addRow(new Object[]{true, assay, SearchType.TARGETED_IROA,
                    ResultType.CORRELATION_ANALYSIS});
            }

        }
    }

}
