package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the observed peaks of C12/C13 target pairs (for example MS/MS fragment clusters) within a
 * ppm tolerance.
 */
public final class PeakMatcher {

	private PeakMatcher() {
	}

	/**
	 * A C12 m/z and the C13 m/z of the same fragment.
	 */
	public static class Pair {

		private final double c12Mz;
		private final double c13Mz;

		public Pair(double c12Mz, double c13Mz) {
			this.c12Mz = c12Mz;
			this.c13Mz = c13Mz;
		}

		public double getC12Mz() {
			return c12Mz;
		}

		public double getC13Mz() {
			return c13Mz;
		}
	}

	/**
	 * The peaks matched to the C12 and to the C13 targets.
	 */
	public static class MatchResult {

		private final List<MsPoint> c12Matches = new ArrayList<>();
		private final List<MsPoint> c13Matches = new ArrayList<>();

		public List<MsPoint> getC12Matches() {
			return c12Matches;
		}

		public List<MsPoint> getC13Matches() {
			return c13Matches;
		}
	}

	/**
	 * Each target m/z takes the closest peak within ppmTolerance; a peak is matched at most once.
	 * When candidates is not empty only its peaks (for example the peaks a clustering step took)
	 * can be matched.
	 */
	public static MatchResult match(Collection<MsPoint> points, List<Pair> targets, double ppmTolerance,
			Set<MsPoint> candidates) {
		MatchResult result = new MatchResult();
		Set<MsPoint> used = new HashSet<>();
		for (Pair pair : targets) {
			// Targets are matched greedily in list order. An earlier pair can take a peak that is
			// closer to a later target, and within a pair C12 picks before C13.
			MsPoint c12 = closest(points, pair.getC12Mz(), ppmTolerance, candidates, used);
			// Unmatched targets add nothing, so the two lists can differ in length, and an index
			// does not identify its pair.
			if (c12 != null) {
				used.add(c12);
				result.getC12Matches().add(c12);
			}
			MsPoint c13 = closest(points, pair.getC13Mz(), ppmTolerance, candidates, used);
			if (c13 != null) {
				used.add(c13);
				result.getC13Matches().add(c13);
			}
		}
		return result;
	}

	private static MsPoint closest(Collection<MsPoint> points, double mz, double ppmTolerance,
			Set<MsPoint> candidates, Set<MsPoint> used) {
		MsPoint best = null;
		double bestError = Double.MAX_VALUE;
		for (MsPoint point : points) {
			// A null or empty candidates set leaves every unused peak eligible.
			if (used.contains(point) || (candidates != null && !candidates.isEmpty() && !candidates.contains(point))) {
				continue;
			}
			double error = SpectrumUtils.ppmError(mz, point.getMz());
			// Strict < keeps the first of equally close peaks in the collection's iteration order.
			if (error <= ppmTolerance && error < bestError) {
				best = point;
				bestError = error;
			}
		}
		return best;
	}
}
