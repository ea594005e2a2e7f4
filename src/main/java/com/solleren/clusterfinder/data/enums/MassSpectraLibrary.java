package com.solleren.clusterfinder.data.enums;

/**
 * External mass spectral libraries a stored spectrum can come from; the name is the value kept in
 * MS_LIBRARY_PEAK.SPECTRUM_SOURCE_NAME.
 */
public enum MassSpectraLibrary {

	NIST("NIST"),
	/**
	 * The stored label differs in case from name(): MassBank, not MASSBANK.
	 */
	MASSBANK("MassBank"),
	METLIN("METLIN"),
	MONA("MoNA");

	private final String name;

	private MassSpectraLibrary(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
