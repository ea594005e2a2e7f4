package com.solleren.clusterfinder.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.utils.FeatureUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The spectrum operations the searches rest on: averaging scans into one spectrum (average MS1
 * spectra, composite MS2 spectra), the base peak and monoisotopic peak of a feature spectrum, and
 * picking the nearest point or spectrum inside an m/z window.
 */
class SpectrumOperationsTest {

    private static final double EPS = 1e-6;

    /**
     * The correction is 0, so only the adduct's identity matters here.
     */
    private static ChemicalModification adduct(String name) {
        return new ChemicalModification(name, name, 1, 1, 0.0, ModificationType.ADDUCT);
    }

    private static TandemMassSpectrum ms2(double parentMz, MsPoint... fragments) {
        return new TandemMassSpectrum(2, new MsPoint(parentMz, 1000), Arrays.asList(fragments));
    }

    /**
     * Only the m/z and retention time the matching reads are supplied.
     */
    private static IROAFeatureBin bin(double mz, double rt) {
        return new IROAFeatureBin() {
            @Override
            public double getMonoisotopicMz() {
                return mz;
            }

            @Override
            public double getRetentionTime() {
                return rt;
            }
        };
    }

    @Test
    void averagingMergesScansWithinToleranceAndKeepsOnlyThePrecursorWindow() {
        // MS1 average over scans (SpectrumExtractor, LTRS verification): points of one m/z in
        // several scans become one intensity-weighted point, separate m/z stay apart, m/z order
        List<MsPoint> scans = List.of(new MsPoint(150.5, 10, 2), new MsPoint(100.0005, 300, 2),
                new MsPoint(150.0, 50, 1), new MsPoint(100.0, 100, 1), new MsPoint(150.0006, 150, 3));
        // At 10 ppm the points 100.0 and 100.0005 (5 ppm apart) merge: (100 × 100 + 100.0005 ×
        // 300) / 400 = 100.000375, intensity (100 + 300) / 2 = 200. 150.0 and 150.0006 (4 ppm)
        // give (150 × 50 + 150.0006 × 150) / 200 = 150.00045. The output is in m/z order, even
        // though the input is shuffled.
        List<MsPoint> avg = new ArrayList<>(SpectrumUtils.bucketAveragePoints(scans, 10d, MassErrorType.ppm));
        assertEquals(3, avg.size());
        assertEquals(100.000375, avg.get(0).getMz(), EPS);
        assertEquals(200, avg.get(0).getIntensity(), EPS);
        assertEquals(150.00045, avg.get(1).getMz(), EPS);
        assertEquals(150.5, avg.get(2).getMz(), EPS);

        // MS2 average for a precursor (fragment analysis, IROA library save): only spectra whose
        // parent lies within 0.1 of the precursor count, scaled so the top point is 999
        CompositeTandemMs composite = new CompositeTandemMs(List.of(
                ms2(300.05, new MsPoint(100.000, 200), new MsPoint(150.0, 1000)),
                ms2(299.95, new MsPoint(100.002, 600), new MsPoint(120.0, 100)),
                ms2(300.2, new MsPoint(200.0, 5000))));
        // 300.2 is more than 0.1 from 300 and is dropped. 100.000 and 100.002 are 20 ppm apart and
        // merge, with intensity (200 + 600) / 2 = 400. The top point, 150 at 1000, is scaled to
        // 999, so 400 becomes 399.6.
        MsPoint[] averaged = composite.getAverageNormalizedSpectrumForPrecursor(50, 300.0);
        assertEquals(3, averaged.length);
        assertEquals(100.0015, averaged[0].getMz(), EPS);
        assertEquals(399.6, averaged[0].getIntensity(), EPS);
        assertEquals(120.0, averaged[1].getMz(), EPS);
        assertEquals(150.0, averaged[2].getMz(), EPS);
        assertEquals(999, averaged[2].getIntensity(), EPS);
        // With no parent within 0.1 of 400, the result is an empty array, not null.
        assertEquals(0, composite.getAverageNormalizedSpectrumForPrecursor(50, 400.0).length);
    }

    @Test
    void basePeakSpansAllPatternsWhileMonoisotopicPeakComesFromThePrimaryAdduct() {
        ChemicalModification mh = adduct("M+H");
        ChemicalModification mna = adduct("M+Na");
        MassSpectrum spectrum = new MassSpectrum();
        spectrum.addSpectrumForAdduct(mh, List.of(new MsPoint(301.0, 50), new MsPoint(300.0, 40)));
        spectrum.addSpectrumForAdduct(mna, List.of(new MsPoint(320.0, 500), new MsPoint(250.0, 10)));
        spectrum.addDataPoints(List.of(new MsPoint(100.0, 5)));

        // The base peak is searched across all adduct patterns and the loose points: 320 at 500
        // wins.
        assertEquals(320.0, spectrum.getBasePeak().getMz());
        assertEquals(320.0, spectrum.getBasePeakMz());
        // searches take [0] of the primary adduct's pattern as its monoisotopic m/z
        assertSame(mh, spectrum.getPrimaryAdduct());
        // The pattern is kept in m/z order: 300 is [0] although it was added second.
        assertEquals(300.0, spectrum.getMsForAdduct(mh)[0].getMz());
        assertEquals(300.0, spectrum.getMonoisotopicMz());
        MsPoint[] relative = spectrum.getMsForAdduct(mh, true);
        // Intensities are relative to the strongest point of the pattern: 40 / 50 × 100 = 80.
        assertEquals(80.0, relative[0].getIntensity(), EPS);
        assertEquals(100.0, relative[1].getIntensity(), EPS);
        // a targeted search replaces the pattern of an adduct: it stays the primary adduct
        spectrum.replaceSpectrumForAdduct(mh, new MsPoint[] {new MsPoint(299.0, 1)});
        assertSame(mh, spectrum.getPrimaryAdduct());
        // The monoisotopic m/z follows the replaced pattern.
        assertEquals(299.0, spectrum.getMonoisotopicMz());

        MassSpectrum empty = new MassSpectrum();
        assertNull(empty.getBasePeak());
        // An empty spectrum gives a null base peak and an m/z of 0.0 rather than throwing.
        assertEquals(0.0, empty.getBasePeakMz());
    }

    @Test
    void nearestPointAndParentAreTakenInsideTheWindowOnly() {
        // library MS2 by parent m/z: within 0.1 of the unlabeled and of the fully labeled parent
        MassSpectrum library = new MassSpectrum();
        TandemMassSpectrum unlabeled = ms2(300.08);
        // The labeled parent lies 0.02 above the six-carbon-13 shift, inside the 0.1 window.
        TandemMassSpectrum labeled = ms2(300.0 + 6 * SpectrumUtils.C13_MASS_DIFFERENCE + 0.02);
        library.addTandemMs(unlabeled);
        library.addTandemMs(labeled);
        // 300.15 is 0.15 away, outside both windows, so it never matches.
        library.addTandemMs(ms2(300.15));
        assertEquals(List.of(unlabeled), new ArrayList<>(library.getTandemMassSpectraByParentMZ(300.0)));
        assertEquals(List.of(labeled),
                new ArrayList<>(library.getTandemMassSpectraByParentMZ(300.0 + 6 * SpectrumUtils.C13_MASS_DIFFERENCE)));

        // LTRS verification: each bin takes the closest raw point within the ppm window; a point
        // wanted by two bins goes to the one with the lower error
        MsPoint near = new MsPoint(500.001, 100);
        // far is 8 ppm off and more intense, yet near at 2 ppm wins: the closest point is taken,
        // not the strongest.
        MsPoint far = new MsPoint(500.004, 900);
        IROAFeatureBin first = bin(500.0, 5.0);
        IROAFeatureBin closer = bin(500.0008, 5.2);
        // 600.01 is about 16.7 ppm from 600, outside 10 ppm, so this bin gets nothing.
        IROAFeatureBin outsideMz = bin(600.0, 5.0);
        // This bin's m/z matches far, but its retention time of 9.0 lies outside the 5.0 to 5.5
        // range.
        IROAFeatureBin outsideRt = bin(500.004, 9.0);
        Collection<MsPoint> points = List.of(far, near, new MsPoint(600.01, 50));
        Map<IROAFeatureBin, MsPoint> alone = FeatureUtils.matchBinsToPoints(points,
                List.of(first, outsideMz, outsideRt), 10, new Range(5.0, 5.5), 0.5);
        assertEquals(Map.of(first, near), alone);
        Map<IROAFeatureBin, MsPoint> competing = FeatureUtils.matchBinsToPoints(points,
                List.of(first, closer), 10, new Range(5.0, 5.5), 0.5);
        // closer is 0.4 ppm from near against first's 2 ppm. first is not given far instead, even
        // though far is within its 10 ppm.
        assertEquals(Map.of(closer, near), competing);
        assertFalse(competing.containsKey(first));
    }
}
