package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.enums.MSMSSearchDirection;
import com.solleren.clusterfinder.similarity.SearchParamSet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchSettingsHasher {

  /**
   * Computes an upper-case hex MD5 hash over the search settings. Sets the
   * search direction to DIRECT when it is unset.
   *
   * @param paramSet the search settings
   * @return the hash, or null if MD5 is unavailable
   */
  public static String hashSettings(SearchParamSet paramSet) {
    // Field order and formatting define the hash; reordering or reformatting any entry changes the
    // hash for identical settings.
    List hash = new ArrayList();

    // Six fixed decimals mean values that differ only beyond the sixth decimal hash the same.
    hash.add(SpectrumUtils.FORMAT_6_DECIMALS.format(paramSet.getMassError()));
    hash.add(paramSet.getMassErrorType().name());
    hash.add(Boolean.toString(paramSet.isMatchAllAdducts()));
    hash.add(SpectrumUtils.FORMAT_6_DECIMALS.format(paramSet.getNoiseCutoff()));
    hash.add(Boolean.toString(paramSet.isNormalized()));
    hash.add(SpectrumUtils.FORMAT_6_DECIMALS.format(paramSet.getPeakCutoff()));
    hash.add(SpectrumUtils.FORMAT_6_DECIMALS.format(paramSet.getEntropyMassError()));
    hash.add(paramSet.getEntropyMassErrorType().name());
    hash.add(SpectrumUtils.FORMAT_6_DECIMALS.format(paramSet.getEntropyNoiseCutoff()));
    // default the search direction when unset
    if (paramSet.getSearchDirection() == null) {
      // This writes to the caller's object, so an unset direction and DIRECT produce the same
      // hash.
      paramSet.setSearchDirection(MSMSSearchDirection.DIRECT);
    }
    hash.add(paramSet.getSearchDirection().name());
    try {
      MessageDigest dig = MessageDigest.getInstance("MD5");
      dig.update(StringUtils.join(hash).getBytes(StandardCharsets.UTF_8));
      // 16 MD5 bytes become 32 upper-case hex characters.
      return HexFormat.of().withUpperCase().formatHex((dig.digest()));
    } catch (NoSuchAlgorithmException ex) {
      ex.printStackTrace();
    }

    return null;
  }
}
