package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * IROA bin normalization. Suppression correction gives each bin its minimally suppressed C13
 * value (from IS-only data or, for least-suppressed correction, from the bin itself), against
 * which every feature's C12 value is corrected through its C12/C13 ratio. Sample-to-sample
 * normalization then gives every data file one coefficient that brings its total corrected C12
 * signal to the median total of all files.
 */
public final class BinNormalizer {

	private BinNormalizer() {
	}

	/**
	 * Suppression correction followed by sample-to-sample normalization.
	 */
	public static void normalize(Collection<IROAFeatureBin> bins, SuppressionCorrectionType suppressionCorrectionType,
			SampleToSampleNormalizationType normalizationType) {
		for (IROAFeatureBin bin : bins) {
			// IS-only corrections keep the value the bin took from IS-only data; bins without one
			// fall back to the least-suppressed value of their own features.
			SuppressionCorrectionValueSource source = bin.getSuppressionCorrectionValueSource();
			// Least-suppressed correction always recomputes; otherwise an IS value is kept only
			// when it is positive.
			boolean keepIsValue = !SuppressionCorrectionType.LEAST_SUPPRESSED.equals(suppressionCorrectionType)
					&& (SuppressionCorrectionValueSource.CURRENT_EXPERIMENT_IS.equals(source)
							|| SuppressionCorrectionValueSource.EXTERNAL_IS.equals(source))
					&& bin.getMinimallySuppressedValue() > 0.0d;
			if (!keepIsValue) {
				// The value is zeroed with the least-suppressed source before the coefficients are
				// recalculated, so the bin's former value and source are not carried into them.
				bin.setMinimallySuppressedValue(0.0d, SuppressionCorrectionValueSource.LEAST_SUPPRESSED);
				bin.calculateSupressionCorrectionCoefficients(ClusterFinderCore.getCurrentProject());
			}
		}
		// Sample normalization comes second because its totals sum the suppression-corrected C12
		// values set above.
		normalizeSampleToSample(bins, normalizationType);
	}

	/**
	 * Sets one sample correction coefficient per data file: the median over files of the total
	 * suppression-corrected C12 signal divided by the file's own total. ALL_BINS sums over every
	 * bin, CORE_BINS only over bins present in every file, NONE sets 1 for every file.
	 */
	public static void normalizeSampleToSample(Collection<IROAFeatureBin> bins,
			SampleToSampleNormalizationType normalizationType) {
		Set<DataFile> files = new HashSet<>();
		bins.forEach(bin -> files.addAll(bin.getDistinctDataFiles()));

		Map<DataFile, Double> totals = new HashMap<>();
		// Every file starts at 0, so with NONE, or when no counted bin reaches a file, its
		// coefficient stays 1.
		files.forEach(file -> totals.put(file, 0.0d));
		if (!SampleToSampleNormalizationType.NONE.equals(normalizationType)) {
			for (IROAFeatureBin bin : bins) {
				if (SampleToSampleNormalizationType.CORE_BINS.equals(normalizationType)
						&& !bin.getDistinctDataFiles().containsAll(files)) {
					continue;
				}
				for (IROAFeature feature : bin.getFeatures()) {
					totals.merge(feature.getDataFile(), feature.getSupressionCorrectedC12IntensityFromThreeApexScans(),
							Double::sum);
				}
			}
		}

		DescriptiveStatistics positiveTotals = new DescriptiveStatistics();
		// Zero totals are kept out of the median; totals 100, 200 and 400 give a reference of 200
		// and coefficients 2, 1 and 0.5.
		totals.values().stream().filter(total -> total > 0.0d).forEach(positiveTotals::addValue);
		double reference = positiveTotals.getN() > 0 ? positiveTotals.getPercentile(50) : 0.0d;

		Map<DataFile, Double> coefficients = new HashMap<>();
		totals.forEach((file, total) -> coefficients.put(file, total > 0.0d ? reference / total : 1.0d));
		for (IROAFeatureBin bin : bins) {
			for (IROAFeature feature : bin.getFeatures()) {
				feature.setSampleCorrectionCoefficient(coefficients.get(feature.getDataFile()));
			}
		}
	}

	/**
	 * Sets each feature's z-score: its sample-normalized C12 value against the mean and standard
	 * deviation of all features of its bin. Bins with fewer than two features, or with no spread,
	 * leave the z-score unset (null).
	 */
	public static void calculateStatistics(Collection<IROAFeatureBin> bins) {
		for (IROAFeatureBin bin : bins) {
			DescriptiveStatistics stats = new DescriptiveStatistics();
			bin.getFeatures().forEach(feature -> stats.addValue(feature.getSampleNormalizedC12Intensity()));
			double sd = stats.getStandardDeviation();
			for (IROAFeature feature : bin.getFeatures()) {
				// One feature yields a standard deviation of 0, and the negated test also catches
				// NaN, so neither can divide.
				if (stats.getN() < 2 || !(sd > 0.0d)) {
					feature.setZscore(null);
				} else {
					feature.setZscore((feature.getSampleNormalizedC12Intensity() - stats.getMean()) / sd);
				}
			}
		}
	}

	/**
	 * Finalizes every bin after its features changed, then recomputes the statistics.
	 */
	public static void finalizeBins(Collection<IROAFeatureBin> bins) {
		// Bins are finalized first so the statistics read the values of the finalized features.
		bins.forEach(IROAFeatureBin::finalizeBin);
		calculateStatistics(bins);
	}
}
