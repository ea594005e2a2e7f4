/*
 * Two constants, DIRECT and REVERSE, with no fields or methods of their own.
 */
package com.solleren.clusterfinder.data.enums;

public enum MSMSSearchDirection {

	DIRECT,
	REVERSE;
}
