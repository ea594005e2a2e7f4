/*
 * Builds synthetic IROA features and bins in memory and checks the bin utilities against
 * hand-worked numbers. A setup step runs once before any test: it initializes configuration, opens
 * an in-memory Derby database and fills the chemical modification cache, which supplies the loss
 * and adduct lists for the matching test. The feature helper gives every feature the same
 * five-scan shape, so only the chosen C12 and C13 scale factors differ between features. The
 * normalization, filter and loss tests group these features into bins and assert on the values the
 * utilities write back, while the split and peak-matching checks use plain arrays and points.
 */
package com.solleren.clusterfinder.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules applied to IROA bins: normalization and statistics, export filtering, splitting at a
 * valley, and matching losses, adducts and fragment peaks within a tolerance.
 */
class BinProcessingTest {

	private static final AssayMethod ASSAY = new AssayMethod("AM_1", "assay");
	private static final DataFile FILE_A = new DataFile("a.mzML", ASSAY);
	private static final DataFile FILE_B = new DataFile("b.mzML", ASSAY);
	/**
	 * Mass difference between a 13C and a 12C atom; isotope peaks are placed at whole multiples of
	 * it above the C12 monoisotope.
	 */
	private static final double C13 = 1.003354838;

	@BeforeAll
	static void loadModifications() throws Exception {
		// Configuration is initialized before the in-memory database is opened and the
		// modification cache is populated; the loss and adduct lists in the matching test come
		// from this cache.
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:binProcessingTest", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
	}

	/**
	 * A three-carbon feature over scans 10-14: C12 monoisotope at mz (scaled by c12), C13
	 * monoisotope three 13C steps higher (scaled by c13); a side with 0 is left out.
	 */
	private static IROAFeature feature(DataFile file, double mz, double c12, double c13) {
		IROAFeature feature = new IROAFeature(file, 1.2);
		feature.setCharge(1);
		// Relative intensity per scan, with its apex at scan 12 (rt 1.2); each side's points are
		// these values times its scale, so a scale of 1000 gives an apex of 1000.
		double[] shape = {0.2, 0.6, 1.0, 0.6, 0.2};
		for (int i = 0; i < shape.length; i++) {
			int scan = 10 + i;
			double rt = scan * 0.1;
			if (c12 > 0) {
				feature.addC12MsPoint(new MsPoint(mz, c12 * shape[i], scan), rt);
				// C12 M+1 isotope, one 13C step above the monoisotope, at 3% of its intensity.
				feature.addC12MsPoint(new MsPoint(mz + C13, c12 * shape[i] * 0.03, scan), rt);
			}
			if (c13 > 0) {
				feature.addC13MsPoint(new MsPoint(mz + 3 * C13, c13 * shape[i], scan), rt);
				// C13 M-1 isotope, one step below the C13 monoisotope, at 15% of its intensity.
				feature.addC13MsPoint(new MsPoint(mz + 2 * C13, c13 * shape[i] * 0.15, scan), rt);
			}
		}
		feature.finalizePeak();
		// Every feature scores 90, which is below the 95 cutoff used in the export filter test.
		feature.setQualityScore(90.0);
		return feature;
	}

	private static IROAFeatureBin bin(String id, IROAFeature... features) {
		// The first feature seeds the bin, so at least one feature must be passed; an empty call
		// fails on features[0].
		IROAFeatureBin bin = new IROAFeatureBin(features[0]);
		for (int i = 1; i < features.length; i++) {
			bin.addFeature(features[i]);
		}
		bin.setBinIdentifier(id);
		return bin;
	}

	/**
	 * Sums one file's sample-normalized C12 intensity over the bins and skips bins that have no
	 * feature from that file, such as BIN_3 for file B.
	 */
	private static double normalizedTotal(List<IROAFeatureBin> bins, DataFile file) {
		return bins.stream().map(b -> b.getFeatureForDataFile(file)).filter(f -> f != null)
				.mapToDouble(IROAFeature::getSampleNormalizedC12Intensity).sum();
	}

	@Test
	void sampleNormalizationEqualizesFileTotalsOverTheChosenBins() {
		// file B carries twice the C12 signal of file A in both bins; a third bin is only in A
		IROAFeatureBin first = bin("BIN_1", feature(FILE_A, 200.0, 1000, 1000), feature(FILE_B, 200.0, 2000, 1000));
		IROAFeatureBin second = bin("BIN_2", feature(FILE_A, 300.0, 500, 1000), feature(FILE_B, 300.0, 1000, 1000));
		IROAFeatureBin onlyA = bin("BIN_3", feature(FILE_A, 400.0, 9000, 1000));
		List<IROAFeatureBin> bins = List.of(first, second, onlyA);
		bins.forEach(b -> b.setMinimallySuppressedValue(1000.0, SuppressionCorrectionValueSource.CURRENT_EXPERIMENT_IS));

		BinNormalizer.normalize(bins, SuppressionCorrectionType.CURRENT_EXPERIMENT_IS_ONLY,
				SampleToSampleNormalizationType.CORE_BINS);
		// the IS-only value is kept, and only the bins present in both files set the coefficients
		assertEquals(1000.0, first.getMinimallySuppressedValue());
		List<IROAFeatureBin> core = List.of(first, second);
		// In apex units file A has 1000 + 500 = 1500 over the core bins and file B has 2000 + 1000
		// = 3000, so equal totals need A's coefficient to be twice B's, as the next assertion
		// checks.
		assertEquals(normalizedTotal(core, FILE_A), normalizedTotal(core, FILE_B), 1e-6);
		assertEquals(2.0, first.getFeatureForDataFile(FILE_A).getSampleCorrectionCoefficient()
				/ first.getFeatureForDataFile(FILE_B).getSampleCorrectionCoefficient(), 1e-6);

		// With ALL_BINS, BIN_3 counts too: A's raw total becomes 10500 against B's 3000, and the
		// normalized totals are still expected to match.
		BinNormalizer.normalizeSampleToSample(bins, SampleToSampleNormalizationType.ALL_BINS);
		assertEquals(normalizedTotal(bins, FILE_A), normalizedTotal(bins, FILE_B), 1e-6);

		// NONE is expected to set file B's coefficient back to 1.
		BinNormalizer.normalizeSampleToSample(bins, SampleToSampleNormalizationType.NONE);
		assertEquals(1.0, first.getFeatureForDataFile(FILE_B).getSampleCorrectionCoefficient());

		// z-scores within a bin: two features sit one spread apart, a lone feature has none
		BinNormalizer.calculateStatistics(bins);
		double zA = first.getFeatureForDataFile(FILE_A).getZscore();
		double zB = first.getFeatureForDataFile(FILE_B).getZscore();
		assertEquals(0.0, zA + zB, 1e-9);
		// Two values a distance d apart each sit d/2 from their mean, and a sample standard
		// deviation (n - 1 divisor) of d/√2 turns that into ±√0.5; file B, with the larger C12
		// signal, gets the plus sign.
		assertEquals(Math.sqrt(0.5), zB, 1e-9);
		assertNull(onlyA.getFeatureForDataFile(FILE_A).getZscore());
	}

	@Test
	void exportFilterSelectsTheCategory() {
		IROAFeatureBin identified = bin("BIN_1", feature(FILE_A, 200.0, 1000, 1000));
		MsFeatureIdentity glucose = new MsFeatureIdentity(new CompoundIdentity("Glucose", "C6H12O6"),
				CompoundIdentificationConfidence.ACCURATE_MASS);
		glucose.setIdSource(CompoundIdSource.DATABASE);
		identified.setPrimaryIdentity(glucose);
		IROAFeatureBin unknown = bin("BIN_2", feature(FILE_A, 300.0, 1000, 1000));
		// The unknown bin carries only a default identity, which IDENTIFIED_BINS rejects and
		// ALL_BINS accepts.
		unknown.addIdentity(FeatureBinFilter.createDefaultIdentity(unknown), true);
		// With c13 = 0 only the C12 side is built, which makes an orphan; this one is approved,
		// while the C13-only orphan below is not.
		IROAFeatureBin c12Orphan = bin("ORPH_1", feature(FILE_A, 400.0, 1000, 0));
		c12Orphan.setApproved(true);
		IROAFeatureBin c13Orphan = bin("ORPH_2", feature(FILE_A, 500.0, 0, 1000));
		List<IROAFeatureBin> bins = List.of(identified, unknown, c12Orphan, c13Orphan);

		assertEquals(List.of(identified),
				FeatureBinFilter.filterBins(bins, 0.0, false, IROABinExportCategory.IDENTIFIED_BINS));
		assertEquals(List.of(identified, unknown),
				FeatureBinFilter.filterBins(bins, 0.0, false, IROABinExportCategory.ALL_BINS));
		// With the boolean set to true, ALL_BINS also returns both orphans, whether approved or
		// not.
		assertEquals(bins, FeatureBinFilter.filterBins(bins, 0.0, true, IROABinExportCategory.ALL_BINS));
		// Since every feature scores 90, the 95 cutoff below drops both complete bins, while the
		// approved C12 orphan is still returned.
		assertEquals(List.of(c12Orphan),
				FeatureBinFilter.filterBins(bins, 0.0, true, IROABinExportCategory.C12_ORPHANS_APPROVED_ONLY));
		// the QC score cutoff removes complete patterns scoring below it
		assertEquals(List.of(c12Orphan),
				FeatureBinFilter.filterBins(bins, 95.0, false, IROABinExportCategory.ALL_BINS_AND_C12_ORPHANS));
	}

	@Test
	void peakSplitsAtADeepValleyOnly() {
		double[] times = {1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2.0, 2.1, 2.2};
		// Raw trace with an apex of 100 at rt 1.3, a valley of 10 at 1.6 and a second apex of 90
		// at 1.9; both the raw and smoothed copies are passed to the split check.
		double[] raw = {0, 10, 50, 100, 50, 20, 10, 20, 60, 90, 40, 10, 0};
		double[] smoothed = new CurveSmoother(3).smooth(times, raw);

		// A valley cutoff of 0.5 with no minimum base intensity accepts the dip, and the split is
		// reported at the raw minimum's time, 1.6.
		PeakSplitter.SplitOutcome split = PeakSplitter.detectSplit(smoothed, raw, times, 0.5, 0.0, "BIN_1", false);
		assertTrue(split.isSplitPeak());
		assertEquals(1.6, split.getValleyRt(), 1e-9);

		// a shallow-valley cutoff, or a second apex below the minimum base intensity, keeps one peak
		assertFalse(PeakSplitter.detectSplit(smoothed, raw, times, 0.1, 0.0, "BIN_1", false).isSplitPeak());
		// The second apex is 90 in the raw trace, under the 95 minimum, so no split is made and
		// the valley time stays 0.
		PeakSplitter.SplitOutcome lowApex = PeakSplitter.detectSplit(smoothed, raw, times, 0.5, 95.0, "BIN_1", false);
		assertFalse(lowApex.isSplitPeak());
		assertEquals(0.0, lowApex.getValleyRt());
	}

	@Test
	void lossesAdductsAndPeaksMatchWithinTolerance() {
		// glucose [M+H]+ 181.0707, its water loss 163.0601 and its [M+Na]+ 203.0526
		IROAFeatureBin parent = bin("BIN_P", feature(FILE_A, 181.0707, 1000, 1000));
		// Parent minus fragment is 181.0707 - 163.0601 = 18.0106, the mass of water.
		IROAFeatureBin fragment = bin("BIN_F", feature(FILE_A, 163.0601, 1000, 1000));
		// 203.0526 - 181.0707 = 21.9819, the shift between [M+Na]+ and [M+H]+.
		IROAFeatureBin sodium = bin("BIN_N", feature(FILE_A, 203.0526, 1000, 1000));
		List<ChemicalModification> losses = ChemicalModificationCache.getLosses();
		List<ChemicalModification> adducts = ChemicalModificationCache.getAdductsByPolarity(Polarity.Positive);

		// Observed m/z for each bin; the later check changes only the fragment's entry here and
		// the match disappears, so this map drives the comparison.
		Map<IROAFeatureBin, MsPoint> observed = new HashMap<>();
		observed.put(parent, new MsPoint(181.07066, 1000));
		observed.put(fragment, new MsPoint(163.06010, 500));
		observed.put(sodium, new MsPoint(203.05261, 300));

		List<LossMatcher.LossMatch> fragmentMatches = LossMatcher.matchLosses(fragment, observed, Polarity.Positive,
				losses, adducts, 5.0);
		// Only the parent is expected as a partner, and it matches as a neutral loss rather than
		// an adduct.
		assertEquals(1, fragmentMatches.size());
		assertEquals(parent, fragmentMatches.get(0).getParentBin());
		assertEquals("H2O", fragmentMatches.get(0).getLostFormula());
		assertFalse(fragmentMatches.get(0).isAdduct());

		List<LossMatcher.LossMatch> sodiumMatches = LossMatcher.matchLosses(sodium, observed, Polarity.Positive,
				losses, adducts, 5.0);
		assertTrue(sodiumMatches.stream().anyMatch(m -> m.isAdduct() && m.getParentBin().equals(parent)
				&& m.getAdduct().getName().equals("M+Na")));

		// 0.005 off the water loss is 30 ppm: outside 5 ppm
		observed.put(fragment, new MsPoint(163.06510, 500));
		assertTrue(LossMatcher.matchLosses(fragment, observed, Polarity.Positive, losses, adducts, 5.0).isEmpty());

		MsPoint c12 = new MsPoint(200.001, 10);
		MsPoint farC12 = new MsPoint(200.02, 50);
		MsPoint c13 = new MsPoint(203.0106, 10);
		// c12 is 0.001 / 200 = 5 ppm from the expected 200.0 and c13 about 2.5 ppm from 203.0101,
		// both inside 10 ppm; farC12 is 100 ppm off, so its larger intensity does not make it a
		// match.
		PeakMatcher.MatchResult peaks = PeakMatcher.match(List.of(c12, farC12, c13),
				List.of(new PeakMatcher.Pair(200.0, 203.0101)), 10.0, Set.of(c12, c13));
		assertEquals(List.of(c12), peaks.getC12Matches());
		assertEquals(List.of(c13), peaks.getC13Matches());
	}
}
