package com.solleren.clusterfinder.data.enums;

/**
 * Keys of an MSP (NIST text) library record, written as "key: value" lines.
 */
public enum MSPField {

	NAME("Name"),
	BIN_ID("BinId"),
	/**
	 * Written under the MSP key Precursor_type, not Adduct.
	 */
	ADDUCT("Precursor_type"),
	IROA_PATTERN_CLASS("IroaPatternClass"),
	RETENTION_TIME("RetentionTime"),
	FORMULA("Formula"),
	SMILES("SMILES"),
	MW("MW"),
	PRECURSORMZ("PrecursorMZ"),
	/**
	 * This key holds a space, so keys cannot be split off at whitespace.
	 */
	NUM_PEAKS("Num Peaks");

	private final String name;

	private MSPField(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
