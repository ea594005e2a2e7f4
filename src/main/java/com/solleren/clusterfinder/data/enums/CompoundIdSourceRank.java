/*
 * Declares an enum with no constants, so values() returns an empty array.
 */
package com.solleren.clusterfinder.data.enums;

public enum CompoundIdSourceRank {
	;
}
