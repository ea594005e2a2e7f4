/*
 * Sample-to-sample normalization choices, each with a label that toString returns, plus a lookup
 * by constant name.
 */
package com.solleren.clusterfinder.data.enums;

public enum SampleToSampleNormalizationType {

    ALL_BINS("Use all bins"),
    CORE_BINS("Use only Core bins (present in all samples)"),
    NONE("None");
    private final String name;

    private SampleToSampleNormalizationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Uses the constant name, so "CORE_BINS" gives CORE_BINS. The label text, any other spelling
     * or null gives null.
     */
    public static SampleToSampleNormalizationType getSampleToSampleNormalizationTypeByName(String name) {

        for (SampleToSampleNormalizationType type : SampleToSampleNormalizationType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        return null;
    }
}
