/*
 * Combines clusters found separately into one list, in two passes over clusters sorted by
 * retention time. mergeSampleClusters folds each cluster into the first kept cluster within
 * apexRtWindow that shares an identity. removeRedundantClusters then joins results that share a
 * feature or an identity. Merging adds features into the kept cluster objects, so the input
 * clusters are changed. The result is read through getMergedClusters.
 */
package com.solleren.clusterfinder.task.analysis.correlation;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.MsFeatureClusterComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.dialogs.TaskError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ClusterMergeTask extends BaseTask {
    /**
     * Largest difference in median retention time at which two clusters may merge; the bound is
     * inclusive.
     */
    private double apexRtWindow;
    private CorrelationAnalysisParameterSet parameterSet;
    private Collection<MsFeatureCluster> clusters;
    private Collection<MsFeatureCluster> mergedClusters;

    public ClusterMergeTask(Collection<MsFeatureCluster> clusters, CorrelationAnalysisParameterSet parameterSet) {
        this.clusters = clusters;
        this.parameterSet = parameterSet;
        this.apexRtWindow = parameterSet.getApexRtWindow();
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);

        try {
            mergeSampleClusters();
            removeRedundantClusters();
            mergedClusters.stream().forEach(c -> c.lockPrimaryAndLibraryIdentities());
            setStatus(TaskState.FINISHED);
        } catch (Exception e) {
            setStatus(TaskState.ERROR);
            // On failure the error is stored in taskError, and mergedClusters holds whatever the
            // passes had built so far.
            taskError = new TaskError("Correlation analysis task failed!", e, null);
            return;
        }

        setStatus(TaskState.FINISHED);
    }

    private void mergeSampleClusters() {
        statusMessage = "Merging data from all samples";
        processedSteps = 0;
        mergedClusters = new ArrayList<>();

        if (clusters.isEmpty()) {
            return;
        }

        // The earliest cluster by RT starts the result list, and each later one is compared only
        // with the clusters kept before it.
        MsFeatureCluster[] sorted = clusters.stream().sorted(new MsFeatureClusterComparator(SortProperty.RT)).toArray(size -> new MsFeatureCluster[size]);
        mergedClusters.add(sorted[0]);

        for (int i = 1; i < sorted.length; i++) {
            if (isCanceled()) {
                return;
            }

            MsFeatureCluster cluster = sorted[i];
            boolean merged = false;

            // A cluster joins only the first kept cluster that passes both tests, so its features
            // are never copied into two clusters.
            for (MsFeatureCluster mergedCluster : mergedClusters) {
                if (Math.abs(mergedCluster.getMedianRt() - cluster.getMedianRt()) <= apexRtWindow) {
                    if (CollectionUtils.containsAny(mergedCluster.getIdentities(), cluster.getIdentities())) {
                        cluster.getFeatures().stream().forEach(f -> mergedCluster.addFeature(f));
                        merged = true;
                        break;
                    }
                }
            }

            if (!merged) {
                mergedClusters.add(cluster);
            }

            processedSteps++;
        }

        // The result is sorted by RT again so that removeRedundantClusters can treat the list as
        // ordered.
        mergedClusters = mergedClusters.stream().sorted(new MsFeatureClusterComparator(SortProperty.RT)).collect(Collectors.toList());
    }

    /**
     * Makes one pass over the RT-sorted list. Each cluster not yet absorbed takes the features of
     * the first later, unabsorbed cluster within the window that shares a feature (checked first)
     * or an identity, so a cluster absorbs at most one other per pass. Absorbed clusters are
     * dropped. Cancelling returns before mergedClusters is replaced.
     */
    private void removeRedundantClusters() {
        statusMessage = "Removing redundant clusters";
        totalSteps = mergedClusters.size();
        processedSteps = 0;

        if (mergedClusters.isEmpty()) {
            return;
        }

        ArrayList<MsFeatureCluster> mergedClusterList = new ArrayList<>();
        ArrayList<MsFeatureCluster> finalClusters = new ArrayList<>();

        MsFeatureCluster[] sorted = mergedClusters.toArray(new MsFeatureCluster[mergedClusters.size()]);

        for (int i = 0; i < sorted.length - 1; i++) {
            if (isCanceled()) {
                return;
            }

            MsFeatureCluster one = sorted[i];
            boolean added = false;

            if (mergedClusterList.contains(one)) {
                processedSteps++;
                continue;
            }

            for (int j = i + 1; j < sorted.length; j++) {
                MsFeatureCluster two = sorted[j];

                if (!mergedClusterList.contains(two) && !(Math.abs(one.getMedianRt() - two.getMedianRt()) > apexRtWindow)) {
                    if (CollectionUtils.containsAny(one.getFeatures(), two.getFeatures())) {
                        two.getFeatures().stream().forEach(f -> one.addFeature(f));
                        finalClusters.add(one);
                        mergedClusterList.add(one);
                        mergedClusterList.add(two);
                        added = true;
                        break;
                    }
                    else if (CollectionUtils.containsAny(one.getIdentities(), two.getIdentities())) {
                        two.getFeatures().stream().forEach(f -> one.addFeature(f));
                        finalClusters.add(one);
                        mergedClusterList.add(one);
                        mergedClusterList.add(two);
                        added = true;
                        break;
                    }
                }
            }

            if (!added) {
                finalClusters.add(one);
            }

            processedSteps++;
        }

        // the last cluster is never visited by the loop above
        MsFeatureCluster last = sorted[sorted.length - 1];
        // With a single cluster the loop never runs, and that cluster is kept here.
        if (!mergedClusterList.contains(last)) {
            finalClusters.add(last);
        }

        mergedClusters.clear();
        mergedClusters.addAll(finalClusters);
    }

    @Override
    public Task createCopy() {
        return new ClusterMergeTask(clusters,  parameterSet);
    }

    /**
     * Null until run starts; after a cancelled or failed run it may hold a partly merged list.
     */
    public Collection<MsFeatureCluster> getMergedClusters() {
        return mergedClusters;
    }

    public CorrelationAnalysisParameterSet getParameterSet() {
        return parameterSet;
    }
}
