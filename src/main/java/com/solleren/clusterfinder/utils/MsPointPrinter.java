/*
 * Prints MS points to standard output as tab-separated lines. The number formats are fetched from
 * the configuration once, when the class is initialized. The two collection printers sort by scan
 * number first.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class MsPointPrinter {

    private static final NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();

    private static final NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();

    private static final NumberFormat intensityFormat = ClusterFinderConfiguration.getIntensityFormat();

    /**
     * Each line holds the scan number, the intensity and the m/z.
     */
    public static void printByScan(final Collection<MsPoint> data) {
        for (MsPoint msPoint : data.stream()
                .sorted(new MsPointComparator(SortProperty.scanNumber))
                .collect(Collectors.toList())) {
            System.out.println(msPoint.getScan() + "\t" + intensityFormat.format(msPoint.getIntensity()) + "\t" +
                    mzFormat.format(msPoint.getMz()));
        }
    }

    /**
     * Prints retention time and intensity. The map must hold every point's scan: a missing key
     * gives null, and NumberFormat.format rejects null with an IllegalArgumentException.
     */
    public static void printWithRt(final Collection<MsPoint> data,
                                   final Map<Integer, Double> scanRtMap) {

        for (MsPoint msPoint : data.stream()
                .sorted(new MsPointComparator(SortProperty.scanNumber))
                .collect(Collectors.toList())) {
            System.out.println(rtFormat.format(scanRtMap.get(msPoint.getScan())) + "\t" +
                    intensityFormat.format(msPoint.getIntensity()));
        }
    }

    /**
     * Prints m/z then intensity in array order, without sorting.
     */
    public static void printPoints(MsPoint[] data) {
        for (MsPoint p: data) {
            System.out.println(mzFormat.format(p.getMz()) + "\t" + intensityFormat.format(p.getIntensity()));
        }
    }
}
