package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.utils.Range;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The extracted ion chromatogram of one reference m/z around a detected peak: the raw points, the
 * smoothed points, the RT range of the peak and the RT range the XIC was extracted from. Points
 * are placed in time through the scan to retention time map set after construction.
 */
public class XicDataBundle {

    private final double referenceMz;
    private final Collection<MsPoint> rawXic;
    private final Collection<MsPoint> smoothXic;
    private final Range peakRtRange;
    private final Range xicExtractionRtRange;
    private Map<Integer, Double> scanRtMap;

    public XicDataBundle(double referenceMz, Collection<MsPoint> rawXic, Collection<MsPoint> smoothXic,
            Range peakRtRange, Range xicExtractionRtRange) {
        this.referenceMz = referenceMz;
        // The point collections are stored as passed, not copied, so the caller's changes show
        // here.
        this.rawXic = rawXic;
        this.smoothXic = smoothXic;
        this.peakRtRange = peakRtRange;
        this.xicExtractionRtRange = xicExtractionRtRange;
        // Until setScanRtMap is called, every RT filter finds no points.
        this.scanRtMap = new TreeMap<>();
    }

    public double getReferenceMz() {
        return referenceMz;
    }

    public Collection<MsPoint> getRawXic() {
        return rawXic;
    }

    public Collection<MsPoint> getSmoothXic() {
        return smoothXic;
    }

    public Range getPeakRtRange() {
        return peakRtRange;
    }

    public Range getXicExtractionRtRange() {
        return xicExtractionRtRange;
    }

    public void setScanRtMap(Map<Integer, Double> scanRtMap) {
        // Stored by reference. A null map makes every RT filter throw NullPointerException.
        this.scanRtMap = scanRtMap;
    }

    /**
     * The highest smoothed intensity, 0 when the smoothed XIC is empty.
     */
    public double getmaxIntensity() {
        return smoothXic.stream().mapToDouble(MsPoint::getIntensity).max().orElse(0d);
    }

    /**
     * True when the point's scan has a retention time inside the range.
     */
    private boolean inRtRange(MsPoint point, Range rtRange) {
        // A point whose scan is missing from the map is left out of every range instead of being
        // treated as RT 0.
        Double rt = scanRtMap.get(point.getScan());
        return rt != null && rtRange.contains(rt);
    }

    public Collection<MsPoint> getSmoothXicWithinPeakRange() {
        return smoothXic.stream().filter(p -> inRtRange(p, peakRtRange)).collect(Collectors.toList());
    }

    /**
     * The sum of the raw intensities whose scans fall inside the range.
     */
    public double getRawAreaWithinRtRange(Range rtRange) {
        // This is a plain sum that does not weight by RT spacing. For example raw intensities 100,
        // 200 and 100 in range give 400.
        return rawXic.stream().filter(p -> inRtRange(p, rtRange)).mapToDouble(MsPoint::getIntensity).sum();
    }

    /**
     * Scan number to smoothed intensity for the smoothed points inside the range, in scan order.
     */
    public Map<Integer, Double> getSmoothedIntensityByScanWithinRtRange(Range rtRange) {
        Map<Integer, Double> byScan = new TreeMap<>();
        // If two smoothed points share a scan, the later one overwrites the earlier.
        smoothXic.stream().filter(p -> inRtRange(p, rtRange)).forEach(p -> byScan.put(p.getScan(), p.getIntensity()));
        return byScan;
    }

    /**
     * The scans of the smoothed points inside the range, in ascending order.
     */
    public Collection<Integer> getScansWithinRtRange(Range rtRange) {
        // Each call builds a new map and returns its key set, so the result is never affected by
        // later changes.
        return getSmoothedIntensityByScanWithinRtRange(rtRange).keySet();
    }
}
