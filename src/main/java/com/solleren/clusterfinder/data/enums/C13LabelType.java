/*
 * Carbon-13 labeling types, each carrying a display label that getName and toString both return.
 */
package com.solleren.clusterfinder.data.enums;

public enum C13LabelType {

	IROA("IROA (95% / 5%)"), 
	PHENOTYPIC("Phenotypic (95% / 1.07%)"), 
	NATURAL("Natural (1.07%)");

	private final String name;

	private C13LabelType(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Matches the constant identifier such as "IROA", not the label; anything else, null included,
	 * gives null.
	 */
	public static C13LabelType getC13LabelTypeByName(final String name) {
		for (C13LabelType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}

		return null;
	}

}
