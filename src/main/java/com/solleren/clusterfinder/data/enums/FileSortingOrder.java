/*
 * Four sort choices with no fields, so each value is just its constant.
 */
package com.solleren.clusterfinder.data.enums;

public enum FileSortingOrder {

	NAME,
	SAMPLE_ID,
	SAMPLE_NAME,
	TIMESTAMP;
}
