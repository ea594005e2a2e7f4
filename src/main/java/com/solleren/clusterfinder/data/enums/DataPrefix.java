/*
 * String prefixes attached to kinds of data, returned by getName; there is no lookup, and toString
 * is not overridden, so it yields the constant name such as MS_FEATURE, not "MSF_".
 */
package com.solleren.clusterfinder.data.enums;

public enum DataPrefix {

    ADDUCT("ADDUCT_"),
    ANNOTATION("ANNOT_"),
    ASSAY_METHOD("AM_"),
    BATCH_PROJECT("BATCH_PROJ_"),

    BIN_CLUSTER("BC_"),
    DATA_FILE("DF_"),
    DDA_BIN("DDABIN_"),
    EXPERIMENTAL_FACTOR("EF_"),
    EXPERIMENTAL_FACTOR_LEVEL("EL_"),

    /**
     * Some prefixes, such as these two, have no trailing underscore.
     */
    INJECTION("INJ"),
    INSTRUMENT("IN"),

    IROA_BIN("BIN_"),
    IROA_IS_BIN("IS_"),
    IROA_LTRS_BIN("LTRS_"),
    IROA_MSMS_PATTERN("IMSP_"),
    IROA_ORPHAN_BIN("ORPH_"),
    IROA_REINTEGRATION_CLUSTER("IRC"),

    MANUFACTURER("MNF"),
    MSMS_EXTRACTION_PARAMETER_SET("MS2EPS"),
    MSMS_SEARCH_PARAM_SET("M2SP"),
    MSMS_SPECTRUM("MS_N_"),
    MS_FEATURE("MSF_"),
    MS_FEATURE_CLUSTER("MFC_"),

    MS_LIBRARY("CPDLIB_"),
    MS_LIBRARY_TARGET("TGT_"),
    MS_LIBRARY_UNKNOWN_TARGET("UNK_"),
    MS_PATTERN("MSP_"),

    /**
     * Ends with a space rather than an underscore.
     */
    POSSIBLE_ID("Possibly "),

    PROJECT("PROJ_"),
    SAMPLE("SAMPLE_");


    private final String name;

    private DataPrefix(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
