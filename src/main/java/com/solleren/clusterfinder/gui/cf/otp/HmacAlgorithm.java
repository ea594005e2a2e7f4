package com.solleren.clusterfinder.gui.cf.otp;

/**
 * HMAC algorithms for one-time codes, each with its JCA name for Mac.getInstance.
 */
public enum HmacAlgorithm {

	/**
	 * The name must be one Mac.getInstance recognises, otherwise it throws
	 * NoSuchAlgorithmException.
	 */
	HMAC_SHA_1("HmacSHA1");

	private final String algorithmName;

	private HmacAlgorithm(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	public String getAlgorithmName() {
		return algorithmName;
	}
}
