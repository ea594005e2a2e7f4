package com.solleren.clusterfinder.similarity;

public enum WeightingScheme {

	MASS_BANK;
}
