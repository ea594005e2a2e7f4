/*
 * Models one IROA isotopic-pattern feature in a single data file: its MS points are kept in
 * separate C12 and C13 shoulder sets, and each point's scan number is mapped to a retention time
 * in the shared scanRetentionMap. Points arrive through addC12MsPoint/addC13MsPoint or are merged
 * from another feature by appendFeature, after which finalizePeak builds the isotopic pattern,
 * moves the retention time to the apex and classifies the pattern. The quantitative getters read
 * the pattern, per-scan areas and base peaks, and the suppression-corrected values also need
 * parentBin. getQuantitativeMeasure dispatches across all of these by data type and intensity
 * measure.
 */
package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.PeakIntensityMeasure;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.MapSorter;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.PeakIntegrator;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class IROAFeature extends LCMSFeature {

    private static final long serialVersionUID = 5061818851319275637L;

    /**
     * Set by finalizePeak from which shoulders hold points, or directly through the setter; the
     * match methods refuse features whose class differs.
     */
    private IROAPatternClass iroaPatternClass;

    /**
     * Keys accepted by getAreaByScan and its callers to select a single shoulder; null selects
     * both, and any other string yields a null map.
     */
    public static final String C12_SHOULDER = "C12_SHOULDER";
    public static final String C13_SHOULDER = "C13_SHOULDER";

    /**
     * Neighbouring scans taken on each side of a base-peak scan, so a full window spans up to five
     * scans.
     */
    public static final int DEFAULT_FLANK_SCAN_COUNT = 2;
    /**
     * Bucket width handed to SpectrumUtils together with MassErrorType.mDa when grouping points
     * into pattern peaks.
     */
    public static final double PATTERN_BUCKET_WIDTH_MDA = 150.0;

    private int charge;

    /**
     * Points of the light (C12) shoulder; both public constructors create them as HashSets, so
     * adding a point equal to one already present leaves the set unchanged.
     */
    private Collection<MsPoint> c12points;
    private Collection<MsPoint> c13points;

    /**
     * Jackson writes only the bin's identity here, not the whole bin object.
     */
    @JsonIdentityReference(alwaysAsId = true)
    private IROAFeatureBin parentBin;

    private double isotopicScore;

    /**
     * Cached result of createIsotopicPattern; getters that need it build it on first use if it is
     * still null.
     */
    private MsPoint[] isotopicPattern;
    /**
     * Zero means not computed or not computable; getNumberOfCarbons recomputes it lazily when both
     * shoulders hold points.
     */
    private int numberOfCarbons;
    /**
     * Both public constructors set this to 1.0, and the height and C13 intensity corrections apply
     * it only when it is non-zero.
     */
    private double supressionCorrectionCoefficient;
    /**
     * Multiplier for the sample-normalized C12 values; it is applied only when positive, so 0 or a
     * negative value leaves them unscaled.
     */
    private double sampleCorrectionCoefficient;
    /**
     * Boxed so that null can mark a score that has not been set.
     */
    private Double zScore;

    /**
     * Fields keep Java defaults here, so the point sets stay null and both coefficients 0.0 unless
     * deserialization fills them.
     */
    protected IROAFeature() {  // for Jackson
    }

    /**
     * The initial retention time is the midpoint of rtRange; finalizePeak later replaces it with
     * the apex retention time.
     */
    public IROAFeature(DataFile dataFile, Range rtRange) {
        super(dataFile.getFileName(), rtRange.getAverage());

        this.dataFile = dataFile;
        this.assayMethod = dataFile.getAssayMethod();
        this.rtRange = rtRange;

        this.c12points = new HashSet<>();
        this.c13points = new HashSet<>();

        this.supressionCorrectionCoefficient = 1.0d;
        this.sampleCorrectionCoefficient = 1.0d;
    }

    /**
     * Unlike the range constructor, this one does not assign rtRange.
     */
    public IROAFeature(DataFile dataFile, double rt) {
        super(dataFile.getFileName(), rt);
        this.dataFile = dataFile;
        this.assayMethod = dataFile.getAssayMethod();
        this.c12points = new HashSet<>();
        this.c13points = new HashSet<>();
        this.supressionCorrectionCoefficient = 1.0d;
        this.sampleCorrectionCoefficient = 1.0d;
    }

    public IROAPatternClass getIroaPatternClass() {
        return iroaPatternClass;
    }

    public void setIroaPatternClass(IROAPatternClass iroaPatternClass) {
        this.iroaPatternClass = iroaPatternClass;
    }

    @Override
    public String getFileName() {
        return dataFile.getFileName();
    }

    @Override
    public DataFile getDataFile() {
        return dataFile;
    }

    /**
     * Sums raw intensities over both shoulders without the 0.5 floor used by the per-shoulder
     * totals.
     */
    @Override
    public double getTotalArea() {
        return getAllMsPoints().stream().mapToDouble(point -> point.getIntensity()).sum();
    }

    public IROAFeatureBin getParentBin() {
        return parentBin;
    }

    @Override
    public int getAbsoluteCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * The retention time is recorded by scan number, so a later point in the same scan overwrites
     * the earlier time for both shoulders.
     */
    public void addC12MsPoint(MsPoint point, Double rt) {

        if (rt == null) {
            return; // points without a known retention time are ignored
        }
        c12points.add(point);
        scanRetentionMap.put(point.getScan(), rt);
    }

    public void addC13MsPoint(MsPoint point, Double rt) {

        if (rt == null) {
            return; // points without a known retention time are ignored
        }
        c13points.add(point);
        scanRetentionMap.put(point.getScan(), rt);
    }

    /**
     * The scan must be present in scanRetentionMap; a missing entry unboxes null and throws
     * NullPointerException.
     */
    public double getRtForDataPoint(MsPoint point) {

        return scanRetentionMap.get(point.getScan());
    }

    /**
     * Returns -1.0 as a marker when either shoulder is empty; otherwise the absolute RT
     * difference, e.g. C12 apex at 5.20 and C13 apex at 5.17 gives 0.03.
     */
    public double getAbsC12toC13basePeakRtShift() {
        MsPoint c13basePeak = getC13basePeak();
        MsPoint c12basePeak = getC12basePeak();
        if (c13basePeak != null && c12basePeak != null) {
            return Math.abs(scanRetentionMap.get(c12basePeak.getScan()) - scanRetentionMap.get(c13basePeak.getScan()));
        }

        return -1.0d;
    }

    /**
     * Merges another feature's points shoulder by shoulder, resolving collisions by intensity, and
     * then rebuilds the pattern and class through finalizePeak.
     */
    public void appendFeature(IROAFeature feature) {
        if (feature == null) {
            return;
        }
        // Retention times for incoming points come from the other feature's map, not this one.
        final Map<Integer, Double> scanRetentionMap = feature.getScanRetentionMap();
        for (MsPoint point : feature.getC12points()) {
            // A collision is an existing point in the same scan within 0.1 m/z of the incoming
            // one, e.g. incoming 200.10 in scan 10 collides with an existing 200.05 in scan 10.
            final Range range = new Range(point.getMz() - 0.1d, point.getMz() + 0.1d);
            final List<MsPoint> list = c12points.stream().filter(point2 -> point2.getScan() == point.getScan()).
                    filter(point1 -> range.contains(point1.getMz())).collect(Collectors.<MsPoint>toList());
            if (list.isEmpty()) {
                addC12MsPoint(point, scanRetentionMap.get(point.getScan()));
            } else {
                // All colliding points are removed, and only the most intense of them plus the
                // incoming point is re-added, so each scan keeps one point per m/z neighbourhood;
                // incoming 800 against existing 500 keeps the 800 point.
                c12points.removeAll(list);
                list.add(point);
                addC12MsPoint(SpectrumUtils.mostIntensivePoint(list), scanRetentionMap.get(point.getScan()));
            }
        }
        for (MsPoint point : feature.getC13points()) {
            final Range range = new Range(point.getMz() - 0.1d, point.getMz() + 0.1d);
            final List<MsPoint> list = c13points.stream().filter(point2 -> point2.getScan() == point.getScan()).
                    filter(point1 -> range.contains(point1.getMz())).collect(Collectors.<MsPoint>toList());
            if (list.isEmpty()) {
                addC13MsPoint(point, scanRetentionMap.get(point.getScan()));
            } else {
                c13points.removeAll(list);
                list.add(point);
                addC13MsPoint(SpectrumUtils.mostIntensivePoint(list), scanRetentionMap.get(point.getScan()));
            }
        }
        // Any cached pattern, carbon count and class now reflect the merged points.
        finalizePeak();
    }

    /**
     * Must run after points are added, because the pattern, apex retention time, class and carbon
     * count are not kept up to date as points change.
     */
    public void finalizePeak() {

        createIsotopicPattern();
        // The retention time becomes the first key of getAreaByRT() after
        // MapSorter.sortByValueDescending orders the map by value.
        this.retentionTime = MapSorter.sortByValueDescending(getAreaByRT()).keySet().iterator().next();
        if (c12points.isEmpty()) {
            this.iroaPatternClass = IROAPatternClass.C13_ORPHAN;
        }
        // This check runs after the C12 check, so a feature with both shoulders empty ends up as
        // C12_ORPHAN.
        if (c13points.isEmpty()) {
            this.iroaPatternClass = IROAPatternClass.C12_ORPHAN;
        }
        if (!c12points.isEmpty() && !c13points.isEmpty()) {
            this.iroaPatternClass = IROAPatternClass.COMPLETE_PATTERN;
            // The m/z span from the first to the last pattern entry, times |charge|, rounded; e.g.
            // 300.000 to 310.034 at charge 1 gives 10.034, so 10 carbons, and at charge 2 an m/z
            // span of 5.017 also gives 10.
            this.numberOfCarbons = (int) Math.round((isotopicPattern[isotopicPattern.length - 1].getMz()
                    - isotopicPattern[0].getMz()) * Math.abs(charge));
        } else {    // no number of carbons for orphans as mass difference is lost in partial pattern
            this.numberOfCarbons = 0;
        }
    }

    /**
     * Returns the live set rather than a copy, so callers that modify it bypass finalizePeak.
     */
    public Collection<MsPoint> getC12points() {
        return c12points;
    }

    public Collection<MsPoint> getC13points() {
        return c13points;
    }

    public MsPoint[] getIsotopicPattern() {
        if (isotopicPattern == null) {
            createIsotopicPattern();
        }
        return isotopicPattern;
    }

    /**
     * Builds a new list on every call; C12 points come first, then C13 points.
     */
    @Override
    public Collection<MsPoint> getAllMsPoints() {
        Collection<MsPoint> collection = new ArrayList<>();
        collection.addAll(c12points);
        collection.addAll(c13points);
        return collection;
    }

    public void setParentBin(IROAFeatureBin parentBin) {
        this.parentBin = parentBin;
    }

    /**
     * Full sort just to take the top element; the empty check makes the null fallback unreachable.
     */
    public MsPoint getC12basePeak() {
        if (c12points.isEmpty()) {
            return null;
        }
        return c12points.stream().sorted(SpectrumUtils.BY_INTENSITY_DESC).findFirst().orElse(null);
    }

    public MsPoint getC13basePeak() {
        if (c13points.isEmpty()) {
            return null;
        }
        return c13points.stream().sorted(SpectrumUtils.BY_INTENSITY_DESC).findFirst().orElse(null);
    }

    /**
     * Takes the first entry of the pattern array, which is the cached pattern if one exists, so it
     * can be stale after points are changed without finalizePeak.
     */
    public MsPoint getC12monoisotopicPeak() {
        if (c12points.isEmpty()) {
            return null;
        }
        if (isotopicPattern == null) {
            createIsotopicPattern();
        }
        return isotopicPattern[0];
    }

    /**
     * Takes the last entry of the pattern array, mirroring getC12monoisotopicPeak at the other
     * end.
     */
    public MsPoint getC13monoisotopicPeak() {
        if (c13points.isEmpty()) {
            return null;
        }
        if (isotopicPattern == null) {
            createIsotopicPattern();
        }
        return isotopicPattern[isotopicPattern.length - 1];
    }

    /**
     * Totals of 0.5 or less are reported as 0, so trace noise counts as no signal.
     */
    public double getTotalC12Intensity() {
        if (c12points.isEmpty()) {
            return 0.0d;
        }

        final double sum = c12points.stream().mapToDouble(point -> point.getIntensity()).sum();
        return (sum > 0.5d) ? sum : 0.0d;
    }

    /**
     * Integrates the per-scan C12 areas through PeakIntegrator, centred on the base-peak scan and
     * cut at percentCutoff.
     */
    public double getTotalC12IntensityAboveCutoff(double percentCutoff) {
        if (c12points.isEmpty() || getC12basePeak() == null) {

            return 0.0d;
        }
        return PeakIntegrator.integratePeak(getAreaByScan(C12_SHOULDER), getC12basePeak().getScan(), percentCutoff);

    }

    /**
     * relativeCutoff is a fraction of the base-peak intensity with a strict comparison, e.g. 0.5
     * with base 1000 keeps only points above 500; if these fall in scans 12, 14 and 15, the range
     * runs from RT(12) to RT(15).
     */
    public Range getC12RtRangeAboveRelativeIntensityCutoff(double relativeCutoff) {

        if (c12points.isEmpty()) {
            return null;
        }

        double basePeakIntensity = getC12basePeak().getIntensity();
        int[] scanNumbers =
                c12points.stream()
                .filter(point -> point.getIntensity() / basePeakIntensity > relativeCutoff)
                .map(point -> point.getScan())
                .distinct()
                .sorted()
                .mapToInt(integer -> integer)
                .toArray();

        // A single qualifying scan cannot span a range, so fewer than two scans gives null.
        if (scanNumbers.length < 2) {
            return null;
        }
        // Both endpoint scans need entries in scanRetentionMap, or unboxing null throws
        // NullPointerException.
        return new Range(scanRetentionMap.get(scanNumbers[0]), scanRetentionMap.get(scanNumbers[scanNumbers.length - 1]));
    }

    /**
     * Same rule as the C12 total: sums of 0.5 or less are reported as 0.
     */
    public double getTotalC13Intensity() {
        if (c13points.isEmpty()) {
            return 0.0d;
        }

        final double sum = c13points.stream().mapToDouble(point -> point.getIntensity()).sum();
        return (sum > 0.5d) ? sum : 0.0d;
    }

    public double getTotalC13IntensityAboveCutoff(double percentCutoff) {
        if (c13points.isEmpty() || getC13basePeak() == null) {
            return 0.0d;
        }
        return PeakIntegrator.integratePeak(getAreaByScan(C13_SHOULDER), getC13basePeak().getScan(), percentCutoff);
    }

    /**
     * Same scan selection and null cases as the C12 variant, applied to the C13 shoulder.
     */
    public Range getC13RtRangeAboveRelativeIntensityCutoff(double relativeCutoff) {

        if (c13points.isEmpty()) {
            return null;
        }

        double basePeakIntensity = getC13basePeak().getIntensity();
        int[] scanNumbers =
                c13points.stream()
                .filter(point -> point.getIntensity() / basePeakIntensity > relativeCutoff)
                .map(point -> point.getScan())
                .distinct()
                .sorted()
                .mapToInt(integer -> integer)
                .toArray();

        if (scanNumbers.length < 2) {
            return null;
        }
        return new Range(scanRetentionMap.get(scanNumbers[0]), scanRetentionMap.get(scanNumbers[scanNumbers.length - 1]));
    }

    /**
     * Sums intensities per scan number, e.g. two points of 300 and 200 in scan 7 give 7 -> 500.0;
     * scans without points are absent rather than zero.
     */
    public Map<Integer, Double> getAreaByScan(String shoulder) {
        final Map<Integer, Double> areaByScan;

        if (shoulder == null) {

            areaByScan = this.getAllMsPoints().stream()
                    .collect(Collectors.groupingBy(MsPoint::getScan,
                                    Collectors.reducing(0d, MsPoint::getIntensity, Double::sum)));

        } else {

            if (shoulder.equals(C12_SHOULDER)) {
                areaByScan = c12points.stream()
                        .collect(Collectors.groupingBy(MsPoint::getScan,
                                        Collectors.reducing(0d, MsPoint::getIntensity, Double::sum)));
            } else if (shoulder.equals(C13_SHOULDER)) {
                areaByScan = c13points.stream()
                        .collect(Collectors.groupingBy(MsPoint::getScan,
                                        Collectors.reducing(0d, MsPoint::getIntensity, Double::sum)));
            } else {
                // An unrecognised shoulder key yields null, and callers that iterate the map then
                // throw NullPointerException.
                areaByScan = null;
            }
        }

        return areaByScan;
    }

    /**
     * Returns the scan with the largest summed intensity; an empty selection makes Collections.max
     * throw NoSuchElementException.
     */
    public int getRepresentativeScanNumber(String shoulderType) {
        Map<Integer, Double> areaByScan = getAreaByScan(shoulderType);
        Map.Entry<Integer, Double> maxEntry = Collections.max(areaByScan.entrySet(), Comparator.comparingDouble(Map.Entry::getValue));
        return maxEntry.getKey();
    }

    /**
     * Re-keys the per-scan areas by retention time in ascending TreeMap order; scans without a
     * known RT are dropped, and two scans sharing one RT keep only the area written last.
     */
    public Map<Double, Double> getAreaByRT(String shoulder) {
        Map<Double, Double> areaByRT = new TreeMap<>();
        getAreaByScan(shoulder).forEach(
                (scan, area) -> {
                    if (scanRetentionMap.get(scan) != null) {
                        areaByRT.put(scanRetentionMap.get(scan), area);
                    }
                }
        );
        return areaByRT;
    }

    /**
     * Label preference: C12 base-peak m/z, then C13 base-peak m/z with a prefix, then retention
     * time alone, each followed by the file name.
     */
    @Override
    public String toString() {

        if (getC12basePeak() != null) {
            return ClusterFinderConfiguration.getMzFormat().format(getC12basePeak().getMz())
                    + " @ " + ClusterFinderConfiguration.getRtFormat().format(retentionTime)
                    + " [" + dataFile.getFileName() + "]";
        } else if(getC13basePeak() != null ){
            return "C13 base " + ClusterFinderConfiguration.getMzFormat().format(getC13basePeak().getMz())
                    + " @ " + ClusterFinderConfiguration.getRtFormat().format(retentionTime)
                    + " [" + dataFile.getFileName() + "]";
        } else {
            return ClusterFinderConfiguration.getRtFormat().format(retentionTime)
                    + " [" + dataFile.getFileName() + "]";
        }
    }

    /**
     * Same preference order as toString, without the file name.
     */
    @Override
    public String getName() {

        if (getC12basePeak() != null) {
            return ClusterFinderConfiguration.getMzFormat().format(getC12basePeak().getMz())
                    + " @ " + ClusterFinderConfiguration.getRtFormat().format(retentionTime);
        } else if(getC13basePeak() != null ){
            return "C13 base " + ClusterFinderConfiguration.getMzFormat().format(getC13basePeak().getMz())
                    + " @ " + ClusterFinderConfiguration.getRtFormat().format(retentionTime);
        } else {
            return ClusterFinderConfiguration.getRtFormat().format(retentionTime);
        }
    }

    public double getIsotopicScore() {
        return isotopicScore;
    }

    public void setIsotopicScore(double isotopicScore) {
        this.isotopicScore = isotopicScore;
    }

    /**
     * Sorts the XIC points for the base-peak m/z by scan number and returns the first intensity;
     * an empty XIC throws IndexOutOfBoundsException.
     */
    public double getLeftBorderBpIntensity() {
        return getXicForMz(getBasePeakMz()).stream().sorted(new MsPointComparator(SortProperty.scanNumber)).collect(Collectors.<MsPoint>toList()).get(0).getIntensity();
    }

    /**
     * Counterpart of getLeftBorderBpIntensity that returns the intensity of the last scan in the
     * sorted XIC.
     */
    public double getRightBorderBpIntensity() {
        List<MsPoint> sortedByScanNumber = getXicForMz(getBasePeakMz()).stream().sorted(new MsPointComparator(SortProperty.scanNumber)).collect(Collectors.<MsPoint>toList());
        return sortedByScanNumber.get(sortedByScanNumber.size() - 1).getIntensity();

    }

    public double getSkew() { // skew = (rtApex - rtMiddle) / rtSpan * 2
        // For an apex inside the range the result runs from -1 at the left edge through 0 at the
        // centre to +1 at the right edge, e.g. range 10-12 with apex 11.5 gives (11.5 - 11) / 2 *
        // 2 = 0.5.
        Range range = getRtRange();
        return (retentionTime - range.getAverage()) / range.getSize() * 2d;
    }

    public int getNumberOfCarbons() {
        if (isotopicPattern == null) {
            createIsotopicPattern();
        }
        // Recomputes only when the stored count is zero and both shoulders exist, e.g. after
        // setNumberOfCarbons(0) or when no count was stored; orphans keep 0.
        if (numberOfCarbons == 0 && !c12points.isEmpty() && !c13points.isEmpty()) {
            this.numberOfCarbons = (int) Math.round((isotopicPattern[isotopicPattern.length - 1].getMz()
                    - isotopicPattern[0].getMz()) * Math.abs(charge));
        }
        return numberOfCarbons;
    }

    /**
     * Ratio of the second pattern entry to the first, e.g. intensities 1000 and 220 give 0.22.
     */
    public double getObservedC12PlusOneRatio() {
        if (c12points.isEmpty()) {
            return 0.0d;
        }
        if (isotopicPattern == null) {
            createIsotopicPattern();
        }
        if (isotopicPattern.length < 2) { // pattern has fewer than two peaks
            return 0.0d;
        }
        return isotopicPattern[1].getIntensity() / isotopicPattern[0].getIntensity();
    }

    /**
     * Ratio of the second-to-last pattern entry to the last, the C13-side mirror of
     * getObservedC12PlusOneRatio.
     */
    public double getObservedC13MinusOneRatio() {
        if (c13points.isEmpty()) {
            return 0.0d;
        }
        if (isotopicPattern == null) {
            createIsotopicPattern();
        }
        if (isotopicPattern.length < 2) { // pattern has fewer than two peaks
            return 0.0d;
        }
        return isotopicPattern[isotopicPattern.length - 2].getIntensity()
                / isotopicPattern[isotopicPattern.length - 1].getIntensity();
    }

    /**
     * Limits the pattern to scans near each shoulder's apex, then lets SpectrumUtils refine
     * buckets against all points, and stores the result both as isotopicPattern and as the
     * observed spectrum for the charge's adduct.
     */
    public void createIsotopicPattern() {

        Set<Integer> indicesToUse = new TreeSet<>();
        Set<Integer> c12HighestAreaIndices = new TreeSet<>();
        Set<Integer> c13HighestAreaIndices = new TreeSet<>();
        double maxC12Area = 0.0d;
        double maxC13Area = 0.0d;
        if (!c12points.isEmpty()) {
            // Base-peak scan plus flanks: with scan list 38..46 and a C12 apex at scan 40 this is
            // {40, 39, 41, 38, 42}.
            c12HighestAreaIndices.addAll(getScanWithFlanks(getC12basePeak().getScan()));
            Map<Integer, Double> areaByScan = getAreaByScan(C12_SHOULDER);
            for (int scan : c12HighestAreaIndices) {
                maxC12Area += ObjectUtils.defaultIfNull(areaByScan.get(scan), 0.0d);
            }
        }
        if (!c13points.isEmpty()) {
            c13HighestAreaIndices.addAll(getScanWithFlanks(getC13basePeak().getScan()));
            Map<Integer, Double> areaByScan = getAreaByScan(C13_SHOULDER);
            for (int scan : c13HighestAreaIndices) {
                maxC13Area += ObjectUtils.defaultIfNull(areaByScan.get(scan), 0.0d);
            }
        }
        // The union of both windows forms the scan filter, e.g. a C13 apex at 44 adds 42..46, so
        // scans 38..46 are used; the TreeSet drops the shared scan 42 once.
        if (!c12HighestAreaIndices.isEmpty()) {
            indicesToUse.addAll(c12HighestAreaIndices);
        }
        if (!c13HighestAreaIndices.isEmpty()) {
            indicesToUse.addAll(c13HighestAreaIndices);
        }

        List<MsPoint> pointsOfInterest;

        pointsOfInterest = getAllMsPoints().stream().filter(point -> indicesToUse.contains(point.getScan())).collect(Collectors.toList());
        // Only points from the apex scans seed the buckets, while the full point list is also
        // passed so that SpectrumUtils can refine them with the 150 mDa width.
        Collection<MsPoint> refinedBucket = SpectrumUtils.refinedBucketPoints(pointsOfInterest, getAllMsPoints(), PATTERN_BUCKET_WIDTH_MDA, MassErrorType.mDa);


        this.isotopicPattern = refinedBucket.toArray(new MsPoint[refinedBucket.size()]);

        MassSpectrum observedSpectrum = new MassSpectrum();
        // The adduct is looked up only by charge, so charge must be set before the pattern is
        // built.
        observedSpectrum.addSpectrumForAdduct(ChemicalModificationCache.getModificationByCharge(charge), refinedBucket);
        setObservedSpectrum(observedSpectrum);
    }

    /**
     * Builds the pattern from the most intense point of each 150 mDa bucket over all scans,
     * without the apex-scan restriction, and stores it in the same two places.
     */
    public void createIsotopicPatternOld() {

        Collection<MsPoint> bucketPoints = SpectrumUtils.mostIntensiveBucketPoints(getAllMsPoints(), PATTERN_BUCKET_WIDTH_MDA, MassErrorType.mDa);

        this.isotopicPattern = bucketPoints.toArray(new MsPoint[bucketPoints.size()]);

        MassSpectrum observedSpectrum = new MassSpectrum();
        observedSpectrum.addSpectrumForAdduct(ChemicalModificationCache.getModificationByCharge(charge), bucketPoints);
        setObservedSpectrum(observedSpectrum);
    }

    /**
     * Midpoint of the first and last pattern m/z, e.g. 300.000 and 310.034 give 305.017.
     */
    public double getC12C13border() { // halfway between first and last peak of the pattern
        if (isotopicPattern == null) {
            createIsotopicPattern();
        }
        
        return isotopicPattern[0].getMz() + (isotopicPattern[isotopicPattern.length - 1].getMz() - isotopicPattern[0].getMz()) / 2d;
    }

    public double getSampleCorrectionCoefficient() {
        return sampleCorrectionCoefficient;
    }

    public void setSampleCorrectionCoefficient(double sampleCorrectionCoefficient) {
        this.sampleCorrectionCoefficient = sampleCorrectionCoefficient;
    }

    /**
     * The C12 value is reconstructed from the bin's minimally suppressed value times the C12/C13
     * apex-window area ratio, e.g. 5e5 * 0.8 = 4e5; a C12 orphan falls back to its raw total, and
     * a non-empty C13 shoulder requires parentBin to be set.
     */
    public double getSupressionCorrectedC12IntensityFromThreeApexScans() {
        if (c12points.isEmpty() || getTotalC12Intensity() <= 0.0d) {
            return 0.0d;
        }
        if (c13points.isEmpty()) {
            return getTotalC12Intensity();
        }
        double minimallySuppressedValue = parentBin.getMinimallySuppressedValue();
        final double correctedValue = minimallySuppressedValue * getC12toC13ThreeApexScansIntensityRatio();
        return (Double.isNaN(correctedValue)) ? 0.0d : correctedValue;

    }

    /**
     * Same reconstruction as the apex-window version but scaled by the ratio of whole-shoulder
     * totals; unlike that version it does not return 0 early when the C12 total is zero.
     */
    public double getSupressionCorrectedC12IntensityFromTotalAreaRatio() {
        if (c12points.isEmpty()) {
            return 0.0d;
        }
        if (c13points.isEmpty()) {
            return getTotalC12Intensity();
        }
        double minimallySuppressedValue = parentBin.getMinimallySuppressedValue();
        final double correctedValue = minimallySuppressedValue * getC12toC13TotalIntensityRatio();
        return (Double.isNaN(correctedValue)) ? 0.0d : correctedValue;

    }

    /**
     * Base-peak intensity scaled by the suppression coefficient, except that a zero coefficient
     * leaves the raw height.
     */
    public double getSupressionCorrectedC12Height() {
        if (getC12basePeak() == null) {
            return 0.0d;
        }
        double rawValue = getC12basePeak().getIntensity();
        if (supressionCorrectionCoefficient != 0.0d) {
            rawValue = rawValue * supressionCorrectionCoefficient;
        }
        return (Double.isNaN(rawValue)) ? 0.0d : rawValue;
    }

    public double getSupressionCorrectedC13Height() {
        if (getC13basePeak() == null) {
            return 0.0d;
        }
        double rawValue = getC13basePeak().getIntensity();
        if (supressionCorrectionCoefficient != 0.0d) {
            rawValue = rawValue * supressionCorrectionCoefficient;
        }
        return (Double.isNaN(rawValue)) ? 0.0d : rawValue;
    }

    /**
     * Integrated C13 area above percentCutoff, scaled by the suppression coefficient when that is
     * non-zero.
     */
    public double getSupressionCorrectedC13Intensity(double percentCutoff) {
        double rawValue = getTotalC13IntensityAboveCutoff(percentCutoff);
        if (supressionCorrectionCoefficient != 0.0d) {
            rawValue = rawValue * supressionCorrectionCoefficient;
        }
        return (Double.isNaN(rawValue)) ? 0.0d : rawValue;
    }

    public double getSupressionCorrectedC13Intensity() {
        double rawValue = getTotalC13Intensity();
        if (supressionCorrectionCoefficient != 0.0d) {
            rawValue = rawValue * supressionCorrectionCoefficient;
        }
        return (Double.isNaN(rawValue)) ? 0.0d : rawValue;
    }

    /**
     * The apex-window suppression-corrected C12 value times the sample coefficient when that is
     * positive.
     */
    public double getSampleNormalizedC12Intensity() {
        double value = getTotalC12Intensity();
        double correctedValue = (sampleCorrectionCoefficient > 0.0d) ? getSupressionCorrectedC12IntensityFromThreeApexScans() * sampleCorrectionCoefficient : getSupressionCorrectedC12IntensityFromThreeApexScans();
        return (Double.isNaN(correctedValue)) ? 0.0d : correctedValue;
    }

    /**
     * getC12basePeak() must be non-null here, or dereferencing it throws NullPointerException.
     */
    public double getSampleNormalizedC12Height() {
        double rawValue = getC12basePeak().getIntensity();
        double correctedValue = (sampleCorrectionCoefficient > 0.0d) ? getSupressionCorrectedC12Height() * sampleCorrectionCoefficient : getSupressionCorrectedC12Height();
        return (Double.isNaN(correctedValue)) ? 0.0d : correctedValue;
    }

    public Double getZscore() {
        return zScore;
    }

    public void setZscore(Double zScore) {
        this.zScore = zScore;
    }

    /**
     * Sums each shoulder's per-scan area over its own base-peak scan and flanks and divides C12 by
     * C13; with both sums 0 the NaN becomes 0, while a zero C13 sum with a positive C12 sum yields
     * Infinity.
     */
    public double getC12toC13ThreeApexScansIntensityRatio() {
        double ratio = 0.0d;
        if (c12points.isEmpty() || c13points.isEmpty()) {
            return ratio;
        }
        double c12Area = 0.0d;
        List<Integer> flankScans = getScanWithFlanks(getC12basePeak().getScan());
        Map<Integer, Double> areaByScan = getAreaByScan(C12_SHOULDER);
        for (int scan : flankScans) {
            c12Area += ObjectUtils.defaultIfNull(areaByScan.get(scan), 0.0d);
        }
        double c13Area = 0.0d;
        flankScans = getScanWithFlanks(getC13basePeak().getScan());
        areaByScan = getAreaByScan(C13_SHOULDER);
        for (int scan : flankScans) {
            c13Area += ObjectUtils.defaultIfNull(areaByScan.get(scan), 0.0d);
        }
        ratio = c12Area / c13Area;
        return (Double.isNaN(ratio)) ? 0.0d : ratio;
    }

    /**
     * Uses the floored totals, so a C13 total at or below 0.5 counts as 0 in the denominator.
     */
    public double getC12toC13TotalIntensityRatio() {
        double ratio = 0.0d;
        if (c12points.isEmpty() || c13points.isEmpty()) {
            return ratio;
        }
        ratio = getTotalC12Intensity() / getTotalC13Intensity();
        return (Double.isNaN(ratio)) ? 0.0d : ratio;
    }

    /**
     * Returns the scan followed by up to {@link #DEFAULT_FLANK_SCAN_COUNT} neighbouring scans on each side.
     *
     * @param scan the central scan number
     * @return the scan and its flanking scans
     */
    public List<Integer> getScanWithFlanks(int scan) {
        return getScanWithFlanks(scan, DEFAULT_FLANK_SCAN_COUNT);
    }

    /**
     * Returns the scan followed by up to {@code flankCount} neighbouring scans on each side.
     *
     * @param scan the central scan number
     * @param flankCount number of neighbouring scans to take on each side
     * @return the scan and its flanking scans
     */
    public List<Integer> getScanWithFlanks(int scan, int flankCount) {
        // The central scan is always first, even if it is not in the scan list.
        List<Integer> scanWithFlanks = new ArrayList<>();
        scanWithFlanks.add(scan);
        if (flankCount <= 0) {
            return scanWithFlanks;
        }
        // Neighbours are taken by position in getScanList(), not by scan number arithmetic, so
        // gaps in numbering are skipped over.
        List<Integer> scanList = getScanList();
        for (int i = 0; i < scanList.size(); i++) {
            if (scanList.get(i) == scan) {
                // Neighbours are appended alternately left and right, giving [scan, i-1, i+1, i-2,
                // i+2]; near either end of the list fewer are added.
                for (int j = 1; j <= flankCount; j++) {
                    if (i - j >= 0) {
                        scanWithFlanks.add(scanList.get(i - j));
                    }
                    if (i + j < scanList.size()) {
                        scanWithFlanks.add(scanList.get(i + j));
                    }
                }
                // Only the first occurrence of the scan is used; if the scan is not in the list,
                // just the scan itself is returned.
                break;
            }
        }
        return scanWithFlanks;
    }

    /**
     * Any combination not matched below, including Height requests whose base peak is missing,
     * falls through to 0.0.
     */
    public double getQuantitativeMeasure(IroaNumericDataType numericDataType, PeakIntensityMeasure measure) {

        if (numericDataType.equals(IroaNumericDataType.C12_RAW)) {
            if (measure.equals(PeakIntensityMeasure.Area)) {
                // Raw area is the integrated C12 shoulder cut at PeakIntegrator's apex fraction,
                // not the plain sum of intensities.
                return getTotalC12IntensityAboveCutoff(PeakIntegrator.getApexFraction());
            } else if (measure.equals(PeakIntensityMeasure.Height) && getC12basePeak() != null) {
                return getC12basePeak().getIntensity();
            }
        }
        if (numericDataType.equals(IroaNumericDataType.C13_RAW)) {
            if (measure.equals(PeakIntensityMeasure.Area)) {
                return getTotalC13IntensityAboveCutoff(PeakIntegrator.getApexFraction());
            } else if (measure.equals(PeakIntensityMeasure.Height) && getC13basePeak() != null) {
                return getC13basePeak().getIntensity();
            }
        }
        if (numericDataType.equals(IroaNumericDataType.C13_SUP_CORR)) {
            if (measure.equals(PeakIntensityMeasure.Area)) {
                // For C13, the suppression-corrected area is taken directly from the bin's
                // minimally suppressed value.
                return this.parentBin.getMinimallySuppressedValue();
            } else if (measure.equals(PeakIntensityMeasure.Height) && getC13basePeak() != null) {
                return getSupressionCorrectedC13Height();
            }
        }
        if (numericDataType.equals(IroaNumericDataType.C12_SUP_CORR)) {
            if (measure.equals(PeakIntensityMeasure.Area)) {
                return getSupressionCorrectedC12IntensityFromThreeApexScans();
            } else if (measure.equals(PeakIntensityMeasure.Height)) {
                return getSupressionCorrectedC12Height();
            }
        }
        if (numericDataType.equals(IroaNumericDataType.C12_NORMALIZED)) {
            if (measure.equals(PeakIntensityMeasure.Area)) {
                return getSampleNormalizedC12Intensity();
            } else if (measure.equals(PeakIntensityMeasure.Height)) {
                return getSampleNormalizedC12Height();
            }
        }
        if (numericDataType.equals(IroaNumericDataType.C12_C13_RATIO)) {
            // The area ratio is used only when the C13 total is above zero after the 0.5 floor.
            if (measure.equals(PeakIntensityMeasure.Area) && getTotalC13Intensity() > 0.0d) {
                return getC12toC13ThreeApexScansIntensityRatio();
            } else if (measure.equals(PeakIntensityMeasure.Height) && getC13basePeak() != null && getC12basePeak() != null) {
                return getC12basePeak().getIntensity() / getC13basePeak().getIntensity();
            }
        }
        // Reports the effective suppression factor, e.g. a corrected area of 4e5 over a raw total
        // of 5e5 gives 0.8.
        if (numericDataType.equals(IroaNumericDataType.CALCULATED_SUP_CORR_COEFF)) {
            if (measure.equals(PeakIntensityMeasure.Area)) {
                final double supCorrectedRawIntensity = getSupressionCorrectedC12IntensityFromThreeApexScans();
                final double rawIntensity = getTotalC12Intensity();
                if (supCorrectedRawIntensity > 0.0d && rawIntensity > 0.0d) {
                    return supCorrectedRawIntensity / rawIntensity;
                }
            }
            // For heights this is the corrected height divided by the raw base-peak intensity, so
            // it equals the stored coefficient whenever that is non-zero.
            if (measure.equals(PeakIntensityMeasure.Height) && getSupressionCorrectedC12Height() > 0.0d && getC12basePeak() != null) {
                return getSupressionCorrectedC12Height() / getC12basePeak().getIntensity();
            }
        }
        return 0.0d;
    }

    /**
     * The hash comes from toString, so it changes when the base peaks or retentionTime change; a
     * feature must not be changed while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    /**
     * Orphans are compared on their single surviving end of the pattern: the first entry for C12
     * orphans and the last for C13 orphans.
     */
    public boolean matchesMonoisotopicC12C13PeakMzWithAccuracyPpm(IROAFeature feature, double accuracyPpm) {
        if (!iroaPatternClass.equals(feature.getIroaPatternClass())) {
            return false;
        }
        double expMass;
        double refExpMass;
        MsPoint[] thisCluster = this.getIsotopicPattern();
        MsPoint[] otherCluster = feature.getIsotopicPattern();
        expMass = 0d; // 0d as invalid
        refExpMass = 0d;
        if (iroaPatternClass.equals(IROAPatternClass.C12_ORPHAN)) {
            expMass = thisCluster[0].getMz();
            refExpMass = otherCluster[0].getMz();
        }
        if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) {
            expMass = thisCluster[thisCluster.length - 1].getMz();
            refExpMass = otherCluster[otherCluster.length - 1].getMz();
        }

        // Relative error in ppm against this feature's mass, e.g. 300.0000 vs 300.0015 gives 5 ppm
        // and matches at 10; for other classes both masses stay 0, 0/0 is NaN, and the method
        // returns false.
        if (Math.abs((expMass - refExpMass) / expMass * 1e6) <= accuracyPpm) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares this feature's second pattern entry from the orphan's end with the other feature's
     * end entry; this pattern needs at least two entries or the array index throws.
     */
    public boolean matchesSecondIsotopePeakMzWithAccuracyPpm(IROAFeature feature, double accuracyPpm) {
        if (!iroaPatternClass.equals(feature.getIroaPatternClass())) {
            return false;
        }
        double expMass;
        double refExpMass;
        MsPoint[] thisCluster = this.getIsotopicPattern();
        MsPoint[] otherCluster = feature.getIsotopicPattern();
        expMass = 0d; // 0d as invalid
        refExpMass = 0d;
        if (iroaPatternClass.equals(IROAPatternClass.C12_ORPHAN)) {
            expMass = thisCluster[1].getMz();
            refExpMass = otherCluster[0].getMz();
        }
        if (iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) {
            expMass = thisCluster[thisCluster.length - 2].getMz();
            refExpMass = otherCluster[otherCluster.length - 1].getMz();
        }

        if (Math.abs((expMass - refExpMass) / expMass * 1e6) <= accuracyPpm) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the points and the RT map are cleared; isotopicPattern, the class and the carbon count
     * keep their last computed values.
     */
    public void clearDataPoints() {
        c12points.clear();
        c13points.clear();
        scanRetentionMap.clear();
    }

    public int getCharge() {
        return charge;
    }

    public void setNumberOfCarbons(int numberOfCarbons) {
        this.numberOfCarbons = numberOfCarbons;
    }

}
