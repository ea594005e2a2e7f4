/*
 * Scores how closely two intensity profiles rise and fall together across scans, and smooths a
 * series of points. Both correlation methods line their inputs up on the sorted union of scan
 * numbers and fill a scan missing from one side with 0. They pass the two arrays to one shared
 * PearsonsCorrelation. smoothIntensities orders points by scan and passes them to a shared
 * CurveSmoother.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

public class CorrelationUtils {


    private final static PearsonsCorrelation pearson = new PearsonsCorrelation();
    private final static MsPointComparator intensityComparator = new MsPointComparator(SortProperty.Intensity, SortDirection.DESC);
    private final static CurveSmoother smoother = new CurveSmoother(3);

    public static MsPoint maxIntensityPoint(Collection<MsPoint> data) {
        // Sorting with the descending intensity comparator puts the highest intensity first, and
        // an empty collection gives null.
        return data.stream().sorted(intensityComparator).findFirst().orElse(null);
    }

    public static double scanCorrelation(Collection<MsPoint> s1, Collection<MsPoint> s2) {

        double result = 0.0;
        // Example: s1 at scans 1 and 2 with intensities 10 and 20, and s2 at scans 2 and 3 with 5
        // and 15, give a1 = [10,20,0] and a2 = [0,5,15].
        TreeSet<Integer> scans = new TreeSet<>();
        s1.stream().forEach(p->scans.add(p.getScan()));
        s2.stream().forEach(p->scans.add(p.getScan()));

        // With one scan or none there is nothing to correlate, so 0.0 is returned; a failure in
        // the correlation is printed and also leaves 0.0.
        if (scans.size() > 1) {
            double a1[] = new double[scans.size()];
            double a2[] = new double[scans.size()];

            int idx = 0;
            for (Integer s : scans) {
                a1[idx] = 0.0;
                a2[idx] = 0.0;

                // For each scan both collections are searched again, so the cost grows with scans
                // times points; if one side has two points on the same scan, the later one wins.
                for (MsPoint mp : s1) {
                    if (mp.getScan()==s) {
                        a1[idx] = mp.getIntensity();
                    }
                }

                for (MsPoint mp : s2) {
                    if (mp.getScan()==s) {
                        a2[idx] = mp.getIntensity();
                    }
                }

                idx++;
            }
            try {
                result = pearson.correlation(a1, a2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static double mapCorrelation(Map<Integer, Double> a, Map<Integer, Double> b) {

        double result = 0.0;
        TreeSet<Integer> scans = new TreeSet<>();
        scans.addAll(a.keySet());
        scans.addAll(b.keySet());

        if (scans.size() > 1) {
            double a1[] = new double[scans.size()];
            double a2[] = new double[scans.size()];

            int idx = 0;
            for (Integer s : scans) {
                a1[idx] = 0.0;
                a2[idx] = 0.0;

                // This is the same alignment as scanCorrelation, keyed by map entries; a key
                // absent from one map stays 0.0 on that side.
                for (Map.Entry<Integer, Double> e : a.entrySet()) {
                    if (e.getKey().equals(s)) {
                        a1[idx] = e.getValue();
                    }
                }

                for (Map.Entry<Integer, Double> e : b.entrySet()) {
                    if (e.getKey().equals(s)) {
                        a2[idx] = e.getValue();
                    }
                }

                idx++;
            }
            try {
                result = pearson.correlation(a1, a2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Collection<MsPoint> smoothIntensities(Collection<MsPoint> msPoints, Map<Integer, Double> intensities) {
        // Zero or one point is returned as given; after this check there are at least two points,
        // which the two rows of temp need.
        if (msPoints.size() <= 1) {
            return msPoints;
        }
        Collection<MsPoint> result = new ArrayList<MsPoint>();
        double temp[][] = new double[msPoints.size()][msPoints.size()];
        MsPoint a[] = msPoints.stream()
                .sorted(new MsPointComparator(SortProperty.scanNumber))
                .toArray(MsPoint[]::new);

        for(int i = 0; i<a.length;i++) {
            // intensities must hold an entry for every point's scan, since a missing one fails
            // when it is unboxed to double.
            temp[0][i] = intensities.get(a[i].getScan());
            temp[1][i] = a[i].getIntensity();
        }
        // Row 0 holds the map values and row 1 the point intensities, both in scan order; each
        // smoothed value becomes a new point that keeps the m/z and scan at that index.
        double[] smoothed = smoother.smooth(temp[0], temp[1]);
        for(int i = 0; i< smoothed.length ; i++) {
            result.add(new MsPoint(a[i].getMz(), smoothed[i], a[i].getScan()));
        }

        return result;
    }
}
