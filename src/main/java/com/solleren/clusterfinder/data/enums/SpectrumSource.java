package com.solleren.clusterfinder.data.enums;

public enum SpectrumSource {

	DATABASE,
	INSTRUMENT,
	LIBRARY;
}
