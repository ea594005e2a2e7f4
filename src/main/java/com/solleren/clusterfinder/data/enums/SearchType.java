/*
 * Search types, each with a display name from getName and toString, plus a shared constant set
 * named CORRELATION_TYPES.
 */
package com.solleren.clusterfinder.data.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum SearchType {

    TARGETED_IROA("Targeted IROA"),
    SEMI_TARGETED_IROA_WITH_TRU_QUANT("Semi-Targeted IROA with TruQuant"),
    IS_ONLY_IROA("IS-only IROA"),
    UNTARGETED_IROA("Discovery IROA"),
    MLS_LIBRARY("MLS library generation"),
    MLS_SAMPLES("MLS sample analysis");
    private final String name;
    /**
     * Holds only UNTARGETED_IROA and TARGETED_IROA. The set is unmodifiable, so add or remove
     * throws UnsupportedOperationException.
     */
    public static final Set<SearchType> CORRELATION_TYPES = Collections.unmodifiableSet(EnumSet.of(UNTARGETED_IROA, TARGETED_IROA));

    private SearchType(String name) {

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
