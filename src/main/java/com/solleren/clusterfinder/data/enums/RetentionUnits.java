package com.solleren.clusterfinder.data.enums;

public enum RetentionUnits {

	MINUTES;
}
