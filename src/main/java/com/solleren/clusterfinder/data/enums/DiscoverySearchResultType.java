/*
 * Three plain constants, LTRS, IS and Regular, with no attached data.
 */
package com.solleren.clusterfinder.data.enums;

public enum DiscoverySearchResultType {
	LTRS, IS, Regular
}
