package com.solleren.clusterfinder.data.enums;

/**
 * Origin of a spectrum; the name is the value kept in MS_LIBRARY_PEAK.SPECTRUM_SOURCE_TYPE.
 */
public enum SpectrumSource {

	INSTRUMENT("Instrument"),
	/**
	 * "Library" and "Database" are also CompoundIdSource labels, so the text alone does not tell
	 * the two enums apart.
	 */
	LIBRARY("Library"),
	DATABASE("Database");

	private final String name;

	private SpectrumSource(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
