/*
 * Declares five enum constants naming the fields of a feature chromatogram bundle.
 */
package com.solleren.clusterfinder.data.raw;

public enum MsFeatureChromatogramBundleFields {
    FChrBundle, FID, DF, FName, XICList
}
