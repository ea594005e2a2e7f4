package com.solleren.clusterfinder.data.enums;

public enum GlobalDefaults {

	SAMPLES_ONLY;
}
