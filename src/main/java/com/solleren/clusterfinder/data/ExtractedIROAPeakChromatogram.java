/*
 * Collects the MS points of one parent feature together with the retention time of each point's
 * scan, and answers extracted-ion-chromatogram queries from them. addMsPoint fills two shared
 * structures, a set of points and a scan-to-retention-time map, and the query methods join them
 * through each point's scan number.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.utils.Range;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class ExtractedIROAPeakChromatogram {

    private IROAFeature parentFeature;
    private Collection<MsPoint> dataPoints;
    private Map<Integer, Double> scanRetentionMap;

    public ExtractedIROAPeakChromatogram(IROAFeature parentFeature) {
        this.parentFeature = parentFeature;
        dataPoints = new HashSet<>();
        scanRetentionMap = new TreeMap<>();
    }

    public void addMsPoint(MsPoint point, Double retentionTime) {
        // A point without a retention time is dropped entirely, so every stored point's scan has
        // an entry in the map.
        if (retentionTime == null) {
            return;
        }

        dataPoints.add(point);
        // A later point from the same scan overwrites that scan's retention time.
        scanRetentionMap.put(point.getScan(), retentionTime);
    }

    /**
     * Gets the signal of a XIC as mz/intensity values
     *
     * @param mz - mz value for which the XIC should be extracted
     *
     * @return signal as intensity/mz values
     */
    public Collection<MsPoint> getXicForMz(double mz) {
        // The window is a fixed 0.1 in absolute m/z, not ppm; for example, mz 200.0 keeps points
        // from about 199.9 to 200.1.
        Range mzRange = new Range(mz - 0.1, mz + 0.1);
        return dataPoints.stream().filter((point) -> (mzRange.contains(point.getMz()))).collect(Collectors.toList());
    }

    public Map<Double, Double> getXicForMass(double mass) {
        Range massRange = new Range(mass - 0.1, mass + 0.1);
        // Keyed by retention time in a TreeMap, so intensities come back in time order; matching
        // points from one scan share a key and only the last one visited is kept.
        Map<Double, Double> xic = new TreeMap<>();
        
       dataPoints.stream()
                .filter((point) -> (massRange.contains(point.getMz())))
                .forEach((point) -> {
                    xic.put(scanRetentionMap.get(point.getScan()), point.getIntensity());
                });
        
        return xic;
    }

    public IROAFeature getParentFeature() {
        return parentFeature;
    }

    public Map<Integer, Double> getScanRetentionMap() {
        return scanRetentionMap;
    }

    public Map<MsPoint, Double> getPointRtMap() {
        // Each call builds a new map; because addMsPoint requires a time, every point finds a
        // non-null retention time here.
        Map<MsPoint, Double> pointRtMap = new HashMap<>();
        for (MsPoint point : dataPoints) {
            Double rt = scanRetentionMap.get(point.getScan());
            pointRtMap.put(point, rt);
        }
        return pointRtMap;
    }

}
