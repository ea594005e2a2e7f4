/*
 * Holds the compound identification settings (library, database and formula search tolerances and
 * switches, MS/MS cutoffs and allowed elements) as parameters backed by one Java Preferences node
 * under the user root. The constructor registers each parameter with its stored value, or a
 * literal default when nothing is stored. loadPreferences later overwrites those same parameters
 * from the node, and savePreferences writes their current values back. Each label string doubles
 * as the preference key, so both methods look parameters up by label and depend on the constructor
 * having registered them first.
 */
package com.solleren.clusterfinder.main.config.modules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ElementLimitsParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.prefs.Preferences;

/**
 * Parameter set for compound identification
 * 
 */
public class CompoundIdentificationParameterSet extends ParameterSet {
  private static final long serialVersionUID = 1334064693285919620L;

  /**
   * Each label below is both the displayed parameter name and the key its value is stored under.
   * Renaming one leaves previously saved values unreachable, so the default is used instead.
   * Preferences also rejects keys longer than 80 characters.
   */
  public static final String USE_CUSTOM_LIBRARY = "Use selected custom libraries for compound identification";
  public static final String RT_TOLERANCE = "RT tolerance for library search, min";
  public static final String IGNORE_LIBRARY_RT = "Ignore RT for library search";
  public static final String COLOCATE_ADDUCTS = "Co-locate different forms of the same compound";
  public static final String MZ_TOLERANCE = "M/Z tolerance for library/database search, ppm";
  public static final String SEARCH_COMPOUND_DATABASE = "Search compound database (accurate mass + #C)";
  public static final String GENERATE_FORMULAS = "Generate formulas for unidentified compounds";
  public static final String FORMULA_MZ_TOLERANCE = "M/Z tolerance for formula generator, ppm";
  public static final String VALIDATE_FORMULAS = "Remove unplausible formulas";
  public static final String MSMS_PRECURSOR_MZ_TOLERANCE = "MSMS precursor M/Z tolerance, ppm";
  public static final String MSMS_HEIGHT_CUTOFF_PERCENT = "MS/MS peak height cutoff, % of base peak";
  public static final String ELEMENT_LIMITS = "Elements allowed in generated formulas";
  /**
   * These two constants are used both in the constructor and in loadPreferences, so their
   * fallbacks match on first creation and on reload. The other defaults are literals repeated in
   * both places and must be changed together.
   */
  private static final double DEFAULT_MSMS_PRECURSOR_MZ_TOLERANCE = 20;
  private static final double DEFAULT_MSMS_HEIGHT_CUTOFF_PERCENT = 10;
  /**
   * Shows at most one decimal digit and at least one integer digit; for example, 10 prints as 10
   * and 12.34 as 12.3.
   */
  private static final NumberFormat PERCENT_FORMAT = new DecimalFormat("##0.#");

  /**
   * Excluded from Java and JSON serialization, so it is null after deserialization;
   * loadPreferences and savePreferences therefore fetch the node again before using it.
   */
  @JsonIgnore private transient Preferences preferences;
  /**
   * Path of the preference node, relative to the user root; changing it hides all earlier saved
   * settings.
   */
  private static final String CLASS_NAME = "clusterfinder.main.config.CompoundIdentificationParameterSet";

  /**
   * Each value is looked up in the node first and falls back to the literal default when the key
   * is absent.
   */
  public CompoundIdentificationParameterSet() {
    super(SettingsClassMap.COMPOUND_ID);
    preferences = Preferences.userRoot().node(CompoundIdentificationParameterSet.CLASS_NAME);

    addParameter(new DoubleParameter(MZ_TOLERANCE,
        preferences.getDouble(MZ_TOLERANCE, 20), false, ClusterFinderConfiguration.getPpmFormat()));
    addParameter(new DoubleParameter(RT_TOLERANCE, preferences.getDouble(RT_TOLERANCE, 0.15),
        false, ClusterFinderConfiguration.getRtFormat()));
    addParameter(new BooleanParameter(IGNORE_LIBRARY_RT,
        preferences.getBoolean(IGNORE_LIBRARY_RT, true), false));

    addParameter(new BooleanParameter(COLOCATE_ADDUCTS,
        preferences.getBoolean(COLOCATE_ADDUCTS, true), true));

    addParameter(new BooleanParameter(USE_CUSTOM_LIBRARY,
        preferences.getBoolean(USE_CUSTOM_LIBRARY, true), false));
    addParameter(new BooleanParameter(SEARCH_COMPOUND_DATABASE,
        preferences.getBoolean(SEARCH_COMPOUND_DATABASE, true), false));

    addParameter(new BooleanParameter(GENERATE_FORMULAS,
        preferences.getBoolean(GENERATE_FORMULAS, true), false));
    addParameter(new DoubleParameter(FORMULA_MZ_TOLERANCE,
        preferences.getDouble(FORMULA_MZ_TOLERANCE, 5), false,
        ClusterFinderConfiguration.getPpmFormat()));
    addParameter(new BooleanParameter(VALIDATE_FORMULAS,
        preferences.getBoolean(VALIDATE_FORMULAS, true), false));

    addParameter(new DoubleParameter(MSMS_PRECURSOR_MZ_TOLERANCE,
        preferences.getDouble(MSMS_PRECURSOR_MZ_TOLERANCE, DEFAULT_MSMS_PRECURSOR_MZ_TOLERANCE),
        false, ClusterFinderConfiguration.getPpmFormat()));
    addParameter(new DoubleParameter(MSMS_HEIGHT_CUTOFF_PERCENT,
        preferences.getDouble(MSMS_HEIGHT_CUTOFF_PERCENT, DEFAULT_MSMS_HEIGHT_CUTOFF_PERCENT),
        false, PERCENT_FORMAT));

    // When nothing is stored, get returns its null default, which is handed to ElementLimit.decode
    // unchanged.
    addParameter(new ElementLimitsParameter(ELEMENT_LIMITS,
        ElementLimit.decode(preferences.get(ELEMENT_LIMITS, null)), false));
  }


  /**
   * Sets new values on the parameters the constructor registered, found by label. A key missing
   * from the node yields the same default the constructor uses, so a reload without saved data
   * restores the initial state.
   */
  @Override
  public void loadPreferences() {
    preferences = Preferences.userRoot().node(CompoundIdentificationParameterSet.CLASS_NAME);

    getParameter(MZ_TOLERANCE)
        .setValue(preferences.getDouble(MZ_TOLERANCE, 20));
    getParameter(RT_TOLERANCE)
        .setValue(preferences.getDouble(RT_TOLERANCE, 0.15));
    getParameter(USE_CUSTOM_LIBRARY)
        .setValue(preferences.getBoolean(USE_CUSTOM_LIBRARY, true));
    getParameter(IGNORE_LIBRARY_RT)
        .setValue(preferences.getBoolean(IGNORE_LIBRARY_RT, true));

    getParameter(COLOCATE_ADDUCTS)
        .setValue(preferences.getBoolean(COLOCATE_ADDUCTS, true));

    getParameter(SEARCH_COMPOUND_DATABASE)
        .setValue(preferences.getBoolean(SEARCH_COMPOUND_DATABASE, true));

    getParameter(GENERATE_FORMULAS)
        .setValue(preferences.getBoolean(GENERATE_FORMULAS, true));
    getParameter(FORMULA_MZ_TOLERANCE)
        .setValue(preferences.getDouble(FORMULA_MZ_TOLERANCE, 5));
    getParameter(VALIDATE_FORMULAS)
        .setValue(preferences.getBoolean(VALIDATE_FORMULAS, true));

    getParameter(MSMS_PRECURSOR_MZ_TOLERANCE).setValue(
        preferences.getDouble(MSMS_PRECURSOR_MZ_TOLERANCE, DEFAULT_MSMS_PRECURSOR_MZ_TOLERANCE));
    getParameter(MSMS_HEIGHT_CUTOFF_PERCENT).setValue(
        preferences.getDouble(MSMS_HEIGHT_CUTOFF_PERCENT, DEFAULT_MSMS_HEIGHT_CUTOFF_PERCENT));

    // savePreferences stores this parameter as the text from getStringValue, so decode must accept
    // that text for the limits to round-trip.
    getParameter(ELEMENT_LIMITS)
        .setValue(ElementLimit.decode(preferences.get(ELEMENT_LIMITS, null)));

  }

  /**
   * Casts each value to the type its put call needs. A value of another type throws
   * ClassCastException, and a null value throws when it is unboxed. The element limits are stored
   * as text rather than as a number or flag.
   */
  @Override
  public void savePreferences() {
    preferences = Preferences.userRoot().node(CompoundIdentificationParameterSet.CLASS_NAME);

    preferences.putDouble(MZ_TOLERANCE,
        (Double) getParameter(MZ_TOLERANCE).getValue());
    preferences.putDouble(RT_TOLERANCE,
        (Double) getParameter(RT_TOLERANCE).getValue());
    preferences.putBoolean(USE_CUSTOM_LIBRARY,
        (Boolean) getParameter(USE_CUSTOM_LIBRARY).getValue());
    preferences.putBoolean(IGNORE_LIBRARY_RT,
        (Boolean) getParameter(IGNORE_LIBRARY_RT).getValue());

    preferences.putBoolean(COLOCATE_ADDUCTS,
        (Boolean) getParameter(COLOCATE_ADDUCTS).getValue());

    preferences.putBoolean(SEARCH_COMPOUND_DATABASE,
        (Boolean) getParameter(SEARCH_COMPOUND_DATABASE).getValue());

    preferences.putBoolean(GENERATE_FORMULAS,
        (Boolean) getParameter(GENERATE_FORMULAS).getValue());
    preferences.putDouble(FORMULA_MZ_TOLERANCE,
        (Double) getParameter(FORMULA_MZ_TOLERANCE).getValue());
    preferences.putBoolean(VALIDATE_FORMULAS,
        (Boolean) getParameter(VALIDATE_FORMULAS).getValue());

    preferences.putDouble(MSMS_PRECURSOR_MZ_TOLERANCE,
        (Double) getParameter(MSMS_PRECURSOR_MZ_TOLERANCE).getValue());
    preferences.putDouble(MSMS_HEIGHT_CUTOFF_PERCENT,
        (Double) getParameter(MSMS_HEIGHT_CUTOFF_PERCENT).getValue());
    preferences.put(ELEMENT_LIMITS,
        ((ElementLimitsParameter) getParameter(ELEMENT_LIMITS)).getStringValue());
  }



}
