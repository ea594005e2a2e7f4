/*
 * Two pattern kinds, Natural and IROA, with no data or behavior attached.
 */
package com.solleren.clusterfinder.data.enums;

public enum IsotopePatternType {

    Natural,
    IROA
}
