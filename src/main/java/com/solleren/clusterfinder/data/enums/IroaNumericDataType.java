/*
 * Kinds of IROA numeric data, each paired with a label that toString returns, so a printed value
 * reads as its label, for example "C12 to C13 ratios".
 */
package com.solleren.clusterfinder.data.enums;

public enum IroaNumericDataType {

    C12_RAW("Raw C12 data"),
    C13_RAW("Raw C13 data"),
    C12_SUP_CORR("Suppr. corrected C12 data"),
    C13_SUP_CORR("Suppr. corrected C13 data"),
    C12_NORMALIZED("Normalized C12 data"),
    C12_C13_RATIO("C12 to C13 ratios"),
    CALCULATED_SUP_CORR_COEFF("SUppCorr coeff");
    /**
     * No lookup by label exists here; valueOf still takes the constant name, not this text.
     */
    private final String name;

    private IroaNumericDataType(String name) {

        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
