package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson mixin for ManifestInfo that declares the JSON-creator constructor and
 * the JSON property names of its arguments.
 */
public abstract class ManifestInfoMixin {
    /**
     * Jackson reads the three JSON properties by these names and passes them positionally, so the
     * argument order must match a constructor of the mixed-in class.
     */
    @JsonCreator
    public ManifestInfoMixin(
            @JsonProperty("formatRevision") int formatRevision,
            @JsonProperty("appVersion") String appVersion,
            @JsonProperty("projectClass") String projectClass) {
        // Only tells Jackson which constructor and property names to use.
    }
}
