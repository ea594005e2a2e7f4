package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * <p>
 * Represents a cluster of IROA feature bins</p>
 */
public class IROAFeatureBinCluster {

    private String clusterId;
    private Collection<IROAFeatureBin> bins;
    private Range mzRange;
    private Range rtRange;
    private Range fullRtRange;
    private IROAPatternClass iroaPatternClass;
    private final IROAFeatureBinComparator areaSorter = new IROAFeatureBinComparator(SortProperty.Area, SortDirection.DESC);
    private final IROAFeatureBinComparator numFeaturesSorter = new IROAFeatureBinComparator(SortProperty.featureCount, SortDirection.DESC);

    /**
     * <p>
     * Create a new IROA feature bins cluster</p>
     *
     * @param bin - the first bin in the group
     * @param mzTolerancePpm - the m/z tolerance for grouping features
     * @param rtTolerance - the rt tolerance for grouping features
     */
    public IROAFeatureBinCluster(IROAFeatureBin bin, double mzTolerancePpm, double rtTolerance) {
        // The random prefixed id is the sole basis of equals and hashCode, so two clusters holding
        // the same bins are still different.
        this.clusterId = DataPrefix.MS_FEATURE_CLUSTER.getName() + UUID.randomUUID().toString();
        bins = new ArrayList<>();
        bins.add(bin);
        mzRange = SpectrumUtils.ppmRange(bin.getMonoisotopicMz(), mzTolerancePpm);
        rtRange = new Range(bin.getRetentionTime() - rtTolerance, bin.getRetentionTime() + rtTolerance);
        fullRtRange = new Range(bin.getRtRange());
        iroaPatternClass = bin.getIroaPatternClass();
    }

    /**
     * <p>
     * Adds a bin to a cluster if its format and accurate masses match</p>
     *
     * @param bin - the IROA feature to add
     *
     * @return true if added to group
     */
    public boolean addBin(IROAFeatureBin bin) {
        // Bins is never empty, since the constructor adds the first bin, so next() cannot fail.
        IROAFeatureBin firstBin = bins.iterator().next();

        if (!iroaPatternClass.equals(bin.getIroaPatternClass())) {
            return false;
        }

        // Complete patterns also need the same carbon count; other pattern classes ignore the
        // count.
        if (iroaPatternClass.equals(IROAPatternClass.COMPLETE_PATTERN)) {
            if (firstBin.getNumberOfCarbons() != bin.getNumberOfCarbons()) {
                return false;
            }
        }

        // Bins must also match in their string form. This compares whatever toString returns, not
        // the m/z or the retention time.
        if (!firstBin.toString().equals(bin.toString())) {
            return false;
        }

        // The m/z window is fixed around the first bin's mass and is never widened as bins are
        // added.
        if (!mzRange.contains(bin.getMonoisotopicMz())) {
            return false;
        }

        // A bin joins if its apex falls in the fixed rt window, or if its rt span overlaps the
        // growing full span at 0.7. Only the full span grows, so the order in which bins are added
        // can change which ones join.
        if (rtRange.contains(bin.getRetentionTime()) || fullRtRange.overlapsWith(bin.getRtRange(), 0.7d)) {
            bins.add(bin);
            fullRtRange.extendRange(bin.getRtRange());
            return true;
        }

        return false;
    }

    /**
     * <p>
     * Returns the most intensive bin in the collection</p>
     *
     * @return IROAFeatureBin
     */
    public IROAFeatureBin getMostIntensiveBin() {
        if (bins.size() == 1) {
            return bins.iterator().next();
        }
        // Sorting in descending area order puts the largest first. The comparator decides ties.
        return bins.stream().sorted(areaSorter).findFirst().orElse(null);
    }

    public IROAFeatureBin getBinWithMostFeatures() {
        if (bins.size() == 1) {
            return bins.iterator().next();
        }
        return bins.stream().sorted(numFeaturesSorter).findFirst().orElse(null);
    }

    /**
     * <p>
     * Returns the bins of the cluster merged into a single bin, which takes
     * the identifier of the most intensive bin and is marked as not manually
     * edited.</p>
     *
     * @return the merged bin
     */
    public IROAFeatureBin getMergedBin() {
        if (bins.size() == 1) {
            return bins.iterator().next();
        } else {
            // The bin that mergeBins returns takes the identifier of the highest-area bin and is
            // marked not manually edited. A single-bin cluster returns that bin unchanged.
            IROAFeatureBin mostIntensive = FeatureBinFilter.mergeBins(bins);
            mostIntensive.setBinIdentifier(getMostIntensiveBin().getBinIdentifier());
            mostIntensive.setManuallyEdited(false);
            return mostIntensive;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!IROAFeatureBinCluster.class.isAssignableFrom(other.getClass())) {
            return false;
        }

        final IROAFeatureBinCluster compareWith = (IROAFeatureBinCluster) other;

        if ((this.clusterId == null) ? (compareWith.getClusterId() != null) : !this.clusterId.equals(compareWith.getClusterId())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.clusterId != null ? this.clusterId.hashCode() : 0);
        return hash;
    }

    public String getClusterId() {
        return clusterId;
    }

}
