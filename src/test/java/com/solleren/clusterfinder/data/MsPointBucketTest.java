/*
 * Checks MsPointBucket's m/z window under ppm and mDa tolerances, its intensity-weighted averaging
 * and its rejection of points outside the window. It also checks that MsPoint sorts by the chosen
 * property and compares by value.
 */
package com.solleren.clusterfinder.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.MassErrorType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MsPointBucketTest {

    @Test
    void ppmWindowScalesWithMassWhileMdaWindowDoesNot() {
        // at m/z 500, 10 ppm and 5 mDa are both +-0.005
        MsPointBucket ppm = new MsPointBucket(new MsPoint(500.0, 1), 10, MassErrorType.ppm);
        // 5 mDa is a fixed width of 0.005 whatever the mass.
        MsPointBucket mda = new MsPointBucket(new MsPoint(500.0, 1), 5, MassErrorType.mDa);
        // 500.004 lies 0.004 from the centre and is accepted; 500.006 lies 0.006 away and is
        // rejected, one on each side of the 0.005 limit.
        for (MsPointBucket b : new MsPointBucket[] {ppm, mda}) {
            assertTrue(b.pointBelongs(new MsPoint(500.004, 1)));
            assertFalse(b.pointBelongs(new MsPoint(500.006, 1)));
        }
        // at m/z 1000, 10 ppm is +-0.01 but 5 mDa stays +-0.005
        assertTrue(new MsPointBucket(new MsPoint(1000.0, 1), 10, MassErrorType.ppm).pointBelongs(new MsPoint(1000.008, 1)));
        // 1000.008 lies 0.008 away: inside the 0.01 ppm window but outside the fixed 0.005 mDa
        // window.
        assertFalse(new MsPointBucket(new MsPoint(1000.0, 1), 5, MassErrorType.mDa).pointBelongs(new MsPoint(1000.008, 1)));
    }

    @Test
    void averagingWeightsMzByIntensity() {
        MsPoint strong = new MsPoint(200.000, 300, 7);
        // 50 ppm at m/z 200 is +-0.01, so 200.000 joins the bucket and 200.1 is rejected.
        MsPointBucket bucket = new MsPointBucket(new MsPoint(200.004, 100, 6), 50, MassErrorType.ppm);
        assertTrue(bucket.addPoint(strong));
        assertFalse(bucket.addPoint(new MsPoint(200.1, 1000, 8)));
        assertEquals(2, bucket.getSize());
        assertSame(strong, bucket.getMostIntensivePoint());
        MsPoint avg = bucket.getAveragePoint();
        // The m/z is weighted by intensity: (200.004*100 + 200.000*300)/400 = 200.001. The
        // intensity equals the mean of 100 and 300, and the scan is the strongest point's scan, 7.
        assertEquals(200.001, avg.getMz(), 1e-9);
        assertEquals(200.0, avg.getIntensity(), 1e-9);
        assertEquals(7, avg.getScan());
    }

    @Test
    void pointsOrderByComparatorAndCompareByValue() {
        MsPoint a = new MsPoint(300.0, 5, 1);
        MsPoint b = new MsPoint(100.0, 50, 2);
        MsPoint c = new MsPoint(200.0, 20, 3);
        MsPoint[] points = {a, b, c};
        Arrays.sort(points, new MsPointComparator(SortProperty.MZ));
        // Ascending m/z gives b, c, a; descending intensity (50, 20, 5) happens to give the same
        // order.
        assertArrayEquals(new MsPoint[] {b, c, a}, points);
        Arrays.sort(points, new MsPointComparator(SortProperty.Intensity, SortDirection.DESC));
        assertArrayEquals(new MsPoint[] {b, c, a}, points);
        // The two points with equal m/z, intensity and scan count as one element, while a
        // different scan keeps the third point apart, which makes two elements.
        Set<MsPoint> set = new HashSet<>(Arrays.asList(a, new MsPoint(300.0, 5, 1), new MsPoint(300.0, 5, 2)));
        assertEquals(2, set.size());
    }
}
