package com.solleren.clusterfinder.data.enums;

public enum MSPField {

	ADDUCT,
	BIN_ID,
	FORMULA,
	IROA_PATTERN_CLASS,
	MW,
	NAME,
	NUM_PEAKS,
	PRECURSORMZ,
	RETENTION_TIME,
	SMILES;
}
