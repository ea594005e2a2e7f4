/*
 * Two constants, OVERALL and WITHIN_INJECTION_DATE, with no fields or methods of their own.
 */
package com.solleren.clusterfinder.data.enums;

public enum SampleGroupingTypeForCutoff {

	OVERALL,
	WITHIN_INJECTION_DATE;
}
