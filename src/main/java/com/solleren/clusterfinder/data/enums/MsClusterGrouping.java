/*
 * Two ways to group MS clusters: by data file or by feature identity.
 */
package com.solleren.clusterfinder.data.enums;

public enum MsClusterGrouping {

    BY_DATA_FILE,
    BY_FEATURE_IDENTITY;
}
