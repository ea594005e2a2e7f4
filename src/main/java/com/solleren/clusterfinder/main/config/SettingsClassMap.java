package com.solleren.clusterfinder.main.config;

public enum SettingsClassMap {

	COMPOUND_ID,
	MLS_LIBRARY_SEARCH,
	NORMALIZATION,
	TARGETED_IROA,
	UNTARGETED_IROA;
}
