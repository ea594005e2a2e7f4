package com.solleren.clusterfinder.data.enums;

public enum ElementaryAdducts {

	PROTON_GAIN,
	PROTON_LOSS;
}
