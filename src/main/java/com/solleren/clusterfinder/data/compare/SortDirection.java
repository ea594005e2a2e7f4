/*
 * Sort order flag; the comparators here reverse results unless it is ASC.
 */
package com.solleren.clusterfinder.data.compare;

public enum SortDirection {
	ASC, 
	DESC
}
