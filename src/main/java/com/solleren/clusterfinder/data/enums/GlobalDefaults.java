package com.solleren.clusterfinder.data.enums;

/**
 * Names of objects the program creates by default.
 */
public enum GlobalDefaults {

	/**
	 * getName() gives the label; name() stays SAMPLES_ONLY.
	 */
	SAMPLES_ONLY("Samples only");

	private final String name;

	private GlobalDefaults(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
