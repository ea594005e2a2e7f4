package com.solleren.clusterfinder.similarity;

/**
 * Peak weighting for spectrum similarity: each peak becomes m/z^mzExponent *
 * intensity^intensityExponent. MassBank weights m/z squared and the square root of intensity.
 */
public enum WeightingScheme {

	/**
	 * Example: a peak at m/z 100 with intensity 400 weighs 100^2 * 400^0.5 = 200000.
	 */
	MASS_BANK(2.0, 0.5);

	private final double mzExponent;
	private final double intensityExponent;

	private WeightingScheme(double mzExponent, double intensityExponent) {
		this.mzExponent = mzExponent;
		this.intensityExponent = intensityExponent;
	}

	public double getMzExponent() {
		return mzExponent;
	}

	public double getIntensityExponent() {
		return intensityExponent;
	}
}
