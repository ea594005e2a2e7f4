/*
 * Builds a CDK isotope pattern for a molecular formula by folding each atom into a running
 * pattern: either the element's whole natural isotope distribution or, when the formula names a
 * mass number, that one isotope. Products whose masses fall within a small tolerance are merged by
 * summing their intensities. getIsotopes then rescales the result to its tallest peak, drops minor
 * peaks below minIntensity and sorts by mass. Carbon's natural abundances are replaced by the
 * configured c13Abundance, and all calls share the isotope factory loaded once in the constructor.
 */
package com.solleren.clusterfinder.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.IsotopeContainer;
import org.openscience.cdk.formula.IsotopePattern;
import org.openscience.cdk.formula.IsotopePatternGenerator;
import org.openscience.cdk.formula.IsotopePatternManipulator;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.ILoggingTool;
import org.openscience.cdk.tools.LoggingToolFactory;

/**
 * This class can generate a list of isotopes for molecular formula.
 * Uses CDK
 */
public class IsotopeCalculator {

  /**
   * Loaded once in the constructor; if Isotopes.getInstance throws, the stack trace is printed and
   * this stays null.
   */
  private IsotopeFactory isotopeFactory;
  private ILoggingTool logger = LoggingToolFactory.createLoggingTool(IsotopePatternGenerator.class);

  /**
   * Relative threshold on a 0–1 scale, applied after filterByIntensity rescales the tallest peak
   * to 1, so 0.1 keeps peaks of at least 10% of the maximum.
   */
  private double minIntensity = 0.1;
  /**
   * Percent abundance of 13C; 12C is given 100 minus this, so 1.07 yields 98.93 for 12C.
   */
  private double c13Abundance = 1.07;//Default
  
  public IsotopeCalculator() {
    this(0.1, 1.07);
  }

  public IsotopeCalculator(double minIntensity) {
    this(minIntensity, 1.07);
  }

  public IsotopeCalculator(double minIntensity, double c13Abundance) {
    this.minIntensity = minIntensity;
    this.c13Abundance = c13Abundance;
    try {
      this.isotopeFactory = Isotopes.getInstance();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    logger.info("Generating all Isotope structures with IsotopeGenerator");
  }

  /**
   * Compute the natural abundance isotopomers for an IMolecularFormula (Sorted
   * by mass).
   *
   * @param formula formula
   * @return IsotopePattern
   */
  public IsotopePattern getIsotopes(IMolecularFormula formula) {
    if (formula == null) {
      return null;
    }

    IsotopePattern pattern = null;
    for (IIsotope isotope : formula.isotopes()) {
      int count = formula.getIsotopeCount(isotope);
      // A fixed mass number is folded in at 100%, so it only shifts masses; otherwise the full
      // distribution is folded in once per atom, e.g. C2 convolves carbon twice.
      if (isotope.getMassNumber() != null) {
        // get major isotope with specified mass number
        IIsotope major = isotopeFactory.getIsotope(isotope.getSymbol(), isotope.getMassNumber());
        for (int i = 0; i < count; i++) {
          pattern = convolveIsotope(pattern, major);
        }
      } else {
        for (int i = 0; i < count; i++) {
          pattern = convolveElement(pattern, isotope.getSymbol());
        }
      }
    }

    // filterByIntensity keeps entry 0 without a threshold check, so the intensity sort must come
    // first to put the top peak there; the mass sort comes last for the caller.
    pattern = IsotopePatternManipulator.sortAndNormalizedByIntensity(pattern);
    pattern = filterByIntensity(pattern, minIntensity);
    return IsotopePatternManipulator.sortByMass(pattern);
  }

  private IsotopePattern convolveElement(IsotopePattern pattern, String symbol) {
    IIsotope[] elemIsotopes = isotopeFactory.getIsotopes(symbol);
    if (elemIsotopes == null) {
      return pattern;
    }
    if (elemIsotopes.length == 0) {
      return pattern;
    }
    // mass -> summed intensity of the convolved pattern
    Map<Double, Double> isotopePattern = new HashMap<Double, Double>();
    IsotopePattern isotopesToConvolute = new IsotopePattern();

    for (int i = 0; i < elemIsotopes.length; i++) {
      double mass = elemIsotopes[i].getExactMass();
      double intensity = elemIsotopes[i].getNaturalAbundance();

      //Solve Carbon Isotopes
      if (elemIsotopes[i].getSymbol().equals("C")) {
        // Only 12C and 13C are overridden; any other carbon isotope keeps the factory abundance.
        if (elemIsotopes[i].getMassNumber() == 12) {
          intensity = 100d - c13Abundance;
        }
        if (elemIsotopes[i].getMassNumber() == 13) {
          intensity = c13Abundance;
        }
      }

      isotopesToConvolute.addIsotope(new IsotopeContainer(mass, intensity));
    }

    IsotopePattern result = null;

    // otherwise perform the convolution
    if (pattern == null) {
      // For the first atom there is nothing to convolve with, so the element's distribution itself
      // becomes the pattern.
      result = isotopesToConvolute;
    } else {
      for (int i = 0; i < pattern.getNumberOfIsotopes(); i++) {
        double pI = pattern.getIsotopes().get(i).getIntensity();
        if (pI != 0) {
          for (int j = 0; j < isotopesToConvolute.getNumberOfIsotopes(); j++) {
            double isoA = isotopesToConvolute.getIsotopes().get(j).getIntensity();
            double patMass = pattern.getIsotopes().get(i).getMass();
            if (isoA == 0) {
              continue;
            }
            // The 0.01 factor keeps intensities on the percent scale, e.g. two 12C atoms give
            // 98.93 * 98.93 * 0.01 ≈ 97.87.
            double intensity = pI * isoA * 0.01;
            double mass = patMass + isotopesToConvolute.getIsotopes().get(j).getMass();
            // findMatchingMass returns an existing key within tolerance, or 0 when none matches;
            // unless a key of exactly 0 exists, containsKey then fails and the mass is stored as a
            // new entry. A merged entry keeps the first mass seen.
            double key = findMatchingMass(isotopePattern.keySet(), mass);
            if (isotopePattern.containsKey(key)) {
              intensity += isotopePattern.get(key);
              mass = key;
            }
            // Products below 1e-10 are dropped to keep the pattern from growing with negligible
            // peaks.
            if (intensity > 0.0000000001) {
              isotopePattern.put(mass, intensity);
            }
            intensity = 0;
          }
        }
      }

      // HashMap iteration order is unspecified, so this pattern is unordered until getIsotopes
      // sorts it.
      Iterator<Double> masses = isotopePattern.keySet().iterator();
      result = new IsotopePattern();
      while (masses.hasNext()) {
        double mass = masses.next();
        result.addIsotope(new IsotopeContainer(mass, isotopePattern.get(mass)));
      }
    }
    return result;
  }

  private IsotopePattern convolveIsotope(IsotopePattern pattern, IIsotope isotope) {
    if (isotope == null) {
      return pattern; // nothing even happened to previous pattern
    }

    // schedule for addition
    Map<Double, Double> isotopePattern = new HashMap<Double, Double>();
    IsotopePattern isotopesToConvolute = new IsotopePattern();
    double mass = isotope.getExactMass();
    // Intensity 100 makes pI * 100 * 0.01 equal pI, so convolving a fixed isotope leaves
    // intensities unchanged.
    double intensity = 100;

    isotopesToConvolute.addIsotope(new IsotopeContainer(mass, intensity));

    IsotopePattern result = null;

    // otherwise perform the convolution
    if (pattern == null) {
      result = isotopesToConvolute;
    } else {
      for (int i = 0; i < pattern.getNumberOfIsotopes(); i++) {
        double pI = pattern.getIsotopes().get(i).getIntensity();
        if (pI != 0) {
          for (int j = 0; j < isotopesToConvolute.getNumberOfIsotopes(); j++) {
            double isoA = isotopesToConvolute.getIsotopes().get(j).getIntensity();
            double patMass = pattern.getIsotopes().get(i).getMass();
            if (isoA == 0) {
              continue;
            }
            intensity = pI * isoA * 0.01;
            mass = patMass + isotopesToConvolute.getIsotopes().get(j).getMass();
            double key = findMatchingMass(isotopePattern.keySet(), mass);
            if (isotopePattern.containsKey(key)) {
              intensity += isotopePattern.get(key);
              mass = key;
            }
            if (intensity > 0.0000000001) {
              isotopePattern.put(mass, intensity);
            }

            intensity = 0;
          }
        }
      }

      Iterator<Double> masses = isotopePattern.keySet().iterator();
      result = new IsotopePattern();
      while (masses.hasNext()) {
        mass = masses.next();
        result.addIsotope(new IsotopeContainer(mass, isotopePattern.get(mass)));
      }
    }
    return result;
  }

  /**
   * Finds equal masses from different isotopic structures.
   *
   * @param masses masses
   * @param actualMass actualMass
   * @return mass
   */
  private double findMatchingMass(Set<Double> masses, double actualMass) {
    // The float literal widens to about 0.00005 Da; the first key in set order within this
    // distance wins.
    double mError = 0.00005f;
    for (Double mass : masses) {
      if (Math.abs(mass - actualMass) < mError) {
        return mass;
      }
    }
    return 0;
  }

  /**
   * Rescales the containers of p in place so the tallest peak becomes 1.0, clamping negatives to
   * 0, then copies entries meeting the threshold into a new pattern.
   */
  private IsotopePattern filterByIntensity(IsotopePattern p, double intensity) {
    double max = 0d;
    for (IsotopeContainer container : p.getIsotopes()) {
      double cI = container.getIntensity();
      if (cI > max) {
        max = cI;
      }
    }
    // calculate relative abundances (in case they aren't already set)
    for (IsotopeContainer container : p.getIsotopes()) {
      double cI = container.getIntensity();
      cI = cI / max;
      if(cI < 0){
        cI = 0;
      }
      container.setIntensity(cI);
    }
    IsotopePattern pattern = new IsotopePattern();
    // Entry 0 becomes the monoisotope regardless of its intensity; only the later entries are
    // filtered.
    pattern.setMonoIsotope(new IsotopeContainer(p.getIsotopes().get(0).getMass(), p.getIsotopes().get(0).getIntensity()));
    for (int i = 1; i < p.getNumberOfIsotopes(); i++) {
      if (p.getIsotopes().get(i).getIntensity() >= intensity) {
        pattern.addIsotope(new IsotopeContainer(p.getIsotopes().get(i).getMass(), p.getIsotopes().get(i).getIntensity()));
      }
    }
    return pattern;
  }
}
