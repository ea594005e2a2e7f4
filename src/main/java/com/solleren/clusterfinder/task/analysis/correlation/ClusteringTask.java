/*
 * Groups one data file's IROA features into clusters of peaks that elute together and vary
 * together. run first calls identifyClusters, which may keep only features inside the RT range,
 * orders them by area from largest down and places each one in turn, either into the best-matching
 * existing cluster or into a new one. sortClusters then drops clusters with a single feature and
 * orders the rest by RT. A feature matches a cluster when the cluster's median RT is within
 * apexRtWindow of the feature's RT and its best base-peak XIC correlation with any member reaches
 * correlationCutoff.
 */
package com.solleren.clusterfinder.task.analysis.correlation;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.IROAFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureClusterComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.utils.MapSorter;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.CorrelationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ClusteringTask extends BaseTask {

    private Collection<IROAFeature> features;
    private Range rtRange;
    private double apexRtWindow;
    private double correlationCutoff;

    private DataFile dataFile;
    /**
     * Filled by identifyClusters and then replaced by sortClusters with a filtered, sorted list,
     * so it holds the final result only once the task is finished.
     */
    private Collection<MsFeatureCluster> clusters;


    public ClusteringTask(Collection<IROAFeature> features, DataFile dataFile, Range rtRange,
                          double apexRtWindow, double correlationCutoff) {
        this.description = "Clustering features in " + dataFile.getFileName();
        this.features = features;
        this.dataFile = dataFile;

        this.rtRange = rtRange;
        this.apexRtWindow = apexRtWindow;
        this.correlationCutoff = correlationCutoff;

        this.clusters = new ArrayList<>();
    }


    @Override
    public void run() {

        setState(TaskState.PROCESSING);

        try {

            // The order matters because sortClusters removes singletons, which is only correct
            // after every feature has been placed. Any exception from either step lands in the
            // catch, which sets ERROR.
            identifyClusters();
            sortClusters();
            setState(TaskState.FINISHED);

        } catch (Exception e) {
            setState(TaskState.ERROR);
            error = new TaskError("Identification task failed!", e, null);
        }

    }


    private void sortClusters() {

        // A feature that matched no cluster stays alone in its cluster, so it is dropped here and
        // appears in no result cluster.
        clusters = clusters.stream()
            .filter(cluster -> cluster.getFeatures().size() > 1)
            .sorted(new MsFeatureClusterComparator(SortProperty.RT))
            .collect(Collectors.toList());

    }


    private void identifyClusters() {

        // Progress is measured against the unfiltered feature count, and it advances one step for
        // each feature placed after the first.
        this.total = features.size();
        this.progress = 0;

        // first filter the features to within the RT range
        Collection<IROAFeature> filteredFeatures = new ArrayList<>();

        // Filtering applies only when a range is given and its average is non-zero; a range of 0
        // to 0 averages 0 and leaves every feature in.
        if (rtRange != null && rtRange.getAverage() != 0) {
            filteredFeatures = features.stream()
                .filter(feature -> rtRange.contains(feature.getRt()))
                .collect(Collectors.toList());
        } else {
            filteredFeatures.addAll(features); // skip filtering
        }

        // sort the features by area, largest first
        IROAFeature[] data = filteredFeatures.stream()
            .sorted(new IROAFeatureComparator(SortProperty.Area, SortDirection.DESC))
            .toArray(IROAFeature[]::new);

        // When no feature is left after filtering, clusters stays empty and the task still
        // finishes normally.
        if (data.length == 0) {
            return;
        }

        // place the largest feature in cluster 1
        MsFeatureCluster cluster1 = MsFeatureCluster.create();
        // Because data is sorted by descending area, every cluster, this one and those created
        // below, is started by its largest-area member.
        cluster1.addFeature(data[0]);
        clusters.add(cluster1);

        // prepare for indexing the clusters
        Map<MsFeatureCluster, Double> matchingClusters = new HashMap<>();
        Map<MsFeatureCluster, Double> rtMatchingClusters = new HashMap<>();

        // start distributing the rest of the features
        for (int i = 1; i < data.length; i++) {

            if (isCanceled()) {
                return;
            }

            IROAFeature feat = data[i];

            // reset prep collection
            matchingClusters.clear();
            rtMatchingClusters.clear();

            // filter the clusters by similarity in RT
            for (MsFeatureCluster c : clusters) {

                // Example: a cluster median of 5.20 and a feature at 5.26 give an rtDiff of 0.06,
                // which passes an apexRtWindow of 0.1.
                double rtDiff = Math.abs(c.getMedianRt() - feat.getRt());

                if (rtDiff <= apexRtWindow) {

                    double correlation = maxCorrelation(feat, c);

                    // Both tests must pass, and the correlation is computed only for clusters that
                    // are inside the RT window.
                    if (correlation >= correlationCutoff) {
                        rtMatchingClusters.put(c, rtDiff);
                        matchingClusters.put(c, correlation);
                    }

                }

            }

            if (matchingClusters.isEmpty()) {
                // no cluster matches in RT and correlation, so make a new cluster with this data
                MsFeatureCluster cluster = MsFeatureCluster.create();
                cluster.addFeature(feat);
                clusters.add(cluster);
            } else {
                // grab the map entry with the highest correlation
                Map.Entry<MsFeatureCluster, Double> entry =
                    MapSorter.sortByValueDescending(matchingClusters).entrySet().iterator().next();
                // Example: with correlations of 0.82 and 0.95 against two clusters, the feature
                // joins the second.
                entry.getKey().addFeature(feat);
            }

            progress++;

        }

    }


    /**
     * Returns the highest scanCorrelation between the feature's base-peak XIC and the XIC of any
     * cluster member, so members scoring 0.4, 0.9 and 0.7 give 0.9. Because it starts at 0, a
     * cluster whose correlations are all negative scores 0. The cast holds because
     * identifyClusters adds only IROAFeature instances.
     */
    private double maxCorrelation(IROAFeature feat, MsFeatureCluster c) {

        double maxCorr = 0;
        for (MsFeature feature : c.getFeatures()) {
            IROAFeature clusterFeature = (IROAFeature) feature;

            double correlation = CorrelationUtils.scanCorrelation(feat.getBasePeakXic(),
                clusterFeature.getBasePeakXic());

            if (correlation > maxCorr) {
                maxCorr = correlation;
            }

        }

        return maxCorr;
    }


    @Override
    public Task copy() {
        // The copy gets the same inputs and starts with an empty cluster list.
        return new ClusteringTask(features, dataFile, rtRange, apexRtWindow, correlationCutoff);
    }


    public Collection<MsFeatureCluster> getClusters() {
        return clusters;
    }


    public DataFile getDataFile() {
        return dataFile;
    }
}
