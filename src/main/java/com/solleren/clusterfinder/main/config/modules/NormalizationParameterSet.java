/*
 * Holds the two normalization choices, suppression correction type and sample-to-sample
 * normalization type, each offered as a CollectionParameter over every constant of its enum.
 * Unlike the feature-search sets, it extends ParameterSet directly and keeps its own Preferences
 * node under the user root, named by CLASS_NAME. Values are stored as enum constant names and
 * mapped back to constants on load.
 */
package com.solleren.clusterfinder.main.config.modules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.CollectionParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * Parameters of the normalization tools
 */
public class NormalizationParameterSet extends ParameterSet {

    private static final long serialVersionUID = -2963192604522184905L;
    public static final String SUPPRESSION_CORRECTION_TYPE = "Suppression correction type";
    public static final String SAMPLE_TO_SAMPLE_NORMALIZATION_TYPE = "Sample-to-sample normalization type";
    /**
     * The node is excluded from Jackson output and from Java serialization, so a deserialized
     * instance has null here. That is why loadPreferences and savePreferences reopen the node
     * before using it. CLASS_NAME is static, so it is already set when this initializer runs even
     * though it is declared below.
     */
    @JsonIgnore
    private transient Preferences preferences = Preferences.userRoot().node(CLASS_NAME);
    private static final String CLASS_NAME = "clusterfinder.main.config.NormalizationParameterSet";

    public NormalizationParameterSet() {
        super(SettingsClassMap.NORMALIZATION);

        // The constructor does not consult stored preferences; these fixed defaults,
        // LEAST_SUPPRESSED and CORE_BINS, stand until loadPreferences runs.
        addParameter(new CollectionParameter(SUPPRESSION_CORRECTION_TYPE, Arrays.asList(SuppressionCorrectionType.values()), SuppressionCorrectionType.LEAST_SUPPRESSED, false));
        addParameter(new CollectionParameter(SAMPLE_TO_SAMPLE_NORMALIZATION_TYPE, Arrays.asList(SampleToSampleNormalizationType.values()), SampleToSampleNormalizationType.CORE_BINS, false));
    }

    @Override
    public void loadPreferences() {
        preferences = Preferences.userRoot().node(CLASS_NAME);
        SuppressionCorrectionType suppressionCorrectionTypeByName = SuppressionCorrectionType.
                getSuppressionCorrectionTypeByName(preferences.get(SUPPRESSION_CORRECTION_TYPE, SuppressionCorrectionType.LEAST_SUPPRESSED.name()));
        // A null result from the name lookup falls back to LEAST_SUPPRESSED, so the parameter
        // never receives null from this path.
        if (suppressionCorrectionTypeByName == null) {
            suppressionCorrectionTypeByName = SuppressionCorrectionType.LEAST_SUPPRESSED;
        }
        getParameter(SUPPRESSION_CORRECTION_TYPE).setValue(suppressionCorrectionTypeByName);
        SampleToSampleNormalizationType sampleToSampleNormalizationTypeByName = SampleToSampleNormalizationType.
                getSampleToSampleNormalizationTypeByName(preferences.get(SAMPLE_TO_SAMPLE_NORMALIZATION_TYPE,
                        SampleToSampleNormalizationType.CORE_BINS.name()));
        // Same fallback as above, to CORE_BINS.
        if (sampleToSampleNormalizationTypeByName == null) {
            sampleToSampleNormalizationTypeByName = SampleToSampleNormalizationType.CORE_BINS;
        }
        getParameter(SAMPLE_TO_SAMPLE_NORMALIZATION_TYPE).setValue(sampleToSampleNormalizationTypeByName);
    }

    @Override
    public void savePreferences() {
        preferences = Preferences.userRoot().node(CLASS_NAME);
        // Stores name(), the same form load passes as its default. The cast raises
        // ClassCastException if the parameter holds anything but the matching enum.
        preferences.put(SUPPRESSION_CORRECTION_TYPE, ((SuppressionCorrectionType) getParameter(SUPPRESSION_CORRECTION_TYPE).getValue()).name());
        preferences.put(SAMPLE_TO_SAMPLE_NORMALIZATION_TYPE, ((SampleToSampleNormalizationType) getParameter(SAMPLE_TO_SAMPLE_NORMALIZATION_TYPE).getValue()).name());
    }

}
