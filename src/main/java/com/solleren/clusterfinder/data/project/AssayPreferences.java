package com.solleren.clusterfinder.data.project;

import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The analysis parameter sets of one assay method, one {@link ParameterSet} per settings module.
 */
public class AssayPreferences implements Serializable {

    private static final long serialVersionUID = 2318475617729148803L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AssayPreferences.class);

    /**
     * A TreeMap on an enum key iterates in SettingsClassMap declaration order.
     */
    private Map<SettingsClassMap, ParameterSet> parametersMap;

    public AssayPreferences() {
        this.parametersMap = new TreeMap<>();
    }

    /**
     * Preferences holding a parameter set for every settings module, each with the coded defaults
     * overlaid by the defaults the user saved in the application preferences.
     */
    public static AssayPreferences createWithDefaults() {
        AssayPreferences preferences = new AssayPreferences();
        // Modules whose settings class cannot be created are left out, so get may return null for
        // such a module.
        for (SettingsClassMap module : SettingsClassMap.values()) {
            ParameterSet defaults = createDefaultParameters(module);
            if (defaults != null) {
                preferences.parametersMap.put(module, defaults);
            }
        }
        return preferences;
    }

    /**
     * @return a new parameter set of the module's settings class with the saved defaults loaded,
     *         or null if the settings class cannot be instantiated
     */
    public static ParameterSet createDefaultParameters(SettingsClassMap module) {
        try {
            // Needs an accessible no-argument constructor; without one, the
            // ReflectiveOperationException is caught below.
            ParameterSet parameters = (ParameterSet) module.getSettingsClass().getDeclaredConstructor().newInstance();
            // Runs after construction so the saved defaults overwrite the coded ones the
            // constructor set.
            parameters.loadPreferences();
            return parameters;
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Failed to create default parameters for {}", module.getName(), e);
            return null;
        }
    }

    public Map<SettingsClassMap, ParameterSet> getParametersMap() {
        // Older archives may have been written without the map.
        if (parametersMap == null) {
            parametersMap = new TreeMap<>();
        }
        return parametersMap;
    }
}
