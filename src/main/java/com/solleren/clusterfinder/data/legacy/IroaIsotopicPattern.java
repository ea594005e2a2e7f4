/*
 * Extends the simple isotopic pattern with a pattern type, matched and parent flags, and
 * identities keyed by database id. It also keeps formulas weighted by a Double multiplier. Many
 * results read the inherited dataPoints array by position: the first entry, the last entry, or the
 * sum of all intensities. This is how the carbon count, the label and the total area are built.
 * addMsPoint appends to the end of that array, so it changes what getLastPoint and getCarbonNumber
 * report.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.MapSorter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openscience.cdk.interfaces.IMolecularFormula;

public class IroaIsotopicPattern extends SimpleIsotopicPattern {

    private String patternType;
    private boolean matched;
    /**
     * getCarbonNumber computes a count only when patternType equals this value.
     */
    public static final String COMPLETE_PATTERN = "COMPLETE";
    private boolean isParent;
    /**
     * Keyed by primary database id, so ConcurrentHashMap rejects a null id with
     * NullPointerException.
     */
    private ConcurrentHashMap<String, CompoundIdentity> fragmentIdentityList;
    private HashMap<IMolecularFormula, Double> massDiffFormulaMap;

    public IroaIsotopicPattern(MsPoint[] datapoints, IsotopePatternStatus status, String description) {
        super(datapoints, status, description);
        isParent = false;
        fragmentIdentityList = new ConcurrentHashMap();
        massDiffFormulaMap = new HashMap();
        matched = false;
    }

    /**
     * Copies points, status and description from any IsotopicPattern; the IROA-specific state
     * starts fresh.
     */
    public IroaIsotopicPattern(IsotopicPattern isotopePattern) {
        super(isotopePattern.getDataPoints(), isotopePattern.getStatus(), isotopePattern.getDescription());
        isParent = false;
        fragmentIdentityList = new ConcurrentHashMap();
        massDiffFormulaMap = new HashMap();
        matched = false;
    }

    /**
     * Rebuilds the array through a list so a point equal to one already present is skipped; a new
     * point goes to the end and becomes the last point.
     */
    public void addMsPoint(MsPoint p) {
        ArrayList<MsPoint> msPointList = new ArrayList<MsPoint>();
        msPointList.addAll(Arrays.asList(dataPoints));
        if (!msPointList.contains(p)) {
            msPointList.add(p);
            dataPoints = msPointList.toArray(new MsPoint[msPointList.size()]);
        }
    }

    public void addMassDiffFormula(IMolecularFormula formula, Double multiplier) {
        massDiffFormulaMap.put(formula, multiplier);
    }

    public Map<IMolecularFormula, Double> getSortedMassDiffFormulaMap() {
        // The ordering by multiplier value is done by MapSorter.
        return MapSorter.sortByValueDescending(massDiffFormulaMap);
    }

    public HashMap<IMolecularFormula, Double> getMassDiffFormulaMap() {
        return massDiffFormulaMap;
    }

    public void setMassDiffFormulaMap(HashMap<IMolecularFormula, Double> massDiffFormulaMap) {
        this.massDiffFormulaMap = massDiffFormulaMap;
    }

    public void addFragmentIdentity(CompoundIdentity compoundIdentity) {
        // A second identity with the same primary database id replaces the first.
        fragmentIdentityList.put(compoundIdentity.getPrimaryDatabaseId(), compoundIdentity);
    }

    public CompoundIdentity[] getFragmentIdentities() {
        return fragmentIdentityList.values().toArray(new CompoundIdentity[fragmentIdentityList.size()]);
    }

    public String getPatternType() {
        return patternType;
    }

    public void setPatternType(String patternType) {
        this.patternType = patternType;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    /**
     * For a COMPLETE pattern, the m/z gap between the first and last points is rounded to the
     * nearest integer; for example, 200.00 and 206.02 give 6.02, which rounds to 6. Any other type
     * returns 0.
     */
    public int getCarbonNumber() {
        int carbonNumber = 0;
        if (patternType.equals(COMPLETE_PATTERN)) {
            MsPoint mzPeakCt12 = dataPoints[0];
            MsPoint mzPeakCt13 = dataPoints[dataPoints.length - 1];
            double delta = mzPeakCt13.getMz() - mzPeakCt12.getMz();
            carbonNumber = (int) Math.round(delta);
        }
        return carbonNumber;
    }

    /**
     * Needs at least one data point; an empty array throws ArrayIndexOutOfBoundsException here and
     * in getLastPoint.
     */
    public MsPoint getFirstPoint() {
        return dataPoints[0];
    }

    public MsPoint getLastPoint() {
        return dataPoints[dataPoints.length - 1];
    }

    /**
     * Sums point intensities, and an empty pattern gives 0.0; the comparator's Area sort and the
     * bin's top pattern rely on this value.
     */
    public double getTotalArea() {
        double totalArea = 0.0d;
        for (MsPoint dataPoint : dataPoints) {
            totalArea += dataPoint.getIntensity();
        }
        return totalArea;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setParent(boolean parent) {
        isParent = parent;
    }

    /**
     * Formats the first and last m/z with the configured number format and joins them with " ~ ".
     */
    public String getLabel() {
        NumberFormat nf = ClusterFinderConfiguration.getMzFormat();

        return nf.format(getFirstPoint().getMz()) + " ~ " + nf.format(getLastPoint().getMz());
    }
}
