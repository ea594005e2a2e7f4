/*
 * Four result kinds; ProjectResultMerger.putResult switches on them to choose where results go.
 */
package com.solleren.clusterfinder.data.enums;

public enum ResultType {

	CORRELATION_ANALYSIS,
	IROA_ANALYSIS,
	MLS_LIBRARY_ANALYSIS,
	MLS_SAMPLES_ANALYSIS;
}
