/*
 * Scores how alike two mass spectra are for same-charge adduct pairs and collects the pairs that
 * score above zero as AdductMatch objects. matchAdducts chooses which adduct pairs to compare,
 * fetches each adduct's peak array from both spectra and hands the arrays to similarityScore. That
 * method keeps at most three peaks per side through normalizeTopMzPeaks and requires the first
 * peaks to agree within tolerance. It then turns the intensities into a 0 to 100 score through
 * cosineSimilarity.
 */
package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class SpectrumMatcher {

  /**
   * Each AdductMatch takes b's adduct first and a's adduct second. With one adduct in a, a's
   * primary adduct is paired with every b adduct of equal charge. With several, either all
   * equal-charge pairs are tried or, when matchAllAdducts is false, only adducts present in both.
   * If either spectrum has no adducts the set is empty.
   */
  public static Set<AdductMatch> matchAdducts(MassSpectrum a, MassSpectrum b,
      double tolerance, MassErrorType errorType,
      boolean matchAllAdducts,
      boolean expandSimilaritiesTolerance) {
    Set<AdductMatch> output = new HashSet<>();

    // if one has one adducts, use directly
    if (a.getAdducts().size()
        == 1) {
      for (ChemicalModification adduct : b.getAdducts()) {
        if (a.getPrimaryAdduct().getCharge() == adduct.getCharge()) {

          double score = similarityScore(a.getMsForAdduct(a.getPrimaryAdduct()),
              b.getMsForAdduct(adduct), tolerance, errorType,
              expandSimilaritiesTolerance
          );

          // Only strictly positive scores count, so a precursor mismatch, which scores 0, adds
          // nothing.
          if (score > 0) {
            AdductMatch match = new AdductMatch(adduct, a.getPrimaryAdduct(),
                score
            );
            output.add(match);
          }
        }
      }

      return output; // either empty or found matches
    } else if (a.getAdducts().size()
        > 1) { // find matches in either intersection
      // of adducts or try all adducts in one to all in
      // another.
      // note that they must have same charge!
      if (matchAllAdducts) {
        for (ChemicalModification adduct : a.getAdducts()) {
          for (ChemicalModification otherAdduct : b.getAdducts()) {

            if (adduct.getCharge()
                == otherAdduct.getCharge()) {
              double score = similarityScore(a.getMsForAdduct(adduct),
                  b.getMsForAdduct(otherAdduct), tolerance, errorType,
                  expandSimilaritiesTolerance
              );
              if (score > 0) {
                AdductMatch match = new AdductMatch(otherAdduct, adduct,
                    score
                );
                output.add(match);
              }
            }
          }
        }

        return output;
      } else {
        // find intersection
        HashSet<ChemicalModification> commonAdducts = commonAdducts(a, b);
        if (!commonAdducts.isEmpty()) {

          for (ChemicalModification adduct : commonAdducts) {
            double score = similarityScore(a.getMsForAdduct(adduct),
                b.getMsForAdduct(adduct), tolerance, errorType,
                expandSimilaritiesTolerance
            );
            if (score > 0) {
              AdductMatch match = new AdductMatch(adduct, adduct,
                  score
              );
              output.add(match);
            }
          }
        }

        return output; // either empty or found match
      }
    }

    return output;
  }

  public static double similarityScore(MsPoint[] a, MsPoint[] b,
      double tolerance, MassErrorType errorType,
      boolean expandSimilaritiesTolerance
  ) {
    if (a == null || a.length == 0 || b == null || b.length == 0)
      return 0.0;
    double similarityIndex = 0.0;


    // if 3 or less, then just handle those calculations
    int peaksNeeded = Math.min(a.length, b.length);
    int minimumPeaksNeeded = 3;
    // Caps the peak count at three, e.g. 5 and 2 peaks give 2, 8 and 6 give 3.
    if (peaksNeeded > minimumPeaksNeeded)
      peaksNeeded = minimumPeaksNeeded;

    // first normalize intensity based on most intense variant
    MsPoint[] aBase = normalizeTopMzPeaks(a, peaksNeeded);
    MsPoint[] bBase = normalizeTopMzPeaks(b, peaksNeeded);

    // if precuror is not in similarity range... just end
    Range bPrecursorRange = SpectrumUtils.toleranceRange(bBase[0].getMz(), tolerance,
        errorType
    );

    // The first peaks must match within the plain, undoubled tolerance, otherwise the score is 0.
    if (!bPrecursorRange.contains(aBase[0].getMz()))
      return similarityIndex;

    if (aBase.length == 1) {
      // if only a has no other peaks but the
      // parent.
      if (bBase.length > 1) // special case
        return 50.0;
    }

    // Vector3D needs exactly three components
    double[] aIntensityVector = new double[3];
    double[] bIntensityVector = new double[3];

    // add the parent
    aIntensityVector[0] = aBase[0].getIntensity();
    bIntensityVector[0] = bBase[0].getIntensity();

    // simply find peaks that are in range
    int matches = 1;

    ArrayList<Double> relDiff = new ArrayList<>();
    relDiff.add(Math.abs(aBase[0].getIntensity() - bBase[0].getIntensity())
        / bBase[0].getIntensity()); // relative
    // Difference

    int commonLength = Math.min(bBase.length, aBase.length);
    // With one peak per side the loop is skipped and the score stays 0.
    if (commonLength > 1) {
      for (int i = 1; i < commonLength; i++) {
        // Later peaks are compared index to index, with the tolerance doubled when
        // expandSimilaritiesTolerance is set.
        double peakError = tolerance;
        // Expand similarities tolerance if expandSimilaritiesTolerance==true
        if (expandSimilaritiesTolerance)
          peakError *= 2;

        // get search range
        Range bRange = SpectrumUtils.toleranceRange(bBase[i].getMz(), peakError, errorType);


        // fill the rest
        bIntensityVector[i] = bBase[i].getIntensity();

        // An unmatched peak leaves 0 in a's slot while b's slot keeps its intensity, which lowers
        // the score; slots beyond commonLength stay 0 in both vectors.
        if (bRange.contains(aBase[i].getMz())) {
          aIntensityVector[i] = aBase[i].getIntensity();

          relDiff.add(Math.abs(aBase[i].getIntensity() - bBase[i].getIntensity())
              / bBase[i].getIntensity());

          matches++;
        }
      }

      // something like a cosine coefficient
      double theta = cosineSimilarity(bIntensityVector, aIntensityVector);
      // Example: a = [1000, 500, 0] and b = [1000, 500, 250] give 1,250,000² / (1,250,000 ×
      // 1,312,500) ≈ 0.952, so a score of about 95.2.
      similarityIndex = theta * 100;
    }

    return similarityIndex;
  }

  public static double cosineSimilarity(double[] vectorA,
      double[] vectorB) {
    if (vectorA.length != vectorB.length)
      return 0;


    double dotProduct = 0.0;
    Vector3D a = new Vector3D(vectorA);
    Vector3D b = new Vector3D(vectorB);

    dotProduct = Vector3D.dotProduct(a, b);
    // Returns the squared cosine, dot² / (|a|² |b|²), which for non-negative intensities lies
    // between 0 and 1.
    double angle = dotProduct * dotProduct / a.getNormSq()
        / b.getNormSq();

    return angle;
  }

  /**
   * Intersection by equals, keeping b's instances; repeated adducts collapse in the set.
   */
  public static HashSet<ChemicalModification> commonAdducts(MassSpectrum a,
      MassSpectrum b) {
    HashSet<ChemicalModification> output = new HashSet<>();

    for (ChemicalModification aMod : a.getAdducts()) {
      for (ChemicalModification bMod : b.getAdducts()) {
        if (aMod.equals(bMod))
          output.add(bMod);
      }
    }


    return output;
  }

  public static MsPoint[] normalizeTopMzPeaks(
      MsPoint[] peaks, int limit
  ) {
    // The divisor is the highest intensity among the first limit points in m/z order; getAsDouble
    // throws if peaks is empty or limit is 0.
    double maxValue =
        Arrays.asList(peaks).stream()
            .sorted(new MsPointComparator(SortProperty.MZ)).limit(limit)
            .mapToDouble(u -> u.getIntensity()).max()
            .getAsDouble();

    // Example: (100, 50), (200, 200), (300, 400) with limit 2 become (100, 250) and (200, 1000);
    // the third point is dropped.
    return Arrays.stream(peaks)
        .map(
            u -> new MsPoint(u.getMz(),
                u.getIntensity() / maxValue * 1000
            )
        )
        .sorted(new MsPointComparator(SortProperty.MZ)).limit(limit)
        .toArray(MsPoint[]::new);
  }

  public static MsPoint[] normalizeTopIntensityPeaks(
      MsPoint[] peaks, int limit
  ) {
    // The divisor is the intensity of the point that BY_INTENSITY_DESC orders first;
    // Collections.min throws on an empty array.
    double max = Collections
        .min(Arrays.asList(peaks), SpectrumUtils.BY_INTENSITY_DESC)
        .getIntensity();


    // Keeps the limit most intense points after scaling, then returns them reordered by m/z.
    return Arrays.stream(peaks)
        .map(
            u -> new MsPoint(u.getMz(),
                u.getIntensity() / max * 1000
            )
        )
        .sorted(
            new MsPointComparator(
                SortProperty.Intensity, SortDirection.DESC
            )
        )
        .limit(limit)
        .sorted(new MsPointComparator(SortProperty.MZ))
        .toArray(MsPoint[]::new);
  }

  public static MsPoint[] normalizeIntensity(
      MsPoint[] peaks
  ) {
    if (peaks.length == 0)
      return peaks;

    double max = Collections
        .max(Arrays.asList(peaks),
            Comparator.comparing(MsPoint::getIntensity)
        )
        .getIntensity();

    // Scales every peak so the most intense becomes 1000 and orders all of them by m/z, with no
    // peak limit.
    return Arrays.stream(peaks)
        .map(
            u -> new MsPoint(u.getMz(),
                u.getIntensity() / max * 1000
            )
        )
        .sorted(new MsPointComparator(SortProperty.MZ))
        .toArray(MsPoint[]::new);
  }
}
