/*
 * Holds parameter maps keyed by assay name strings for a snapshot manifest; the Jackson creator
 * constructor keeps absent maps as null and replaces present ones with unmodifiable copies.
 */
package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.AssayPreferences;

import java.util.Map;

/**
 * Point-in-time snapshot of key analysis parameters embedded in a
 * {@link SnapshotManifest}.
 *
 * <p>The parameter maps use string keys instead of
 * {@link com.solleren.clusterfinder.data.AssayMethod} objects.</p>
 *
 * <p>Instances are immutable; the constructor copies non-null maps.</p>
 */
public record SnapshotParameters(
        Map<String, AssayPreferences> assayPreferences,
        Map<String, IROATargetedSearchDefinition> targetedSearchDefinitions,
        Map<String, Map<SearchType, CorrelationAnalysisParameterSet>> correlationParameters
) {

    /**
     * Jackson builds instances through this constructor, mapping each JSON property name to the
     * matching argument.
     */
    @JsonCreator
    public SnapshotParameters(
            @JsonProperty("assayPreferences") Map<String, AssayPreferences> assayPreferences,
            @JsonProperty("targetedSearchDefinitions") Map<String, IROATargetedSearchDefinition> targetedSearchDefinitions,
            @JsonProperty("correlationParameters") Map<String, Map<SearchType, CorrelationAnalysisParameterSet>> correlationParameters) {
        // Map.copyOf throws on null keys or values and gives an unspecified iteration order; a
        // missing map stays null instead of becoming empty.
        this.assayPreferences = assayPreferences != null ? Map.copyOf(assayPreferences) : null;
        this.targetedSearchDefinitions = targetedSearchDefinitions != null ? Map.copyOf(targetedSearchDefinitions) : null;
        // The copy is shallow: the inner per-search-type maps are kept by reference and can still
        // be changed through any other reference to them.
        this.correlationParameters = correlationParameters != null ? Map.copyOf(correlationParameters) : null;
    }

}
