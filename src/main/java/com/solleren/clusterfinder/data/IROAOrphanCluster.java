/*
 * Groups orphan IROA features of one pattern class and charge that lie close in RT and
 * monoisotopic m/z. A cluster starts from one feature. addFeature tests each candidate against the
 * cluster's current mean RT and monoisotopic m/z; on success it widens the RT range and calls
 * finalizeCluster. finalizeCluster recomputes the mean RT, the merged isotopic pattern and the
 * monoisotopic m/z from all members. The acceptance window therefore moves as features join, and
 * the result can depend on the order in which features are offered.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.IROAFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Cluster of IROA features sharing the same pattern class, charge, RT and monoisotopic M/Z
 */
public class IROAOrphanCluster implements Serializable {
    private static final long serialVersionUID = 5756149424944245464L;

    private String id;
    private IROAPatternClass iroaPatternClass;

    private double retentionTime;
    private double monoisotopicMz;
    private int charge;
    private Set<IROAFeature> features;

    private AssayMethod assayMethod;
    private MsPoint[] isotopicPattern;
    private Range rtRange;

    protected IROAOrphanCluster() {

    }

    public IROAOrphanCluster(IROAFeature initialFeature) {
        // A prefix plus a random UUID makes each cluster distinct even when built from the same
        // feature; equals and hashCode use only this id.
        this.id = DataPrefix.IROA_REINTEGRATION_CLUSTER.getName() + UUID.randomUUID().toString();
        this.features = new HashSet<IROAFeature>();
        this.features.add(initialFeature);

        this.iroaPatternClass = initialFeature.getIroaPatternClass();
        this.retentionTime = initialFeature.getRt();
        // A new Range is built from the feature's range, and addFeature later extends this one.
        this.rtRange = new Range(initialFeature.getRtRange());
        this.charge = initialFeature.getCharge();
        this.assayMethod = initialFeature.getAssayMethod();

        // Fills mean RT, merged pattern and monoisotopic m/z from the single member before any
        // addFeature call.
        finalizeCluster();
    }

    /**
     *
     * @param rtTolerance max RT difference from the cluster's mean RT
     * @param mzTolerancePpm ppm, max difference of monoisotopic M/Z from the cluster's monoisotopic M/Z
     * @return true if the feature was added
     */
    public boolean addFeature(IROAFeature feature, double rtTolerance, double mzTolerancePpm) {
        // Checks run in order: signed charge, pattern class, then RT within rtTolerance of the
        // current mean, so a mean of 5.0 with tolerance 0.1 spans 4.9 to 5.1.
        if (feature.getCharge() != charge) {
            return false;
        }

        //limiting to peak patterns of the same type
        if (!feature.getIroaPatternClass().equals(iroaPatternClass)) {
            return false;
        }

        //RT check
        if (!new Range(retentionTime - rtTolerance, retentionTime + rtTolerance).contains(feature.getRt())) {
            return false;
        }

        //M/Z check
        double error = 0.;

        // C13 orphans are matched on their C13 monoisotopic peak and other classes on the C12 one.
        // The error is in ppm of the cluster m/z: at 200.000, a peak at 200.001 gives 0.001 / 200
        // × 1E6 = 5 ppm.
        if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)){
            try{
                error = Math.abs(monoisotopicMz - feature.getC13monoisotopicPeak().getMz())/monoisotopicMz * 1E6;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try{
                error = Math.abs(monoisotopicMz -
                        feature.getC12monoisotopicPeak().getMz())/monoisotopicMz * 1E6;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (error > mzTolerancePpm) {
            return false;
        }

        //checks pass
        features.add(feature);
        // features is a HashSet, so a feature already present is not stored twice, yet the range
        // is extended and true is still returned.
        rtRange.extendRange(feature.getRtRange());

        //update the cluster
        finalizeCluster();

        return true;
    }

    public void finalizeCluster() {
        // With no members there is nothing to recompute, and getRepresentativeFeature would return
        // null.
        if (features.isEmpty()){
            return;
        }

        /**
         * This also updates the M/Z values
         */
        IROAFeature representativeFeature = getRepresentativeFeature();
        // Assay method and charge follow the representative, the first feature under the
        // comparator built with Area and DESC.
        assayMethod = representativeFeature.getAssayMethod();
        // Charge keeps the signed value, matching the constructor and the check in addFeature.
        charge = representativeFeature.getCharge();

        DescriptiveStatistics rtStats = new DescriptiveStatistics();
        features.stream().forEach(a -> rtStats.addValue(a.getRt()));
        this.retentionTime = rtStats.getMean();

        HashSet<MsPoint> collectedPoints = new HashSet<MsPoint>();
        // Points from every member's pattern are pooled in a HashSet, which drops duplicates by
        // MsPoint equality, before mergeClusteredPoints combines them.
        features.stream().forEach(a -> collectedPoints.addAll(Arrays.asList(a.getIsotopicPattern())));
        isotopicPattern = SpectrumUtils.mergeClusteredPoints(collectedPoints);

        // For C13 orphans the monoisotopic m/z is the last merged point; for other classes it is
        // the first.
        if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)){
            monoisotopicMz = isotopicPattern[isotopicPattern.length - 1].getMz();
        }
        else {
            //C12
            monoisotopicMz = isotopicPattern[0].getMz();
        }
    }

    /**
     * Sorts every member to take the first; returns null when there are no members.
     */
    public IROAFeature getRepresentativeFeature() {
        return features.stream().sorted(new IROAFeatureComparator(SortProperty.Area, SortDirection.DESC))
                .findFirst().orElse(null);
    }

    public Range getRtRange() {
        return rtRange;
    }

    public MsPoint[] getIsotopicPattern() {
        return isotopicPattern;
    }

    public MsPoint[] getReverseIsotopicPattern() {
        // Builds a new array in descending m/z order; the stored pattern keeps its order.
        return Arrays.asList(isotopicPattern).stream().sorted(SpectrumUtils.BY_MZ_DESC)
                .toArray(MsPoint[]::new);
    }

    public int getCharge() {
        return charge;
    }

    public IROAPatternClass getIroaPatternClass() {
        return iroaPatternClass;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (!IROAOrphanCluster.class.isAssignableFrom(obj.getClass()))
            return false;
        final IROAOrphanCluster other = (IROAOrphanCluster) obj;
        return this.id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return 159 + this.id.hashCode();
    }


}
