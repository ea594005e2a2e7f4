package com.solleren.clusterfinder.gui.main;

/**
 * Loads and saves preference state.
 */
public interface PreferencesHandler {

	public void loadPreferences();
	public void savePreferences();
}
