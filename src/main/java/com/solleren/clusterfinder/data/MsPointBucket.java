package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.MassErrorType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Collects points whose m/z agree within a mass tolerance. Callers feed the points in ascending
 * m/z order, so a bucket grows to the right. A point belongs when it lies within the tolerance of
 * the bucket's current mean m/z; a ppm tolerance is taken relative to that mean.
 */
public class MsPointBucket {

    private final List<MsPoint> points;
    private final double tolerance;
    private final MassErrorType errorType;
    /**
     * A running sum keeps the mean cheap to read. The mean moves with every added point.
     */
    private double mzSum;

    /**
     * @param seed      the first point of the bucket
     * @param tolerance the mass tolerance, in ppm or mDa according to errorType
     * @param errorType the unit of the tolerance
     */
    public MsPointBucket(MsPoint seed, double tolerance, MassErrorType errorType) {
        this.points = new ArrayList<>();
        this.tolerance = tolerance;
        this.errorType = errorType;
        this.points.add(seed);
        this.mzSum = seed.getMz();
    }

    private double getMeanMz() {
        // The constructor always adds the seed, so the size is never 0 here.
        return mzSum / points.size();
    }

    /**
     * For example a bucket at m/z 500 with 10 ppm takes points from 499.995 to 500.005, and with
     * 5 mDa the same points.
     */
    public boolean pointBelongs(MsPoint point) {
        double center = getMeanMz();
        // Any error type other than ppm is read as mDa and divided by 1000 to give Da. The bounds
        // are inclusive.
        double halfWidth = errorType.equals(MassErrorType.ppm) ? center * tolerance / 1E6d : tolerance / 1000d;
        return Math.abs(point.getMz() - center) <= halfWidth;
    }

    /**
     * @return true when the point belonged and was added, false when it was refused
     */
    public boolean addPoint(MsPoint point) {
        // A refused point leaves the bucket and its mean unchanged.
        if (!pointBelongs(point)) {
            return false;
        }
        points.add(point);
        // Later points are tested against the shifted mean, so early points can end up more than
        // the tolerance away from the final mean.
        mzSum += point.getMz();
        return true;
    }

    public int getSize() {
        return points.size();
    }

    public MsPoint getMostIntensivePoint() {
        // The bucket always holds its seed, so this never returns null.
        return points.stream().max(Comparator.comparingDouble(MsPoint::getIntensity)).orElse(null);
    }

    /**
     * The intensity-weighted mean m/z (the plain mean when all intensities are 0) with the mean
     * intensity of the bucket's points, and the scan of its most intense point.
     */
    public MsPoint getAveragePoint() {
        double intensitySum = points.stream().mapToDouble(MsPoint::getIntensity).sum();
        // For example 500.000 at intensity 100 and 500.004 at intensity 300 give (50000 +
        // 150001.2) / 400 = 500.003, with a mean intensity of 200.
        double mz = intensitySum > 0
                ? points.stream().mapToDouble(p -> p.getMz() * p.getIntensity()).sum() / intensitySum
                : getMeanMz();
        return new MsPoint(mz, intensitySum / points.size(), getMostIntensivePoint().getScan());
    }
}
