/*
 * Tags the origin of search results: file, untargeted search, or database.
 */
package com.solleren.clusterfinder.gui.cf.binner.dialogs;

public enum SearchResultSource {
	FILE, UNTARGETED_SEARCH_RESULTS, DATABASE
	
}
