/*
 * Models one library compound for IROA matching: its ids, m/z, RT, carbon count, labelling
 * percentages, adduct and pattern class, plus a peak pattern and RT range set later through
 * setters. The pattern methods split that pattern into a C12 side and a C13 side around a border.
 * For complete patterns the border is the midpoint from getCompletePatternMidPoint; for orphans it
 * is a point just outside the pattern's ends, so each peak lands on exactly one side. While no
 * pattern is set, all of them except getCompletePatternMidPoint return null, or 0 for
 * getC12C13border. Equality and hashing depend only on uniqueId.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

/**
 * One IROA compound
 */
public class IROALibraryFeature implements Serializable {
    private static final long serialVersionUID = -1494253823465946027L;

    private String uniqueId;
    private String name;

    private double monoisotopicMz;
    private double rt;

    private int numCarbons;
    private double c13percentControl;
    private double c13percentSample;
    private MsFeatureIdentity identity;

    private int charge;
    private ChemicalModification adduct;
    private IROAPatternClass iroaPatternClass;

    /**
     * The orphan border and midpoint code reads index 0 as the lowest m/z and the last index as
     * the highest.
     */
    private MsPoint[] peakPattern;

    private Range rtRange;

    /**
     * Value used for suppression correction
     */
    private double minimallySuppressedValue;
    /**
     * Records where minimallySuppressedValue came from; setMinimallySuppressedValue always sets
     * both together, and the constructor starts it at NONE with a value of 0.
     */
    private SuppressionCorrectionValueSource suppressionCorrectionValueSource;
    private String libraryId;

    
    protected IROALibraryFeature() {
    }

    /**
     * Charge is read from the adduct here, so adduct must not be null. Identity, peak pattern, RT
     * range and library id stay null until their setters run.
     */
    public IROALibraryFeature(String uniqueId, String name,
                              double monoisotopicMz, double rt,
                              int numCarbons, double c13percentControl, double c13percentSample,
                              ChemicalModification adduct,
                              IROAPatternClass iroaPatternClass) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.monoisotopicMz = monoisotopicMz;
        this.rt = rt;
        this.numCarbons = numCarbons;
        this.c13percentControl = c13percentControl;
        this.c13percentSample = c13percentSample;
        this.adduct = adduct;
        this.charge = adduct.getCharge();
        this.iroaPatternClass = iroaPatternClass;

        this.minimallySuppressedValue = 0.;
        this.suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        // isAssignableFrom lets a subclass instance compare equal to a plain one when their
        // uniqueIds match.
        if (!IROALibraryFeature.class.isAssignableFrom(obj.getClass()))
            return false;
        final IROALibraryFeature other = (IROALibraryFeature) obj;
        // Two features with null uniqueId count as equal; otherwise the ids must match by
        // String.equals.
        if (this.uniqueId == null ? other.getUniqueId() != null : !this.uniqueId.equals(other.getUniqueId()))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Output reads "name | RT x | M/Z y | Cn", with RT and m/z formatted by the formats held
        // in ClusterFinderConfiguration.
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" | ");
        sb.append("RT ");
        sb.append(ClusterFinderConfiguration.getRtFormat().format(rt));
        sb.append(" | ");
        sb.append("M/Z ");
        sb.append(ClusterFinderConfiguration.getMzFormat().format(monoisotopicMz));
        sb.append(" | ");
        sb.append("C");
        sb.append(Integer.toString(numCarbons));

        return sb.toString();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses only uniqueId, as equals does, so a null id hashes to 53 × 3 + 0 = 159.
        hash = 53 * hash + (this.uniqueId != null ? this.uniqueId.hashCode() : 0);
        return hash;
    }

    public MsFeatureIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(MsFeatureIdentity identity) {
        this.identity = identity;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public double getMonoisotopicMz() {
        return monoisotopicMz;
    }

    public double getRt() {
        return rt;
    }

    public int getNumCarbons() {
        return numCarbons;
    }

    public double getC13percentControl() {
        return c13percentControl;
    }

    public double getC13percentSample() {
        return c13percentSample;
    }

    public int getCharge() {
        return charge;
    }

    public ChemicalModification getAdduct() {
        return adduct;
    }

    public IROAPatternClass getIroaPatternClass() {
        return iroaPatternClass;
    }

    public MsPoint[] getPeakPattern() {
        return peakPattern;
    }

    /**
     * Returns the most intense peak of the pattern
     */
    public MsPoint getPatternBasePeak() {
        if (peakPattern == null) {
            return null;
        } else {
            // Sorting a copy keeps the stored pattern in its own order; an empty pattern makes
            // pattern[0] throw.
            MsPoint[] pattern = new MsPoint[peakPattern.length];
            System.arraycopy(peakPattern, 0, pattern, 0, peakPattern.length);
            Arrays.sort(pattern, SpectrumUtils.BY_INTENSITY_DESC);
            return pattern[0];  //global base peak
        }
    }

    /**
     * Returns an m/z that separates C12 from C13 peaks. A C13 orphan whose first peak is at 300.10
     * gets a border of 300.09, below every peak; a C12 orphan gets 0.01 above its last peak; a
     * complete pattern uses the midpoint.
     */
    public double getC12C13border() {
        if (peakPattern == null) {
            return 0;
        } else {
            if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) {
                return peakPattern[0].getMz() - 0.01;
            } else if (iroaPatternClass.equals(IROAPatternClass.C12_ORPHAN)) {
                return peakPattern[peakPattern.length - 1].getMz() + 0.01;
            } else {
                return getCompletePatternMidPoint();
            }
        }
    }

    /**
     * Returns null if it's C13 orphan
     */
    public MsPoint[] getIntensitySortedC12PatternShoulder() {
        if (peakPattern == null) {
            return null;
        } else {
            if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) {
                return null;
            } else if (iroaPatternClass.equals(IROAPatternClass.C12_ORPHAN)) {
                MsPoint[] pattern = new MsPoint[peakPattern.length];
                System.arraycopy(peakPattern, 0, pattern, 0, peakPattern.length);
                Arrays.sort(pattern, SpectrumUtils.BY_INTENSITY_DESC);
                return pattern;
            } else {
                // Only peaks at or below the midpoint belong to the C12 side; the TreeSet returns
                // them in descending intensity order.
                TreeSet<MsPoint> targetTs = new TreeSet<MsPoint>(SpectrumUtils.BY_INTENSITY_DESC);
                double c12c13border = getCompletePatternMidPoint();
                for (MsPoint a : peakPattern) {
                    if (a.getMz() <= c12c13border) {
                        targetTs.add(a);
                    }
                }
                return targetTs.toArray(new MsPoint[targetTs.size()]);
            }
        }
    }

    /**
     * Returns null for orphan classes. For a complete pattern it adds half of numCarbons label
     * shifts, each C13_MASS_DIFFERENCE divided by the absolute charge, to the first peak's m/z.
     * With 6 carbons and charge -2 that is 6 × Δ / 2 / 2 = 1.5 Δ above peakPattern[0].
     */
    public Double getCompletePatternMidPoint() {
        if (!iroaPatternClass.equals(IROAPatternClass.COMPLETE_PATTERN)) {
            return null;
        }
        return peakPattern[0].getMz() + numCarbons * SpectrumUtils.C13_MASS_DIFFERENCE / (double) Math.abs(adduct.getCharge()) / 2;
    }

    public MsPoint[] getMassSortedC12PatternShoulder() {
        if (peakPattern == null) {
            return null;
        } else {
            if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) {
                return null;
            } else if (iroaPatternClass.equals(IROAPatternClass.C12_ORPHAN)) {
                // A C12 orphan's whole pattern is its C12 side; the stored array itself is
                // returned, so changing it changes this feature's pattern.
                return peakPattern;
            } else {
                TreeSet<MsPoint> targetTs = new TreeSet<MsPoint>(SpectrumUtils.BY_MZ);
                double c12c13border = getCompletePatternMidPoint();
                for (MsPoint a : peakPattern) {
                    if (a.getMz() <= c12c13border) {
                        targetTs.add(a);
                    }
                }
                return targetTs.toArray(new MsPoint[targetTs.size()]);
            }
        }
    }

    public MsPoint[] getIntensitySortedC13PatternShoulder() {
        if (peakPattern == null) {
            return null;
        } else {
            if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)
                    || iroaPatternClass.equals(IROAPatternClass.COMPLETE_PATTERN)) {
                TreeSet<MsPoint> targetTs = new TreeSet<MsPoint>(SpectrumUtils.BY_INTENSITY_DESC);
                // getC12C13border covers both classes here: a C13 orphan's border lies 0.01 below
                // its first peak, and a complete pattern's border is the midpoint.
                double c12c13border = getC12C13border();
                for (MsPoint a : peakPattern) {
                    if (a.getMz() > c12c13border) {
                        targetTs.add(a);
                    }
                }
                return targetTs.toArray(new MsPoint[targetTs.size()]);

            } else {
                //C12 orphan
                return null;
            }
        }
    }

    public MsPoint[] getReverseMassSortedC13PatternShoulder() {
        if (peakPattern == null) {
            return null;
        } else {
            if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) {
                // For a C13 orphan the whole pattern is the C13 side, copied and ordered from
                // highest m/z down.
                MsPoint[] pattern = new MsPoint[peakPattern.length];
                System.arraycopy(peakPattern, 0, pattern, 0, peakPattern.length);
                Arrays.sort(pattern, SpectrumUtils.BY_MZ_DESC);
                return pattern;
            } else {
                if (iroaPatternClass.equals(IROAPatternClass.COMPLETE_PATTERN)) {
                    TreeSet<MsPoint> targetTs = new TreeSet<MsPoint>(SpectrumUtils.BY_MZ_DESC);
                    double c12c13border = getCompletePatternMidPoint();
                    for (MsPoint a : peakPattern) {
                        // A peak exactly at the midpoint counts as C12, because the C12 methods
                        // test <= and the C13 methods test >.
                        if (a.getMz() > c12c13border) {
                            targetTs.add(a);
                        }
                    }
                    return targetTs.toArray(new MsPoint[targetTs.size()]);
                } else {
                    //C12 orphan
                    return null;
                }
            }
        }
    }

    public MsPoint[] getMassSortedPattern() {
        if (peakPattern == null) {
            return null;
        } else {
            // Returns a copy in ascending m/z order, whatever order the stored array has.
            MsPoint[] pattern = new MsPoint[peakPattern.length];
            System.arraycopy(peakPattern, 0, pattern, 0, peakPattern.length);
            Arrays.sort(pattern, SpectrumUtils.BY_MZ);
            return pattern;
        }
    }

    public void setPeakPattern(MsPoint[] peakPattern) {
        // The array is stored without copying, so later changes by the caller show through every
        // getter.
        this.peakPattern = peakPattern;
    }

    public Range getRtRange() {
        return rtRange;
    }

    public void setRtRange(Range rtRange) {
        this.rtRange = rtRange;
    }

    public SuppressionCorrectionValueSource getSuppressionCorrectionValueSource() {
        return suppressionCorrectionValueSource;
    }

    public double getMinimallySuppressedValue() {
        return minimallySuppressedValue;
    }

    public void setMinimallySuppressedValue(double minimallySuppressedValue,
                                            SuppressionCorrectionValueSource suppressionCorrectionValueSource) {
        this.minimallySuppressedValue = minimallySuppressedValue;
        this.suppressionCorrectionValueSource = suppressionCorrectionValueSource;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }
}
