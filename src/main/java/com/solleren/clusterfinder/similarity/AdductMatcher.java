/*
 * Finds which adducts of an unknown spectrum match adducts of a library standard, and scores each
 * match twice. matchAdducts picks the adduct pairs, scores each pair on its top peaks with
 * topPeakSimilarity, and keeps pairs scoring above zero. It then sets an entropy score on each
 * kept match through adductEntropySimilarity, which delegates to
 * SpectrumSimilarity.entropySimilarity. topNPeaks rescales and trims the peaks, and
 * cosineSimilarity turns three-slot intensity vectors into a score.
 */
package com.solleren.clusterfinder.similarity;

import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class AdductMatcher {

    /**
     * An unknown with exactly one adduct is tried against every standard adduct of the same
     * charge. With several adducts, matchAllAdducts tries every same-charge pair; otherwise only
     * adducts found in both spectra by commonAdducts are paired with themselves. An unknown with
     * no adducts reaches neither branch and yields an empty set.
     */
    public static Set<AdductMatch> matchAdducts(MassSpectrum unknown, MassSpectrum standard, double massError, MassErrorType errorType, boolean matchAllAdducts, boolean debug) {

        Set<AdductMatch> results = new HashSet<>();

        if (unknown.getAdducts().size() == 1) {
            for (ChemicalModification stndAdduct : standard.getAdducts()) {
                if (unknown.getPrimaryAdduct().getCharge() == stndAdduct.getCharge()) {

                    // compare the top three peaks
                    double topScore = topPeakSimilarity(unknown.getMsForAdduct(unknown.getPrimaryAdduct()), standard.getMsForAdduct(stndAdduct), massError, errorType, debug);

                    if (topScore > 0d) {
                        results.add(new AdductMatch(stndAdduct, unknown.getPrimaryAdduct(), topScore));
                    }

                }
            }
        }

        if (unknown.getAdducts().size() > 1) {

            if (matchAllAdducts) {
                for (ChemicalModification ua : unknown.getAdducts()) {
                    for (ChemicalModification sa : standard.getAdducts()) {
                        // same charge
                        if (ua.getCharge() == sa.getCharge()) {
                            double topScore = topPeakSimilarity(unknown.getMsForAdduct(ua), standard.getMsForAdduct(sa), massError, errorType, debug);

                            if (topScore > 0d) {
                                results.add(new AdductMatch(sa, ua, topScore));
                            }
                        }
                    }
                }
            } else {
                HashSet<ChemicalModification> intersect = commonAdducts(unknown, standard);

                if (!intersect.isEmpty()) {
                    for (ChemicalModification common : intersect) {
                        double topScore = topPeakSimilarity(unknown.getMsForAdduct(common), standard.getMsForAdduct(common), massError, errorType, debug);

                        if (topScore > 0d) {
                            results.add(new AdductMatch(common, common, topScore));
                        }
                    }
                }
            }

        }

        // Entropy scores are set only after all pairs are chosen, so every returned match carries
        // both scores.
        if (!results.isEmpty()) {
            for (AdductMatch match : results) {
                match.setEntropyScore(adductEntropySimilarity(unknown, standard, match, massError, errorType));
            }
        }

        return results;

    }

    /**
     * calculate adduct specific entropy score by filtering the large spectrum into adduct group
     */
    public static double adductEntropySimilarity(MassSpectrum unknown, MassSpectrum standard, AdductMatch match, double massError, MassErrorType errorType) {
        // Uses the fixed 0.01 noise cutoff from SpectrumSimilarity, not a caller-supplied one.
        Collection<MsPoint> unknownPoints = unknown.getSpectrumForAdduct(match.getUnknownMatch());
        Collection<MsPoint> standardPoints = standard.getSpectrumForAdduct(match.getLibraryMatch());

        return SpectrumSimilarity.entropySimilarity(unknownPoints, standardPoints, massError, errorType, SpectrumSimilarity.noiseCutoff);
    }

    /**
     * using three top peaks to calculate the similarity by cosine method
     *
     * @param debug doubles the mass error for the peaks after the first one
     */
    public static double topPeakSimilarity(MsPoint[] pointsA, MsPoint[] pointsB, double massError, MassErrorType errorType, boolean debug) {

        double score = 0d;

        // Both sides keep the larger array length, capped at 3. topNPeaks returns all points when
        // there are fewer, so 5 unknown peaks and 2 standard peaks give topA 3 entries and topB 2.
        int peakSize = Math.max(pointsA.length, pointsB.length);

        if (peakSize > 3) {
            peakSize = 3;
        }
        // get top N points
        MsPoint[] topA = topNPeaks(pointsA, peakSize);
        MsPoint[] topB = topNPeaks(pointsB, peakSize);

        // topNPeaks re-sorts by m/z, so index 0 is the lowest-m/z kept peak, not the most intense
        // one.
        Range massRange = SpectrumUtils.toleranceRange(topB[0].getMz(), massError, errorType);

        // the first top peaks must match in m/z
        if (!massRange.contains(topA[0].getMz())) {
            return score;
        }

        // a single unknown peak against several standard peaks gets a fixed score
        if (topA.length == 1 && topB.length > 1) {
            return 50d;
        }

        // Length 3 is required because cosineSimilarity builds Vector3D objects; slots for
        // unmatched or absent peaks stay 0.
        double[] a = new double[3];
        double[] b = new double[3];

        a[0] = topA[0].getIntensity();
        b[0] = topB[0].getIntensity();

        int matchCounts = 1;
        List<Double> errors = new ArrayList<>();

        errors.add(Math.abs(topA[0].getIntensity() - topB[0].getIntensity()) / topB[0].getIntensity());

        int matchPeakSize = Math.min(topB.length, topA.length);

        // With one peak on each side this loop is skipped and the score stays 0, so matchAdducts
        // does not record that pair.
        if (matchPeakSize > 1) {
            for (int i = 1; i < matchPeakSize; i++) {
                double relaxMassError = massError;
                if (debug) {
                    relaxMassError = massError * 2;
                }
                Range range = SpectrumUtils.toleranceRange(topB[i].getMz(), relaxMassError, errorType);

                // The standard intensity is always stored but the unknown one only on an m/z
                // match, so a missed peak enlarges one vector alone and lowers the cosine.
                b[i] = topB[i].getIntensity();

                if (range.contains(topA[i].getMz())) {
                    a[i] = topA[i].getIntensity();
                    errors.add(Math.abs(topA[i].getIntensity() - topB[i].getIntensity()) / topB[i].getIntensity());

                    matchCounts += 1;
                }
            }

            score = AdductMatcher.cosineSimilarity(b, a);
        }

        return score;
    }


    /**
     * calculate two spectra similarity based on cosine method
     */
    public static double cosineSimilarity(double[] a, double[] b) {
        if (a.length != b.length) {
            return 0d;
        }

        // The Vector3D constructor throws unless each array has exactly three values.
        Vector3D avec = new Vector3D(a);
        Vector3D bvec = new Vector3D(b);
        double prod = Vector3D.dotProduct(avec, bvec);
        // Squared cosine: a = {3, 4, 0} and b = {3, 0, 0} give 9 * 9 / 25 / 9 = 0.36, where the
        // plain cosine is 0.6; a zero vector gives 0 / 0, which is NaN.
        return prod * prod / avec.getNormSq() / bvec.getNormSq();
    }

    /**
     * Pairwise scan by equals; the stored object is the one from the second spectrum.
     */
    public static HashSet<ChemicalModification> commonAdducts(MassSpectrum ka, MassSpectrum ks) {

        HashSet<ChemicalModification> intersection = new HashSet<>();

        // intersection
        for (final ChemicalModification cs : ka.getAdducts()) {
            for (final ChemicalModification cd : ks.getAdducts()) {

                if (cs.equals(cd)) {
                    intersection.add(cd);
                }
            }
        }

        return intersection;
    }


    /**
     * get top n peaks, rescale to 999
     */
    public static MsPoint[] topNPeaks(MsPoint[] points, int peaks) {

        // An empty array makes Collections.max throw NoSuchElementException.
        Collection<MsPoint> msPoints = Arrays.asList(points);

        // rescale relative to the most intense peak
        double maxInt = Collections.max(msPoints, Comparator.comparing(MsPoint::getIntensity)).getIntensity();

        // Intensities 200, 100 and 50 with peaks = 2 become 999, 499.5 and 249.75; the two most
        // intense are kept and returned in ascending m/z.
        return Arrays.stream(points)
                .map(p -> new MsPoint(p.getMz(), p.getIntensity() / maxInt * 999.0d))
                .sorted(SpectrumUtils.BY_INTENSITY_DESC)
                .limit(peaks)
                .sorted(SpectrumUtils.BY_MZ)
                .toArray(MsPoint[]::new);
    }
}
