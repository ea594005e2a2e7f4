package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects bins whose chromatographic peak is really two overlapping peaks: the composite XIC of
 * the bin is smoothed and its two most intense apexes that reach the minimum base peak intensity
 * are compared with the lowest point between them. A valley below the relative cutoff of the
 * smaller apex marks the bin as a split peak, and the valley RT is where it may be split.
 */
public final class PeakSplitter {

	private static final Logger LOG = LoggerFactory.getLogger(PeakSplitter.class);

	/** Fewest composite XIC points on which a split can be detected. */
	public static final int MIN_POINTS = 5;

	private PeakSplitter() {
	}

	/**
	 * A bin's composite XIC: the summed area of all its features per scan, with the scan RT.
	 */
	public static class XicSplit {

		private final double[] times;
		private final double[] intensities;

		public XicSplit(double[] times, double[] intensities) {
			this.times = times;
			this.intensities = intensities;
		}

		public double[] getTimes() {
			return times;
		}

		public double[] getIntensities() {
			return intensities;
		}

		public boolean hasEnoughPoints() {
			return intensities.length >= MIN_POINTS;
		}
	}

	/**
	 * Result of a split test; the valley RT is 0 when no split was found.
	 */
	public static class SplitOutcome {

		private final boolean splitPeak;
		private final double valleyRt;

		public SplitOutcome(boolean splitPeak, double valleyRt) {
			this.splitPeak = splitPeak;
			this.valleyRt = valleyRt;
		}

		public boolean isSplitPeak() {
			return splitPeak;
		}

		public double getValleyRt() {
			return valleyRt;
		}
	}

	/**
	 * Scans whose RT no feature of the bin knows are left out.
	 */
	public static XicSplit buildCompositeXic(IROAFeatureBin bin) {
		List<Double> times = new ArrayList<>();
		List<Double> intensities = new ArrayList<>();
		// There is one point per scan, in the map's iteration order.
		for (Map.Entry<Integer, Double> entry : bin.getTotalAreaByScan().entrySet()) {
			Double rt = null;
			// The RT comes from the first feature that knows the scan.
			for (IROAFeature feature : bin.getFeatures()) {
				rt = feature.getScanRetentionMap().get(entry.getKey());
				if (rt != null) {
					break;
				}
			}
			if (rt != null) {
				times.add(rt);
				intensities.add(entry.getValue());
			}
		}
		return new XicSplit(times.stream().mapToDouble(Double::doubleValue).toArray(),
				intensities.stream().mapToDouble(Double::doubleValue).toArray());
	}

	public static String describe(IROAFeatureBin bin, XicSplit xic) {
		double[] times = xic.getTimes();
		double[] intensities = xic.getIntensities();
		int apex = 0;
		for (int i = 1; i < intensities.length; i++) {
			if (intensities[i] > intensities[apex]) {
				apex = i;
			}
		}
		// The empty case must return before times[0] is read. The apex loop above simply does
		// nothing on an empty array.
		if (intensities.length == 0) {
			return bin.getFeatures().size() + " features, empty composite XIC";
		}
		return bin.getFeatures().size() + " features, " + intensities.length + " composite XIC points, RT "
				+ ClusterFinderConfiguration.getRtFormat().format(times[0]) + " - "
				+ ClusterFinderConfiguration.getRtFormat().format(times[times.length - 1]) + ", apex "
				+ ClusterFinderConfiguration.getIntensityFormat().format(intensities[apex]) + " @ "
				+ ClusterFinderConfiguration.getRtFormat().format(times[apex]);
	}

	/**
	 * Tests a smoothed XIC for two overlapping peaks. Apexes are found on the smoothed curve and
	 * count only when the raw intensity there reaches minBaseIntensity; the two most intense of
	 * them split when the smoothed valley between them is below valleyCutoff times the smaller
	 * apex.
	 */
	public static SplitOutcome detectSplit(double[] smoothed, double[] intensities, double[] times,
			double valleyCutoff, double minBaseIntensity, String binIdentifier, boolean log) {
		int first = -1;
		int second = -1;
		// A curve shorter than MIN_POINTS finds no apexes and so never splits.
		if (smoothed.length >= MIN_POINTS) {
			// findPeaks orders the apexes by intensity, highest first
			for (Integer apex : PeakDetector.findPeaks(smoothed, 0.0d).keySet()) {
				// The raw intensity is read at the smoothed apex index, so smoothed and
				// intensities must have the same length and be aligned index by index.
				if (intensities[apex] < minBaseIntensity) {
					continue;
				}
				if (first < 0) {
					first = apex;
				} else {
					second = apex;
					// Only the two most intense qualifying apexes are compared.
					break;
				}
			}
		}
		if (second < 0) {
			if (log) {
				LOG.info("Split test [{}]: fewer than two apexes above {}", binIdentifier, minBaseIntensity);
			}
			return new SplitOutcome(false, 0.0d);
		}
		// The apexes are put in RT order so the valley search runs from left to right.
		int left = Math.min(first, second);
		int right = Math.max(first, second);
		// For adjacent apexes the valley is the left apex itself. Its ratio is then at least 1 for
		// positive intensities, which means no split.
		int valley = findValleyIndex(smoothed, left, right);
		// For example, apexes 1000 and 400 with a valley of 100 give 100 / 400 = 0.25, a split at
		// cutoff 0.3.
		double ratio = valleyRatio(smoothed[valley], smoothed[left], smoothed[right]);
		boolean split = ratio < valleyCutoff;
		if (log) {
			LOG.info("Split test [{}]: apexes at RT {} and {}, valley at RT {}, valley ratio {} (cutoff {}) -> {}",
					binIdentifier, times[left], times[right], times[valley], ratio, valleyCutoff,
					split ? "split peak" : "single peak");
		}
		return new SplitOutcome(split, split ? times[valley] : 0.0d);
	}

	/**
	 * Tests the bin's composite XIC, smoothed over filterWidth scans, and stores the split flag and
	 * valley RT on the bin.
	 */
	public static void split(IROAFeatureBin bin, int filterWidth, double valleyCutoff, double minBaseIntensity) {
		XicSplit xic = buildCompositeXic(bin);
		// The flags are reset so that a result from an earlier run never stays on the bin.
		if (!xic.hasEnoughPoints()) {
			bin.setSplitPeak(false);
			bin.setSplitValleyRt(0.0d);
			return;
		}
		double[] smoothed = new CurveSmoother(filterWidth).smooth(xic.getTimes(), xic.getIntensities());
		SplitOutcome outcome = detectSplit(smoothed, xic.getIntensities(), xic.getTimes(), valleyCutoff,
				minBaseIntensity, bin.getBinIdentifier(), false);
		bin.setSplitPeak(outcome.isSplitPeak());
		bin.setSplitValleyRt(outcome.getValleyRt());
	}

	/**
	 * Index of the lowest value strictly between the indices from and to (from when they are
	 * adjacent).
	 */
	public static int findValleyIndex(double[] y, int from, int to) {
		int valley = from;
		double lowest = Double.MAX_VALUE;
		for (int i = from + 1; i < to; i++) {
			// Strict < keeps the leftmost of equal minima.
			if (y[i] < lowest) {
				lowest = y[i];
				valley = i;
			}
		}
		return valley;
	}

	/**
	 * Valley depth relative to the smaller of the two apexes: 0 is a valley down to the baseline,
	 * 1 no valley at all.
	 */
	public static double valleyRatio(double valley, double apex1, double apex2) {
		// A smaller apex of 0 gives Infinity or NaN. Neither is below a finite cutoff, so no split
		// results.
		return valley / Math.min(apex1, apex2);
	}
}
