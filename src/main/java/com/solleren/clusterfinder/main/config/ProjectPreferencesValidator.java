package com.solleren.clusterfinder.main.config;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the assay preferences of a loaded or changed project up to the current settings
 * modules: every assay gets preferences, every preferences object a parameter set per module,
 * and every parameter set the parameters it lacks (for example ones added after the project was
 * saved), with their default values. Values already present are kept.
 */
public final class ProjectPreferencesValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectPreferencesValidator.class);

    private ProjectPreferencesValidator() {
    }

    public static void validatePreferences(ClusterFinderProject project) {
        // A null project or assay list leaves nothing to validate.
        if (project == null || project.getAssays() == null) {
            return;
        }
        Map<AssayMethod, AssayPreferences> preferencesMap = project.getPreferencesMap();
        for (AssayMethod assay : project.getAssays()) {
            AssayPreferences preferences = preferencesMap.get(assay);
            if (preferences == null) {
                LOGGER.warn("No preferences for assay {}, using defaults", assay.getMethodName());
                // The replacement comes from createWithDefaults, and continue skips the per-module
                // pass for this assay.
                preferencesMap.put(assay, AssayPreferences.createWithDefaults());
                continue;
            }
            Map<SettingsClassMap, ParameterSet> parametersMap = preferences.getParametersMap();
            // Every module is checked, including ones that the current application's dialog does
            // not show.
            for (SettingsClassMap module : SettingsClassMap.values()) {
                ParameterSet defaults = AssayPreferences.createDefaultParameters(module);
                // Modules without default parameters are skipped, and any existing set for them is
                // left untouched.
                if (defaults == null) {
                    continue;
                }
                ParameterSet current = parametersMap.get(module);
                if (current == null) {
                    LOGGER.warn("No {} parameters for assay {}, using defaults", module.getName(), assay.getMethodName());
                    parametersMap.put(module, defaults);
                    continue;
                }
                for (Parameter parameter : defaults.getAllParameters()) {
                    // Matching is by parameter name only. Existing values, and parameters absent
                    // from the defaults, stay as they are.
                    if (current.getParameter(parameter.getName()) == null) {
                        current.addParameter(parameter);
                    }
                }
            }
        }
    }
}
