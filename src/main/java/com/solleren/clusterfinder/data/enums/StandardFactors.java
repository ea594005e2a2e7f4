package com.solleren.clusterfinder.data.enums;

public enum StandardFactors {

	BATCH,
	EXPERIMENTAL_GROUP,
	SAMPLE_CONTROL_TYPE;
}
