package com.solleren.clusterfinder.data.enums;

public enum CompoundIdSource {

	DATABASE,
	FORMULA_GENERATOR,
	LIBRARY,
	LIBRARY_MS2,
	LIBRARY_MS_ONLY,
	LTRS_REFERENCE_LIBRARY,
	LTRS_VERIFIED_FRAGMENT,
	UNKNOWN;
}
