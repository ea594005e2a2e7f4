/*
 * Two isolation window kinds, Narrow and Wide, as plain constants.
 */
package com.solleren.clusterfinder.data.enums;

public enum MSMSPrecursorIsolationWindowType {

    Narrow,
    Wide;
}
