/*
 * Seven plain property keys for a result object, with no data or methods.
 */
package com.solleren.clusterfinder.data.enums;

public enum ResultObjectProperties {

    ASSAY_ID,
    ASSAY_NAME,
    ASSAY_POLARITY,
    ASSSAY_MS_DEPTH,
    SEARCH_TYPE,
    RESULT_TYPE,
    TIME_STAMP;

}
