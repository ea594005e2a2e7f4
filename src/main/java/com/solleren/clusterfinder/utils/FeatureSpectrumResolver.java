/*
 * Single-method callback that maps an MsFeatureIdentity to its TandemMassSpectrum, so callers can
 * pass it as a lambda.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;

@FunctionalInterface
public interface FeatureSpectrumResolver {
    TandemMassSpectrum resolve(MsFeatureIdentity gnpsResult);
}
