/*
 * Columns of a statistics results table, each tied to its header text through getName.
 */
package com.solleren.clusterfinder.data.enums;

public enum StatResultsField {

    /**
     * BIN_ID and UUID are separate columns here, with headers "BinID" and "UUID".
     */
    BIN_ID("BinID"),
    ACQ_METHOD("AcqMethod"),
    SAMPLE_ID("SampleId"),
    BIN_C12MONO("BinC12mz"),
    LIB_MZ("LibMZ"),
    BIN_C13MONO("BinC13mz"),
    BIN_RT("BinRT"),
    LIB_RT("LibRT"),
    NUMBER_OF_CARBONS("NumC"),
    COMPOUND_ID("ID"),
    COMPOUND_NAME("Name"),
    MOLECULAR_FORMULA("MF"),
    INCHI_KEY_2D("InChiKey2D"),
    FILE_NAME("FileName"),
    C12_TOTAL_INTENSITY("C12TotInten"),
    C13_TOTAL_INTENSITY("C13TotInten"),
    C12_TO_C13_BASE_PEAK_RATIO("C12C13BPRatio"),
    C12_TO_C13_APEX_AREA_RATIO("C12C13ApexAreaRatio"),
    C12_TO_C13_TOTAL_AREA_RATIO("C12C13TotalAreaRatio"),
    C12_SUPRESSION_CORRECTED_INTENSITY("SupCorrC12Inten"),
    C13_SUPRESSION_CORRECTED_INTENSITY("SupCorrC13Inten"),
    C12_SUPRESSION_NORMALIZED("NormalizedC12"),
    SAMPLE_CORRECTION_COEFFICIENT("NormalizationFactor"),
    SUPRESSION_CORRECTION_COEFFICIENT("SupressionCorrCoeff"),
    SUPRESSION_CORRECTION_TYPE("SupressionCorrType"),
    Z_SCORE("ZScore"),
    ID_SOURCE("ID source"),
    ID_CONFIDENCE("ID conf."),
    LIBRARY_NAME("LibName"),
    UUID("UUID");
    /**
     * toString is not overridden, so it returns the constant name, such as "BIN_C12MONO", while
     * getName returns the header "BinC12mz". No lookup from a header back to its constant exists
     * here.
     */
    private final String name;

    private StatResultsField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
