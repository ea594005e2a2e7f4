/*
 * Coordinates correlation clustering across every data file of one assay. run takes the assay's
 * IROA result bins from the untargeted or targeted results map, chosen by searchType, and keeps
 * only features with a complete IROA pattern. It groups those features by data file and queues one
 * ClusteringTask per file through the main window, with this task as listener. run returns while
 * the children are still working; statusChanged collects the clusters of each finished child, and
 * the task becomes FINISHED when the last file reports.
 */
package com.solleren.clusterfinder.task.analysis.correlation;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CorrelationTask extends BaseTask implements TaskListener {

    private ClusterFinderProject project;
    private AssayMethod assay;
    private SearchType searchType;
    private CorrelationAnalysisParameterSet parameters;

    private Range rtRange;
    private double apexRtWindow;
    private double correlationCutoff;

    /**
     * Holds one entry per data file, and its size is the number of child tasks to wait for.
     */
    private Map<DataFile, List<IROAFeature>> featuresByFile;
    private Collection<MsFeatureCluster> clusters;
    private Collection<MsFeatureCluster> resultClusters;

    private int finishedCount;


    public CorrelationTask(ClusterFinderProject project, AssayMethod assay, SearchType searchType,
                           CorrelationAnalysisParameterSet parameters) {
        this.description = "Identifying correlated features in data for " + assay.getMethodName() +
            " (" + searchType.getName() + ")";
        this.project = project;
        this.assay = assay;
        this.searchType = searchType;
        this.parameters = parameters;

        this.rtRange = parameters.getRtRange();
        this.apexRtWindow = parameters.getApexRtWindow();
        this.correlationCutoff = parameters.getCorrelationCutoff();
    }


    @Override
    public void run() {

        setState(TaskState.PROCESSING);
        // Reset on each run so that clusters from an earlier run do not mix into the new result.
        clusters = new ArrayList<>();

        try {

            featuresByFile = new TreeMap<>();

            // determine which type of results map to access and run the calculations
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {

                // If the map has no entry for the assay, get returns null, the stream call throws,
                // and the catch marks the task ERROR.
                Map<AssayMethod, Collection<IROAFeatureBin>> untargetedResults = project.getUntargetedResultsMap();

                // group the complete-pattern features by data file
                featuresByFile = untargetedResults.get(assay).stream()
                    .flatMap(bin -> bin.getFeatures().stream())
                    .filter(feature -> feature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                    .collect(Collectors.groupingBy(IROAFeature::getDataFile));

            }
            // For any other search type neither branch runs, featuresByFile stays empty, and the
            // task finishes at once.
            if (searchType.equals(SearchType.TARGETED_IROA)) {

                Map<AssayMethod, Collection<IROAFeatureBin>> targetedResults = project.getTargetedResultsMap();

                // group the complete-pattern features by data file
                featuresByFile = targetedResults.get(assay).stream()
                    .flatMap(bin -> bin.getFeatures().stream())
                    .filter(feature -> feature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                    .collect(Collectors.groupingBy(IROAFeature::getDataFile));

            }

            // create a clustering task for each file
            this.description = "Creating feature correlation clusters ...";
            // Progress stays fixed at 30 of 100 while the children run; it is not advanced per
            // file.
            this.total = 100;
            this.progress = 30;
            finishedCount = 0;

            // With no files there are no children to report back, so finishing here is the only
            // way this task leaves PROCESSING.
            if (featuresByFile.isEmpty()) {
                setState(TaskState.FINISHED);
            }

            for (Map.Entry<DataFile, List<IROAFeature>> entry : featuresByFile.entrySet()) {
                ClusteringTask clusteringTask = new ClusteringTask(entry.getValue(), entry.getKey(),
                    this.rtRange, this.apexRtWindow, this.correlationCutoff);
                clusteringTask.addListener(this);

                // The child runs when the main window schedules it, and its completion arrives
                // later through statusChanged.
                MainWindow.getInstance().addTask(clusteringTask);
            }


        } catch (Exception e) {
            setState(TaskState.ERROR);
            error = new TaskError("Correlation analysis task failed!", e, null);
        }

    }


    @Override
    public void statusChanged(TaskStatusEvent e) {

        // An error or cancel in one file cancels every task in the main window, not only this
        // task's own children.
        if (this.isCanceled() || e.getState() == TaskState.ERROR || e.getState() == TaskState.CANCELED) {
            MainWindow.getInstance().cancelAll();
            return;
        }

        if (e.getState() == TaskState.FINISHED) {

            // unregister as listener for the child task
            ((BaseTask) e.getTask()).removeListener(this);

            // Only ClusteringTask completions are collected and counted.
            if (e.getTask().getClass().equals(ClusteringTask.class)) {
                onClusteringFinished((ClusteringTask) e.getTask());
            }

        }

    }


    /**
     * Synchronized because children may finish concurrently; without it, two completions could
     * race on finishedCount and on the shared ArrayList. Example: with three files, the third call
     * brings finishedCount to 3 and sets FINISHED.
     */
    private synchronized void onClusteringFinished(ClusteringTask clusteringTask) {

        clusters.addAll(clusteringTask.getClusters());

        finishedCount++;

        if (finishedCount == featuresByFile.size()) {
            // task is complete
            setState(TaskState.FINISHED);
        }

    }


    @Override
    public Task copy() {
        // A copy rebuilds its state from the same project, assay, search type and parameters.
        return new CorrelationTask(project, assay, searchType, parameters);
    }


    public Collection<MsFeatureCluster> getResultClusters() {
        return resultClusters;
    }


    public Collection<MsFeatureCluster> getClusters() {
        return clusters;
    }


    public CorrelationAnalysisParameterSet getParameters() {
        return parameters;
    }
}
