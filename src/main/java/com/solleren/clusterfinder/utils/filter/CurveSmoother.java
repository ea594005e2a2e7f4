package com.solleren.clusterfinder.utils.filter;

/**
 * Weighted moving average over a window of a given number of points (scans). Each point is
 * replaced by the average of the points within half the window on either side, weighted by a
 * triangle that peaks at the point itself; the window is cut at the curve ends.
 */
public class CurveSmoother {

	private final int width;

	public CurveSmoother(int width) {
		this.width = width;
	}

	/**
	 * Smooths y along x (for example intensities along retention times) and returns a new array;
	 * both arrays must have the same length and x is expected in ascending order.
	 */
	public double[] smooth(double[] x, double[] y) {
		if (x.length != y.length) {
			throw new IllegalArgumentException("x and y must have the same length");
		}
		// An even width rounds down; for example, width 5 gives half 2 and weights 1, 2, 3, 2, 1
		// over five points.
		int half = width / 2;
		double[] smoothed = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			double sum = 0.0d;
			double weightSum = 0.0d;
			// Near either end the window is cut off, and dividing by weightSum rescales the
			// remaining weights.
			int from = Math.max(0, i - half);
			int to = Math.min(y.length - 1, i + half);
			for (int j = from; j <= to; j++) {
				// The weights go by index distance, not by distance in x.
				double weight = half + 1 - Math.abs(j - i);
				sum += weight * y[j];
				weightSum += weight;
			}
			// weightSum is at least half + 1, the weight of the point itself.
			smoothed[i] = sum / weightSum;
		}
		return smoothed;
	}
}
