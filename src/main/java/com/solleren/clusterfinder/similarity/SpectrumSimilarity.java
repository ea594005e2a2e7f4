/*
 * Scores how alike two mass spectra are, using shared helpers. The weighted score pairs peaks with
 * matchPeaks, weights intensities by powers of intensity and m/z, and blends a squared cosine with
 * a neighbour-ratio term. The entropy score bucket-normalizes each spectrum, groups the points of
 * both into shared m/z buckets, and entropy-weights each spectrum's bucket intensities. It then
 * compares the entropy of their sum with the entropy of each. matchDirected builds index-aligned
 * pairs in one direction, and the normalize methods rescale intensities to sum to 1 in m/z order.
 */
package com.solleren.clusterfinder.similarity;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.MsPointBucket;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.enums.MSMSSearchDirection;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpectrumSimilarity {

    public static final MsPointComparator mzComparator = SpectrumUtils.BY_MZ;
    public static final MsPointComparator intensityComparator = SpectrumUtils.BY_INTENSITY_DESC;

    /**
     * AdductMatcher passes this cutoff to entropySimilarity; methods with a noiseCutoff parameter
     * use that parameter instead.
     */
    public static final double noiseCutoff = 0.01d;

    public SpectrumSimilarity() {
    }

    public static MsPoint[] weightForMassBank(Collection<MsPoint> points) {
        return applyWeighting(points, WeightingScheme.MASS_BANK);
    }

    public static MsPoint[] applyWeighting(Collection<MsPoint> points, WeightingScheme weightingScheme) {

        return weightPoints(points, weightingScheme.getIntensityExponent(), weightingScheme.getMzExponent());

    }

    /**
     * @param intensityx exponent applied to the intensity
     * @param mzx exponent applied to the m/z
     */
    public static MsPoint[] weightPoints(Collection<MsPoint> points, double intensityx, double mzx) {

        // Returns null, not an empty array, for a null or empty input. With intensityx 0.5 and mzx
        // 2, a point at m/z 10 with intensity 100 gets 10 * 100 = 1000.
        if (points == null || points.isEmpty()) {
            return null;
        }

        MsPoint[] weightedPoints = new MsPoint[points.size()];

        // w = intensity pow intensityx * (mz pow mzx)
        int i = 0;
        for (MsPoint p : points) {

            double newIntensity = Math.pow(p.getIntensity(), intensityx) * Math.pow(p.getMz(), mzx);
            weightedPoints[i] = new MsPoint(p.getMz(), newIntensity);
            i++;
        }

        // Output is in m/z order whatever the input order.
        Arrays.sort(weightedPoints, mzComparator);

        return weightedPoints;
    }

    public static MsPointPair matchPeaks(Collection<MsPoint> peaks1, Collection<MsPoint> peaks2, double massError) {
        return matchPeaks(peaks1, peaks2, massError, MassErrorType.ppm);
    }

    /**
     * Each peaks1 peak is paired with the most intense peaks2 peak inside its tolerance window,
     * and peaks1 peaks with no partner are dropped. One peaks2 peak may pair with several peaks1
     * peaks, so the lists have equal length but may repeat points.
     */
    public static MsPointPair matchPeaks(Collection<MsPoint> peaks1, Collection<MsPoint> peaks2, double massError, MassErrorType errorType) {
        Collection<MsPoint> p1 = new ArrayList<>();
        Collection<MsPoint> p2 = new ArrayList<>();
        for (MsPoint p : peaks1) {
            final Range r = SpectrumUtils.toleranceRange(p.getMz(), massError, errorType);
            Stream<MsPoint> filter = peaks2.stream().filter(s -> r.contains(s.getMz()));
            List<MsPoint> peaks = filter.sorted(intensityComparator).collect(Collectors.toList());

            if (!peaks.isEmpty()) {
                p1.add(p);
                p2.add(peaks.get(0));
            }
        }
        return new MsPointPair(p1, p2);
    }

    public static double similarity(Collection<MsPoint> peaks, Collection<MsPoint> peaks2, double massError, MassErrorType errorType) {
        final WeightingScheme defaultWeighting = WeightingScheme.MASS_BANK;

        return similarityWeighted(peaks, peaks2, massError, errorType, defaultWeighting);

    }

    public static double similarityWeighted(Collection<MsPoint> peaks, Collection<MsPoint> peaks2, double massError, MassErrorType errorType, WeightingScheme defaultWeighting) {
        // direct search
        MsPointPair matchResult = matchPeaks(peaks, peaks2, massError, errorType);

        // An empty match list would make applyWeighting return null, so no overlap scores 0 here.
        if (matchResult.getSecondPoints().isEmpty() || matchResult.getFirstPoints().isEmpty()) {
            return 0d;
        }

        // Weighting uses the matched pairs, so index i pairs the i-th matched peak by m/z of each
        // spectrum.
        MsPoint[] ma = applyWeighting(matchResult.getFirstPoints(), defaultWeighting);
        MsPoint[] mb = applyWeighting(matchResult.getSecondPoints(), defaultWeighting);

        double normComb = 0d;
        double normA = 0d;
        double normB = 0d;

        // Both matched lists hold the same number of peaks.
        for (int i = 0; i < ma.length; i++) {
            normComb += ma[i].getIntensity() * mb[i].getIntensity();
            normA += mb[i].getIntensity() * mb[i].getIntensity();
            normB += ma[i].getIntensity() * ma[i].getIntensity();
        }
        // Squared cosine of the weighted matched intensities, between 0 and 1.
        double score1 = (normComb * normComb) / (normA * normB);

        double score2 = 0;

        // Compares the intensity ratio of neighbouring matches in one spectrum with that in the
        // other, folded to at most 1. For example, mb 10 then 20 against ma 10 then 40 gives (20 /
        // 10) * (10 / 40) = 0.5.
        for (int i = 1; i < ma.length; i++) {
            double tempScore = (mb[i].getIntensity() / mb[i - 1].getIntensity()) * (ma[i - 1].getIntensity() / ma[i].getIntensity());

            // a ratio above 1 counts as its inverse
            if (tempScore <= 1) {
                score2 += tempScore;
            } else {
                score2 += 1 / tempScore;
            }
        }
        // Dividing by the match count rather than the pair count caps score2 at (n - 1) / n and
        // makes it 0 for one match. In the blend, 4 query peaks, 2 matches, score1 0.9 and score2
        // 0.25 give (3.6 + 0.5) / 6 ≈ 0.68.
        score2 = score2 / ma.length;

        // Blend of the two scores, weighted by peaks.size() and ma.length.
        return ((double) peaks.size() * score1 + ((double) ma.length) * score2) / (peaks.size() + ma.length);
    }

    /**
     * Both spectra are bucket-averaged first. DIRECT keeps every bucket of the second spectrum and
     * finds a partner for each in the first; REVERSE does the mirror; any other direction returns
     * two empty lists. In each case index i pairs the two sides.
     */
    public static MsPointPair matchDirected(Collection<MsPoint> peaks1, Collection<MsPoint> peaks2, double massError, MassErrorType errorType, MSMSSearchDirection direction) {
        Collection<MsPoint> bucket1 = SpectrumUtils.bucketAveragePoints(peaks1, massError, errorType);
        Collection<MsPoint> bucket2 = SpectrumUtils.bucketAveragePoints(peaks2, massError, errorType);

        Collection<MsPoint> p1 = new ArrayList<>();
        Collection<MsPoint> p2 = new ArrayList<>();

        if (direction.equals(MSMSSearchDirection.DIRECT)) {

            p2.addAll(bucket2);
            for (MsPoint p : bucket2) {
                final Range r = SpectrumUtils.toleranceRange(p.getMz(), massError, errorType);
                Stream<MsPoint> filter = bucket1.stream().filter(s -> r.contains(s.getMz()));
                List<MsPoint> peaks = filter.sorted(intensityComparator).collect(Collectors.toList());

                if (!peaks.isEmpty()) {
                    p1.add(peaks.get(0));
                } else {
                    // A zero-intensity point at the same m/z is added when nothing matches,
                    // keeping both lists the same length.
                    p1.add(new MsPoint(p.getMz(), 0d));
                }
            }
        }

        if (direction.equals(MSMSSearchDirection.REVERSE)) {
            p1.addAll(bucket1);
            for (MsPoint p : bucket1) {
                final Range r = SpectrumUtils.toleranceRange(p.getMz(), massError, errorType);
                Stream<MsPoint> filter = bucket2.stream().filter(s -> r.contains(s.getMz()));
                List<MsPoint> peaks = filter.sorted(intensityComparator).collect(Collectors.toList());

                if (!peaks.isEmpty()) {
                    p2.add(peaks.get(0));
                } else {
                    p2.add(new MsPoint(p.getMz(), 0d));
                }
            }
        }

        return new MsPointPair(p1, p2);
    }

    /**
     * Returns {0} for null or empty input. Below entropy 3 each value is raised to 0.25 + entropy
     * / 4: at entropy 1 the exponent is 0.5, so 0.64 becomes 0.8. At entropy 3 or more values pass
     * unchanged. The result sums to 1, and an all-zero input gives NaN from 0 / 0.
     */
    public static double[] entropyWeight(double[] intens) {

        if (intens == null || intens.length == 0) {
            return new double[]{0d};
        }
        double est = shannonEntropy(intens);

        double[] weightInt = new double[intens.length];
        int i = 0;

        for (double d : intens) {
            double iw = d;
            if (est < 3) {
                iw = Math.pow(d, 0.25 + est / 4);
            }

            weightInt[i] = iw;
            i++;
        }
        // normalize again
        return normalizeVector(weightInt);
    }

    /**
     * Normalizes by the vector's own sum before taking natural logs, so scale does not matter and
     * zeros are skipped; {1, 1, 2} gives p = 0.25, 0.25, 0.5 and entropy about 1.04.
     */
    public static double shannonEntropy(double[] intens) {

        double cum = 0;
        double denominator = Arrays.stream(intens).sum();

        for (double d : intens) {
            if (d > 0) {
                double np = d / denominator;
                cum += np * Math.log(np);
            }
        }

        return -cum;
    }

    /**
     * Same flattening rule as entropyWeight but on points, with entropy from
     * SpectrumUtils.spectrumEntropy; returns null for null or empty input, else points summing to
     * 1 in m/z order.
     */
    public static MsPoint[] weightByEntropy(Collection<MsPoint> msPoints) {
        if (msPoints == null || msPoints.isEmpty()) {
            return null;
        }

        double est = SpectrumUtils.spectrumEntropy(msPoints);

        MsPoint[] wpoints = new MsPoint[msPoints.size()];
        int i = 0;

        for (MsPoint p : msPoints) {
            double iw = p.getIntensity();

            if (est < 3) {
                iw = Math.pow(p.getIntensity(), 0.25 + est / 4);
            }

            wpoints[i] = new MsPoint(p.getMz(), iw);
            i++;
        }

        Arrays.sort(wpoints, mzComparator);

        return normalizeArray(wpoints);
    }

    public static MsPoint[] normalizeArray(MsPoint[] arr) {
        return normalizeIntensities(Arrays.asList(arr));
    }

    /**
     * Divides each intensity by the total so the results sum to 1, then sorts by m/z; a zero total
     * yields NaN or infinite intensities.
     */
    public static MsPoint[] normalizeIntensities(Collection<MsPoint> coll) {
        MsPoint[] narr = new MsPoint[coll.size()];

        double totalint = coll.stream().mapToDouble(MsPoint::getIntensity).sum();
        int i = 0;
        for (MsPoint p : coll) {
            narr[i] = new MsPoint(p.getMz(), p.getIntensity() / totalint);
            i++;
        }

        Arrays.sort(narr, mzComparator);
        return narr;
    }

    /**
     * Same sum-to-1 rescaling as normalizeIntensities, but keeps the input order.
     */
    public static double[] normalizeVector(double[] wa) {
        double[] na = new double[wa.length];

        double totalint = Arrays.stream(wa).sum();
        int i = 0;
        for (double d : wa) {
            na[i] = d / totalint;
            i++;
        }

        return na;
    }

    /**
     * Like normalizeIntensities, but returns a fixed-size list view over the sorted array, so add
     * and remove throw.
     */
    public static Collection<MsPoint> normalizedPoints(Collection<MsPoint> points) {
        MsPoint[] parr = new MsPoint[points.size()];

        double totalint = points.stream().mapToDouble(MsPoint::getIntensity).sum();

        int i = 0;
        for (MsPoint p : points) {
            parr[i] = new MsPoint(p.getMz(), p.getIntensity() / totalint);

            i++;
        }

        Arrays.sort(parr, mzComparator);

        return Arrays.asList(parr);
    }

    public static MsPoint[] bucketNormalize(Collection<MsPoint> points, double massError, MassErrorType errorType, double noiseCutoff) {
        // Points returned by SpectrumUtils.filterBucketsByRelativeIntensity are rescaled to sum to
        // 1 and sorted by m/z.
        Collection<MsPoint> bpoints = SpectrumUtils.filterBucketsByRelativeIntensity(points, massError, errorType, noiseCutoff);

        return normalizeIntensities(bpoints);
    }

    public static double entropySimilarity(Collection<MsPoint> spectrum1, Collection<MsPoint> spectrum2, double massError, MassErrorType errorType, double noiseCutoff) {

        MsPoint[] bpoints1 = bucketNormalize(spectrum1, massError, errorType, noiseCutoff);
        MsPoint[] bpoints2 = bucketNormalize(spectrum2, massError, errorType, noiseCutoff);

        // The TreeSet keeps one point where the comparator ranks two as equal, so a point tied
        // with one already present is left out; this affects only bucket creation, since
        // intensities are later read from the arrays.
        Collection<MsPoint> combinedPoints = new TreeSet<>(SpectrumUtils.BY_MZ);
        combinedPoints.addAll(Arrays.asList(bpoints1));
        combinedPoints.addAll(Arrays.asList(bpoints2));

        // sort
        MsPoint[] parr = combinedPoints.stream().sorted(mzComparator).toArray(MsPoint[]::new);
        List<MsPointBucket> buckets = new ArrayList<>();
        // At least one point must survive filtering in either spectrum, else parr[0] throws
        // ArrayIndexOutOfBoundsException.
        buckets.add(new MsPointBucket(parr[0], massError, errorType));

        // Buckets form greedily over the m/z-sorted points: a point joins the newest bucket if
        // pointBelongs accepts it, otherwise it opens a new one.
        for (int i = 1; i < parr.length; i++) {
            MsPointBucket bucket = buckets.get(buckets.size() - 1);

            if (bucket.pointBelongs(parr[i])) {
                bucket.addPoint(parr[i]);
            } else {
                MsPointBucket newBucket = new MsPointBucket(parr[i], massError, errorType);
                buckets.add(newBucket);
            }
        }

        // row 0: first spectrum intensity, row 1: second spectrum intensity, row 2: summed intensity
        double[][] bucketIntensities = new double[3][buckets.size()];

        // If several points of one spectrum belong to a bucket, the last one assigned overwrites
        // the others rather than adding to them.
        for (int i = 0; i < buckets.size(); i++) {
            MsPointBucket bucket = buckets.get(i);
            for (int j = 0; j < bpoints1.length; j++) {
                if (bucket.pointBelongs(bpoints1[j])) {
                    bucketIntensities[0][i] = bpoints1[j].getIntensity();
                }
            }

            for (int j = 0; j < bpoints2.length; j++) {
                if (bucket.pointBelongs(bpoints2[j])) {
                    bucketIntensities[1][i] = bpoints2[j].getIntensity();
                }
            }
        }

        double[] bpWeighted1 = entropyWeight(bucketIntensities[0]);
        double[] bpWeighted2 = entropyWeight(bucketIntensities[1]);
        for (int i = 0; i < buckets.size(); i++) {
            // Each weighted row sums to 1, so the sum row totals 2; shannonEntropy rescales it,
            // making entropy12 the entropy of the half-and-half mix.
            bucketIntensities[2][i] = bpWeighted1[i] + bpWeighted2[i];
        }

        double entropy12 = shannonEntropy(bucketIntensities[2]);
        double entropy1 = shannonEntropy(bpWeighted1);
        double entropy2 = shannonEntropy(bpWeighted2);

        // Identical spectra give entropy12 = entropy1 = entropy2 and a score of 1. Spectra sharing
        // no bucket give entropy12 = ln 2 + (entropy1 + entropy2) / 2, so the difference equals ln
        // 4 and the score is 0.
        return 1 - ((2 * entropy12 - entropy1 - entropy2) / Math.log(4));
    }

    /**
     * Takes prepared arrays as they are: no noise filtering or normalization, and tied m/z values
     * are kept because the arrays are concatenated, not merged into a set. Otherwise the steps and
     * score match the collection overload.
     */
    public static double entropySimilarity(MsPoint[] bpoints1, MsPoint[] bpoints2, double massError, MassErrorType errorType) {

        MsPoint[] combinedPoints = Arrays.copyOf(bpoints1, bpoints1.length + bpoints2.length);
        System.arraycopy(bpoints2, 0, combinedPoints, bpoints1.length, bpoints2.length);

        // sort
        Arrays.sort(combinedPoints, mzComparator);
        List<MsPointBucket> buckets = new ArrayList<>();
        buckets.add(new MsPointBucket(combinedPoints[0], massError, errorType));

        for (int i = 1; i < combinedPoints.length; i++) {
            MsPointBucket bucket = buckets.get(buckets.size() - 1);

            if (bucket.pointBelongs(combinedPoints[i])) {
                bucket.addPoint(combinedPoints[i]);
            } else {
                MsPointBucket newBucket = new MsPointBucket(combinedPoints[i], massError, errorType);
                buckets.add(newBucket);
            }
        }

        // row 0: first spectrum intensity, row 1: second spectrum intensity, row 2: summed intensity
        double[][] bucketIntensities = new double[3][buckets.size()];

        for (int i = 0; i < buckets.size(); i++) {
            MsPointBucket bucket = buckets.get(i);
            for (int j = 0; j < bpoints1.length; j++) {
                if (bucket.pointBelongs(bpoints1[j])) {
                    bucketIntensities[0][i] = bpoints1[j].getIntensity();
                }
            }

            for (int j = 0; j < bpoints2.length; j++) {
                if (bucket.pointBelongs(bpoints2[j])) {
                    bucketIntensities[1][i] = bpoints2[j].getIntensity();
                }
            }
        }

        double[] bpWeighted1 = entropyWeight(bucketIntensities[0]);
        double[] bpWeighted2 = entropyWeight(bucketIntensities[1]);
        for (int i = 0; i < buckets.size(); i++) {
            bucketIntensities[2][i] = bpWeighted1[i] + bpWeighted2[i];
        }

        double entropy12 = shannonEntropy(bucketIntensities[2]);
        double entropy1 = shannonEntropy(bpWeighted1);
        double entropy2 = shannonEntropy(bpWeighted2);

        return 1 - ((2 * entropy12 - entropy1 - entropy2) / Math.log(4));
    }

    /**
     * Mass error, error type and noise cutoff come from ClusterFinderConfiguration instead of
     * parameters.
     */
    public static double entropySimilarity(TandemMassSpectrum spectrum1, TandemMassSpectrum spectrum2) {
        return entropySimilarity(spectrum1.getSpectrum(), spectrum2.getSpectrum(),
                ClusterFinderConfiguration.getSpectrumEntropyMassError(),
                ClusterFinderConfiguration.getSpectrumEntropyMassErrorType(),
                ClusterFinderConfiguration.getSpectrumEntropyNoiseCutoff());
    }

}
