package com.solleren.clusterfinder.data.enums;

/**
 * Unit of retention times; the name is the value kept in the preferences.
 */
public enum RetentionUnits {

	/**
	 * "min" is the text the preferences hold, so editing it changes that stored text.
	 */
	MINUTES("min");

	private final String name;

	private RetentionUnits(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
