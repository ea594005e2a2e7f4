package com.solleren.clusterfinder.data;

public enum DataExtractionMethod {

	;
}
