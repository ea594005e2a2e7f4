package com.solleren.clusterfinder.main.config;

import com.solleren.clusterfinder.main.config.modules.CompoundIdentificationParameterSet;
import com.solleren.clusterfinder.main.config.modules.MLSLibraryGenerationParameterSet;
import com.solleren.clusterfinder.main.config.modules.NormalizationParameterSet;
import com.solleren.clusterfinder.main.config.modules.TargetedIROAParameterSet;
import com.solleren.clusterfinder.main.config.modules.UntargetedIROAParameterSet;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

/**
 * One settings module per value: the parameter set class that holds its settings (created
 * reflectively with its no-argument constructor) and a name. The name titles the module's
 * preferences tab and report section, and FeatureSearchParameterSet subclasses use it as their
 * user preferences node, so it must not contain '/'.
 */
public enum SettingsClassMap {

	/**
	 * A name must not contain '/'. Renaming a module changes its preferences node, so values
	 * stored under the old name are no longer found.
	 */
	UNTARGETED_IROA("Untargeted IROA search", UntargetedIROAParameterSet.class),
	TARGETED_IROA("Targeted IROA search", TargetedIROAParameterSet.class),
	COMPOUND_ID("Compound identification", CompoundIdentificationParameterSet.class),
	NORMALIZATION("Normalization", NormalizationParameterSet.class),
	MLS_LIBRARY_SEARCH("MLS library search", MLSLibraryGenerationParameterSet.class);

	private final String name;
	/**
	 * The class must keep a no-argument constructor, because instances are created reflectively.
	 */
	private final Class<? extends ParameterSet> settingsClass;

	private SettingsClassMap(String name, Class<? extends ParameterSet> settingsClass) {
		this.name = name;
		this.settingsClass = settingsClass;
	}

	public String getName() {
		return name;
	}

	public Class<? extends ParameterSet> getSettingsClass() {
		return settingsClass;
	}
}
