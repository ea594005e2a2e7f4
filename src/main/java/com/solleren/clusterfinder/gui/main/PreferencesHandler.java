package com.solleren.clusterfinder.gui.main;

import java.util.prefs.Preferences;

/**
 * Loads and saves preference state.
 */
public interface PreferencesHandler {

	public void loadPreferences();
	public void savePreferences();

	/**
	 * Shows the values stored in the given node. Handlers that read their node only in
	 * loadPreferences keep this default.
	 */
	public default void setPreferences(Preferences preferences) {
	}
}
