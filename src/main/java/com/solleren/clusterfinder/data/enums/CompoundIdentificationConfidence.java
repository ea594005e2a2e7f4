package com.solleren.clusterfinder.data.enums;

public enum CompoundIdentificationConfidence {

	ACCURATE_MASS,
	ACCURATE_MASS_NUMC,
	ACCURATE_MASS_NUMC_LIB,
	ACCURATE_MASS_RT,
	ACCURATE_MASS_RT_MSMS,
	UNKNOWN_ACCURATE_MASS_RT;
}
