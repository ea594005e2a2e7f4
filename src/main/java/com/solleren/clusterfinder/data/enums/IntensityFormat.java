package com.solleren.clusterfinder.data.enums;

/**
 * Notation for intensity values; the name is the value kept in the preferences.
 */
public enum IntensityFormat {

	/**
	 * The label is the text the preferences hold, so editing it changes that stored text.
	 */
	DECIMAL("Decimal");

	private final String name;

	private IntensityFormat(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
