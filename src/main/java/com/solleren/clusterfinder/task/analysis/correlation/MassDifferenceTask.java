/*
 * Builds a histogram of the mass differences found within clusters. run gathers the differences
 * inside massRange from clusters with at most maxClusterSize features and sorts them ascending. It
 * then offers each value to the existing DoubleValueBin instances in the order they were created,
 * and starts a new bin when none accepts it. Bins holding fewer than minCount values are dropped,
 * and getBins returns the rest.
 */
package com.solleren.clusterfinder.task.analysis.correlation;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.DoubleValueBin;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MassDifferenceTask extends BaseTask {

    private Set<MsFeatureCluster> clusters;
    private Range massRange;
    private double binWidth;

    private Collection<DoubleValueBin> bins;
    private Map<Range, Integer> rangeCounts;
    private double[][] histogramMatrix;

    private int minCount;
    private int maxClusterSize;


    public MassDifferenceTask(Set<MsFeatureCluster> clusters, Range massRange, double binWidth,
                              int minCount, int maxClusterSize) {

        this.description = "Extracting mass difference statistics ...";

        this.clusters = clusters;
        this.massRange = massRange;
        this.binWidth = binWidth;
        this.minCount = minCount;
        this.maxClusterSize = maxClusterSize;

    }


    @Override
    public void run() {

        setState(TaskState.PROCESSING);
        this.total = 100;
        this.progress = 20;

        bins = new ArrayList<>();

        Collection<Double> massDiffs = new ArrayList<>();
        clusters.stream()
            .filter(c -> c.getFeatures().size() <= maxClusterSize)
            .forEach(c -> massDiffs.addAll(c.getMassDifferencesWithinRange(massRange)));
        double[] values = massDiffs.stream()
            .sorted()
            .mapToDouble(Double::doubleValue)
            .toArray();

        description = "Creating mass difference histogram ...";
        if (values.length == 0) {
            // nothing to bin
            setState(TaskState.FINISHED);
            return;
        }
        // The width passed to each bin is binWidth divided by 1000, so a binWidth of 5 gives
        // 0.005.
        bins.add(new DoubleValueBin(values[0], binWidth / 1000));
        this.total = values.length;
        this.progress = 0;

        // The loop starts at index 1 because values[0] already seeded the first bin.
        for (int i = 1; i < values.length; i++) {

            if (isCanceled()) {
                return;
            }

            boolean added = false;

            // The first bin that accepts the value keeps it, so an earlier bin wins over a later
            // one that would also accept it.
            for (DoubleValueBin bin : bins) {

                added = bin.addValue(values[i]);

                if (added) {
                    break;
                }

            }

            if (!added) {
                bins.add(new DoubleValueBin(values[i], binWidth / 1000));
            }

            progress = i;
        }


        // filter out bins with lower counts than the threshold
        bins = bins.stream()
            .filter(bin -> bin.getStatistics().getN() >= minCount)
            .collect(Collectors.toList());

        setState(TaskState.FINISHED);

    }


    @Override
    public Task copy() {
        return new MassDifferenceTask(clusters, massRange, binWidth, minCount, maxClusterSize);
    }


    public Collection<DoubleValueBin> getBins() {
        return bins;
    }

}
