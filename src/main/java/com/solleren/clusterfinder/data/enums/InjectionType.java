/*
 * Two constants, QC and DDA, with no data or behavior of their own.
 */
package com.solleren.clusterfinder.data.enums;

public enum InjectionType {

    QC,
    DDA
}
