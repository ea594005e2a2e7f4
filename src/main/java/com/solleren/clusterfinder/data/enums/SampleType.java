package com.solleren.clusterfinder.data.enums;

public enum SampleType {

	SAMPLE,
	TRU_QUANT_REFERENCE;
}
