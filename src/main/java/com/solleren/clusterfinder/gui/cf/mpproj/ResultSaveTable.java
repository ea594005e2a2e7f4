/*
 * Table of the current project's results, with one row per assay, search type and result type and
 * a Save checkbox on each row. It turns rows into ResultSaveObject instances that carry the result
 * collection together with the parameter sets that produced it. refresh rebuilds the rows from the
 * project through the model and re-fits column widths. getSelectedResults converts only ticked
 * rows, while collectResultObjects converts every row and then adds back an unticked IROA row
 * whenever the correlation row for the same assay and search type is ticked. Both methods fetch
 * the project from ClusterFinderCore at call time, and both use createResultSaveObject to copy a
 * row's result data.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.AssayMethodRenderer;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;

import javax.swing.ListSelectionModel;

public class ResultSaveTable extends BaseTable {

    private static final long serialVersionUID = -5022129546919771647L;

    private ResultSaveTableModel model;

    public ResultSaveTable() {
        super();

        // build model
        this.model = new ResultSaveTableModel();
        this.setModel(this.model);

        // One highlighted row at a time; which results are saved is decided by the Save column,
        // not by row selection.
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // renderers
        this.columnModel.getColumnByName(ResultSaveTableModel.COLUMN_ASSAY_METHOD).setCellRenderer(new AssayMethodRenderer());

        // column adjuster
        this.tca = new ColumnAdjuster(this);

        this.tca.adjustColumns();

    }

    public void refresh() {
        // Rows are rebuilt before the widths are adjusted, so the widths fit the new content.
        this.model.rebuildRows();
        this.tca.adjustColumns();

    }

    public Collection<ResultSaveObject> getSelectedResults() {
        Collection<ResultSaveObject> results = new ArrayList<>();

        ClusterFinderProject cfProject = ClusterFinderCore.getCurrentProject();
        if (cfProject == null) {
            // Without a current project there is nothing to convert, and the empty list is
            // returned.
            return results;
        }

        int saveColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_SAVE);
        int assayColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_ASSAY_METHOD);
        int searchTypeColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_SEARCH_TYPE);
        int resultTypeColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_RESULT_TYPE);

        // getValueAt works on view rows, so a sorted table yields the same objects, only in view
        // order.
        for (int i = 0; i < this.getRowCount(); i++) {
            boolean selected = (boolean) this.getValueAt(i, saveColumn);

            if (selected) {
                AssayMethod assay = (AssayMethod) this.getValueAt(i, assayColumn);
                SearchType searchType = (SearchType) this.getValueAt(i, searchTypeColumn);
                ResultType resultType = (ResultType) this.getValueAt(i, resultTypeColumn);

                // The model builds only five row kinds, and this helper handles each of them, so
                // the object is non-null for every row the model adds.
                ResultSaveObject resultSaveObject = this.createResultSaveObject(cfProject, assay, searchType, resultType);
                // IROA rows carry their search settings. Untargeted rows get the untargeted
                // parameters. Targeted rows get the targeted search definition, when one exists,
                // followed by the targeted parameters. IS-only rows get neither.
                if (resultType.equals(ResultType.IROA_ANALYSIS)) {

                    ParameterSet analysisParams = null;
                    if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                        analysisParams = cfProject.getPreferencesMap().get(assay).
                                getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
                    }
                    if (searchType.equals(SearchType.TARGETED_IROA)) {
                        analysisParams = cfProject.getPreferencesMap().get(assay).
                                getParametersMap().get(SettingsClassMap.TARGETED_IROA);

                        IROATargetedSearchDefinition definition = cfProject.getTargetedSearchDefinitionForAssay(assay);
                        if (definition != null) {
                            resultSaveObject.getAnalysisParameters().add(definition);
                        }

                    }

                    if (analysisParams != null) {
                        resultSaveObject.getAnalysisParameters().add(analysisParams);
                    }

                    // compound ID parameters
                    ParameterSet compoundIdParams = cfProject.getPreferencesMap().get(assay).
                            getParametersMap().get(SettingsClassMap.COMPOUND_ID);
                    // The compound ID parameter set is added to every IROA row, IS-only rows
                    // included.
                    resultSaveObject.getAnalysisParameters().add(compoundIdParams);
                }

                if (resultType.equals(ResultType.CORRELATION_ANALYSIS)) {
                    // Correlation rows carry the correlation settings for their assay and search
                    // type, added only when the project has some.
                    CorrelationAnalysisParameterSet settings = cfProject.getCorrelationAnalysisParameters(assay, searchType);
                    if (settings != null) {
                        resultSaveObject.getAnalysisParameters().add(settings);
                    }
                }

                results.add(resultSaveObject);
            }
        }
        return results;
    }

    /**
     * IROA clusters are copied into a HashSet, which drops entries that are equal, while
     * correlation results are copied into an ArrayList that keeps their order. Any other
     * combination, such as IS-only with correlation analysis, returns null.
     */
    private ResultSaveObject createResultSaveObject(ClusterFinderProject cfProject, AssayMethod assay, SearchType searchType, ResultType resultType) {
        // IS-only search results exist only as IROA analysis, so both values must match.
        if (searchType.equals(SearchType.IS_ONLY_IROA) && resultType.equals(ResultType.IROA_ANALYSIS)) {
            Collection clusters = new HashSet<>();
            clusters.addAll(cfProject.getIsOnlyResultsMap().get(assay));

            return new ResultSaveObject(assay, SearchType.IS_ONLY_IROA, ResultType.IROA_ANALYSIS,
                    clusters);
        }
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {

            if (resultType.equals(ResultType.IROA_ANALYSIS)) {
                Collection clusters = new HashSet<>();
                clusters.addAll(cfProject.getUntargetedResultsMap().get(assay));

                return new ResultSaveObject(assay, SearchType.UNTARGETED_IROA, ResultType.IROA_ANALYSIS,
                        clusters);
            } else if (resultType.equals(ResultType.CORRELATION_ANALYSIS)) {
                Collection results = new ArrayList<>();

                results.addAll(cfProject.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA));

                return new ResultSaveObject(assay, SearchType.UNTARGETED_IROA, ResultType.CORRELATION_ANALYSIS,
                        results);
            }
        }
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            if (resultType.equals(ResultType.IROA_ANALYSIS)) {
                Collection clusters = new HashSet<>();
                clusters.addAll(cfProject.getTargetedResultsMap().get(assay));

                return new ResultSaveObject(assay, SearchType.TARGETED_IROA, ResultType.IROA_ANALYSIS,
                        clusters);
            } else if (resultType.equals(ResultType.CORRELATION_ANALYSIS)) {
                Collection results = new ArrayList<>();

                results.addAll(cfProject.getCorrelationAnalysisResults(assay, SearchType.TARGETED_IROA));

                return new ResultSaveObject(assay, SearchType.TARGETED_IROA, ResultType.CORRELATION_ANALYSIS,
                        results);
            }

        }

        return null;
    }

    /**
     *
     * @return the selected result objects, completed by the unselected IROA results that selected correlation
     *         results belong to
     */
    public Collection<ResultSaveObject> collectResultObjects() {
        ClusterFinderProject cfProject = ClusterFinderCore.getCurrentProject();

        Collection<ResultSaveObject> selectedObjects = new ArrayList<>();
        Collection<ResultSaveObject> unSelectedObjects = new ArrayList<>();

        // Gathers each distinct assay and search type that appears in the rows. The repair loop
        // below tries every pairing of the two, even pairings that have no row.
        TreeSet<AssayMethod> assays = new TreeSet<>();
        TreeSet<SearchType> searchTypes = new TreeSet<>();

        int saveColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_SAVE);
        int assayColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_ASSAY_METHOD);
        int searchTypeColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_SEARCH_TYPE);
        int resultTypeColumn = this.getColumnIndex(ResultSaveTableModel.COLUMN_RESULT_TYPE);

        for (int i = 0; i < this.getRowCount(); i++) {

            AssayMethod assay = (AssayMethod) this.getValueAt(i, assayColumn);
            assays.add(assay);

            SearchType searchType = (SearchType) this.getValueAt(i, searchTypeColumn);
            searchTypes.add(searchType);

            ResultType resultType = (ResultType) this.getValueAt(i, resultTypeColumn);

            // Every row is converted, ticked or not, so an unticked IROA result can be added back
            // later.
            ResultSaveObject resultSaveObject = this.createResultSaveObject(cfProject, assay, searchType, resultType);
            if (resultType.equals(ResultType.IROA_ANALYSIS)) {

                ParameterSet analysisParams = null;
                if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                    analysisParams = cfProject.getPreferencesMap().get(assay).
                            getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
                }
                if (searchType.equals(SearchType.TARGETED_IROA)) {
                    analysisParams = cfProject.getPreferencesMap().get(assay).
                            getParametersMap().get(SettingsClassMap.TARGETED_IROA);

                    IROATargetedSearchDefinition definition = cfProject.getTargetedSearchDefinitionForAssay(assay);
                    if (definition != null) {
                        resultSaveObject.getAnalysisParameters().add(definition);
                    }

                }

                if (analysisParams != null) {
                    resultSaveObject.getAnalysisParameters().add(analysisParams);
                }

                // compound ID parameters
                ParameterSet compoundIdParams = cfProject.getPreferencesMap().get(assay).
                        getParametersMap().get(SettingsClassMap.COMPOUND_ID);
                resultSaveObject.getAnalysisParameters().add(compoundIdParams);
            }

            if (resultType.equals(ResultType.CORRELATION_ANALYSIS)) {
                CorrelationAnalysisParameterSet settings = cfProject.getCorrelationAnalysisParameters(assay, searchType);
                if (settings != null) {
                    resultSaveObject.getAnalysisParameters().add(settings);
                }
            }

            // Ticked and unticked objects are kept apart; only the ticked list is returned, plus
            // any IROA objects the loop below adds back.
            if ((boolean) this.getValueAt(i, saveColumn)) {
                selectedObjects.add(resultSaveObject);
            } else {
                unSelectedObjects.add(resultSaveObject);
            }
        }

        // avoid that for a assay-search-type combo, only correlation analysis is
        // selected, but no original iroa results
        for (AssayMethod assay : assays) {
            for (SearchType searchType : searchTypes) {
                ResultSaveObject correlationObject =
                        selectedObjects.stream().filter(obj
                                -> obj.getAssay().equals(assay))
                                .filter(obj
                                        -> obj.getSearchType().equals(searchType))
                                .filter(obj
                                        -> obj.getResultType().equals(ResultType.CORRELATION_ANALYSIS))
                                .findFirst().orElse(null);

                if (correlationObject != null) {
                    ResultSaveObject iroaObject = selectedObjects.stream()
                            .filter(obj
                                    -> obj.getAssay().equals(assay))
                            .filter(obj
                                    -> obj.getSearchType().equals(searchType))
                            .filter(obj
                                    -> obj.getResultType().equals(ResultType.IROA_ANALYSIS))
                            .findFirst().orElse(null);
                    // Nothing is added when a ticked IROA object for the same pairing already
                    // exists.
                    if (iroaObject == null) {
                        ResultSaveObject original = unSelectedObjects.stream()
                                .filter(obj
                                        -> obj.getAssay().equals(assay))
                                .filter(obj
                                        -> obj.getSearchType().equals(searchType))
                                .filter(obj
                                        -> obj.getResultType().equals(ResultType.IROA_ANALYSIS))
                                .findFirst().orElse(null);

                        // A pairing may have correlation results but no IROA row in the table, and
                        // then nothing can be added.
                        if (original != null) {
                            selectedObjects.add(original);
                        }
                    }
                }

            }
        }

        // Holds ticked objects in row order, followed by any IROA objects that were added back.
        return selectedObjects;

    }

}
