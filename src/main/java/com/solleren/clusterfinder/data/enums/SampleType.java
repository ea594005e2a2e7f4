package com.solleren.clusterfinder.data.enums;

/**
 * Sample types of design files; toString gives the level name, "Sample" being the level name the
 * TruQuant code tests for.
 */
public enum SampleType {

	/**
	 * Renaming this label breaks the TruQuant test for "Sample".
	 */
	SAMPLE("Sample"),
	TRU_QUANT_REFERENCE("TruQuant reference");

	private final String name;

	private SampleType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
