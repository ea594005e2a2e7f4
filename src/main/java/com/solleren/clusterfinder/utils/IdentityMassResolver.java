package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsFeatureIdentity;

import java.util.Collection;

/**
 * Resolves the target masses to search for a given identity.
 */
@FunctionalInterface
public interface IdentityMassResolver {

  /**
   * @param identity the identity whose target masses are resolved
   * @return the masses to evaluate for the identity
   */
  Collection<Double> resolve(MsFeatureIdentity identity);
}
