package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.main.config.SettingsClassMap;

/**
 * The settings modules each application edits in its preferences dialog, in tab order.
 */
public class ApplicationSettings {

	/**
	 * Array order is the tab order, so reordering entries reorders the preferences dialog's tabs.
	 */
	public static final SettingsClassMap[] CLUSTER_FINDER_SETTINGS = {
			SettingsClassMap.UNTARGETED_IROA,
			SettingsClassMap.TARGETED_IROA,
			SettingsClassMap.COMPOUND_ID,
			SettingsClassMap.NORMALIZATION };

	public static final SettingsClassMap[] MSMLS_SETTINGS = {
			SettingsClassMap.MLS_LIBRARY_SEARCH };
}
