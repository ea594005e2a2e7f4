/*
 * Two plot data kinds, feature data or data set stats, as plain constants.
 */
package com.solleren.clusterfinder.data.enums;

public enum PlotDataType {

    FEATURE_DATA,
    DATA_SET_STATS;
}
