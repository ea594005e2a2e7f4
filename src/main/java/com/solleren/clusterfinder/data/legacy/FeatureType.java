package com.solleren.clusterfinder.data.legacy;

/**
 * Describes whether a feature contains MS and/or MSMS spectra on parent or
 * fragments
 * 
 */
public enum FeatureType
{
    /**
     * A feature is either an adduct or a fragment.
     */
    ADDUCT, FRAGMENT
}
