package com.solleren.clusterfinder.data.enums;

//status of a bin determined by analysis of bin data
public enum BinVerificationStatus {
    /**
     * NOT_VERIFIED means analysis has not yet assigned one of the other states.
     */
    NOT_VERIFIED, //not verified
    INDEPENDENT, //independent bin, analysis did not revealed any relationship to the other bins
    FRAGMENT_OF_PARENT, //fragment of a parent bin
    ADDUCT_OF_PARENT, //adduct of a parent bin
    AMBIGUOUS
}
