/*
 * Runs mass difference interpretation, one child task per cluster of suitable size. run sets the
 * main window's thread count to maxThreads and keeps clusters whose identity count is above 1 and
 * at most maxClusterSizeForInterpretation. It then queues one ClusterInterpretationTask per kept
 * cluster, with itself as listener. Each finished child advances progress, and when progress
 * reaches total the thread count returns to minimumThreads and the task finishes. An error or
 * cancel in any child cancels every task in the main window.
 */
package com.solleren.clusterfinder.task.analysis.correlation;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class InterpretationTask extends BaseTask implements TaskListener {

    private CorrelationAnalysisParameterSet parameters;

    private Collection<MsFeatureCluster> inputClusters;
    private boolean interpretationComplete;

    /**
     * Read once from the configuration when the class loads, and shared by all instances.
     */
    private static final int minimumThreads = ClusterFinderConfiguration.getMaxThreadNumber();
    private int maxThreads;
    private int maxClusterSizeForInterpretation;


    public InterpretationTask(Collection<MsFeatureCluster> inputClusters, CorrelationAnalysisParameterSet parameters) {

        this.inputClusters = inputClusters;
        this.parameters = parameters;

        this.maxClusterSizeForInterpretation = parameters.getMaxClusterSizeForInterpretation();
        this.maxThreads = parameters.getMaxThreads();
        // maxThreads is never below minimumThreads. When it is raised, the new value is also
        // written back into the parameter set that was passed in, so other holders of that object
        // see it.
        if (maxThreads < minimumThreads) {
            maxThreads = minimumThreads;
            parameters.setMaxThreads(maxThreads);
        }

        this.description = "Running mass difference interpretation for multiple clusters ...";

    }


    @Override
    public void run() {

        setState(TaskState.PROCESSING);

        // set max threads
        MainWindow.getInstance().setThreadCount(maxThreads);

        try {

            // only proceed with clusters of more than 1 identity and at most the maximum interpretable size
            List<MsFeatureCluster> clustersToInterpret = inputClusters.stream()
                .filter(cluster -> cluster.getIdentities().size() > 1)
                .filter(cluster -> cluster.getIdentities().size() <= maxClusterSizeForInterpretation)
                .collect(Collectors.toList());

            // number of clusters to interpret
            this.total = clustersToInterpret.size();
            if (total == 0) {
                MainWindow.getInstance().setThreadCount(minimumThreads);
                setState(TaskState.FINISHED);
                return;
            }

            // try to interpret each cluster
            this.progress = 0;
            for (MsFeatureCluster cluster : clustersToInterpret) {

                ClusterInterpretationTask interpretationTask = new ClusterInterpretationTask(cluster, parameters);
                interpretationTask.addListener(this);

                // run returns after queuing the children, and completion is driven by
                // statusChanged.
                MainWindow.getInstance().addTask(interpretationTask);

            }


        } catch (Exception e) {
            setState(TaskState.ERROR);
            error = new TaskError("Interpretation task failed!", e, null);
        }

    }


    @Override
    public Task copy() {
        return new InterpretationTask(inputClusters, parameters);
    }


    public Collection<MsFeatureCluster> getInputClusters() {
        return inputClusters;
    }

    public CorrelationAnalysisParameterSet getParameters() {
        return parameters;
    }


    /**
     * Changed only by callers through the setter; nothing in this class sets it.
     */
    public boolean isInterpretationComplete() {
        return interpretationComplete;
    }


    public void setInterpretationComplete(boolean interpretationComplete) {
        this.interpretationComplete = interpretationComplete;
    }


    @Override
    public void statusChanged(TaskStatusEvent e) {

        if (this.isCanceled() || e.getState() == TaskState.ERROR || e.getState() == TaskState.CANCELED) {
            MainWindow.getInstance().cancelAll();
            return;
        }

        if (e.getState() == TaskState.FINISHED) {

            // unregister as listener for the child task
            ((BaseTask) e.getTask()).removeListener(this);

            // Only ClusterInterpretationTask completions count toward progress.
            if (e.getTask().getClass().equals(ClusterInterpretationTask.class)) {
                onInterpretationFinished();
            }

        }


    }


    /**
     * Synchronized so that concurrent child completions each add exactly one to progress. Example:
     * with 4 clusters, the fourth call finishes the task.
     */
    private synchronized void onInterpretationFinished() {

        progress++;
        // If no cluster passes the size filters, total is 0 and no child ever reports, so run()
        // finishes the task itself.
        if (progress == total) {
            // task is complete

            // reset max threads
            MainWindow.getInstance().setThreadCount(minimumThreads);
            setState(TaskState.FINISHED);
        }


    }

}
