/*
 * Declares what a panel for one settings class must offer: build its components, load or apply a
 * ParameterSet, report validation error messages and commit edits.
 */
package com.solleren.clusterfinder.gui.preferences;

import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.util.Collection;

public interface SettingsPanel {
    
	public SettingsClassMap getSettingsClassMap();
	
	public void buildLayout();
	
	public void loadParameters(ParameterSet param);
	
	public void applyParameters(ParameterSet param);
	
	public Collection<String> getValidationErrors();
	
	public void commitChanges();
}
