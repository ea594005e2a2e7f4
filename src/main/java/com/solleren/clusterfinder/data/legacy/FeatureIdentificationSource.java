/*
 * Lists where a compound identification can come from; each constant carries a display label that
 * getName returns, so CUSTOM_LIBRARY gives "Custom library".
 */
package com.solleren.clusterfinder.data.legacy;

public enum FeatureIdentificationSource {

    EMBEDDED_DB("Embedded database"),
    CUSTOM_LIBRARY("Custom library"),
    GENERATED_NAME("Generated name"),
    PREDICTED_FORMULA("Predicted formula");
    
    private final String idSource;
    
    private FeatureIdentificationSource(String idSource) {
        this.idSource = idSource;
    }
    
    public String getName() {
        return this.idSource;
    }
}
