/*
 * Defines untargeted peak-picking settings (label incorporation, mass tolerance, retention time
 * window, smoothing, peak splitting and integration, intensity and correlation cutoffs) as
 * parameters stored in a Java Preferences node named by the settings key. Each key therefore keeps
 * its own saved values. The public constructor registers the core parameters from stored values or
 * defaults, and subclasses may add three MS/MS extraction parameters through
 * addMSMSExtractionParameters. loadPreferences and savePreferences read and write by label through
 * the same node, and both also address the MS/MS parameters, so those must be registered before
 * either is called.
 */
package com.solleren.clusterfinder.main.config.modules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.CollectionParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.config.parameters.RangeParameter;
import com.solleren.clusterfinder.utils.Range;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

/**
 * This parameter set contains settings for untargeted peak picking and can serve as a base for
 * other parameter sets; each one stores its preferences in the node named by its settings key.
 * 
 */
public class FeatureSearchParameterSet extends ParameterSet {

  private static final long serialVersionUID = -3425326120086355421L;

  /**
   * These labels double as preference keys, so renaming one drops its saved value. RT_MIN and
   * RT_MAX are keys only; they hold the two ends of the RT_RANGE value.
   */
  public static final String C13_PERCENT_CONTROL = "% [13C] incorporation in control";
  public static final String C13_PERCENT_SAMPLE = "% [13C] incorporation in sample";
  public static final String MASS_ERROR_PPM = "M/Z tolerance, ppm";
  public static final String ENABLE_RT_LIMITS =
      "Limit retention time range (uncheck to use full range)";
  public static final String RT_RANGE = "RT range";
  public static final String RT_MIN = "RT min";
  public static final String RT_MAX = "RT max";
  public static final String SIGNAL_TO_NOISE_CUTOFF = "Signal to noise cutoff";
  public static final String FILTER_WIDTH =
      "Chromatogram smoothing (Weighted Moving Average) filter width, scans";
  public static final String PEAK_VALLEY_CUTOFF =
      "Relative intensity cutoff for splitting overlapping peaks (0.00 - 1.00)";
  public static final String PEAK_INTEGRATION_HEIGHT_FRACTION =
      "Peak integration limits, fraction of apex height (0.00 - 1.00, 0 = whole peak)";
  public static final String ISOTOPE_CORRELATION_CUTOFF =
      "Peak shape correlation cutoff for isotopes  (0.00 - 1.00)";

  public static final String MINIMUM_BASE_PEAK_INTENSITY = "Minimum base peak intensity for the feature";
  public static final String NOISE_LEVEL = "Exclude peaks below intensity";

  public static final String MSMS_ISOLATION_WINDOW = "Precursor isolation window, Da";
  public static final String MSMS_RELATIVE_INTENSITY_CUTOOF = "Relative intensity cutoff for MSMS lookup (0.00 - 1.00)";
  public static final String MSMS_PRECURSOR_MASS_ERROR_PPM = "MSMS precursor M/Z tolerance, ppm";

  /**
   * Transient and ignored for JSON, so it is null after deserialization; loadPreferences and
   * savePreferences re-fetch the node from preferencesClassName before use.
   */
  @JsonIgnore protected transient Preferences preferences;

  /**
   * Shared by several parameters, so changing its pattern changes how all of them display.
   */
  protected DecimalFormat simpleDecimalFormat;
  /**
   * Set only by the public constructor; the protected constructor leaves it null.
   */
  private String preferencesClassName;

  /**
   * Leaves preferences, simpleDecimalFormat and preferencesClassName unset and adds no parameters,
   * so a subclass using it must set up its own node, format and parameters.
   */
  protected FeatureSearchParameterSet() {
    // for the sub-classes
  }

  public FeatureSearchParameterSet(SettingsClassMap settingsKey) {
    super(settingsKey);

    preferencesClassName = settingsKey.getName();
    // One node per settings key, so subclasses built with different keys read and write separate
    // stored values.
    preferences = Preferences.userRoot().node(preferencesClassName);

    // With minimum integer digits set to 1, 0.7 prints as 0.7 rather than .7; at most two decimals
    // are shown, so 0.333 prints as 0.33.
    simpleDecimalFormat = new DecimalFormat("##.##");
    simpleDecimalFormat.setMinimumIntegerDigits(1);

    addParameter(new DoubleParameter(C13_PERCENT_CONTROL,
        preferences.getDouble(C13_PERCENT_CONTROL, 95), false, simpleDecimalFormat));
    addParameter(new DoubleParameter(C13_PERCENT_SAMPLE,
        preferences.getDouble(C13_PERCENT_SAMPLE, 5), false, simpleDecimalFormat));

    addParameter(new DoubleParameter(MASS_ERROR_PPM,
        preferences.getDouble(MASS_ERROR_PPM, 15.0), false,
        ClusterFinderConfiguration.getPpmFormat()));
    addParameter(new BooleanParameter(ENABLE_RT_LIMITS,
        preferences.getBoolean(ENABLE_RT_LIMITS, false), false));
    // The range is stored as two separate doubles; when neither is present, the range is 0 to 0.
    Range defaultRange =
        new Range(preferences.getDouble(RT_MIN, 0), preferences.getDouble(RT_MAX, 0));
    addParameter(new RangeParameter(RT_RANGE, defaultRange, false));
    // The choices are the 28 boxed integers 3 through 30; the stored width, or the default 3, is
    // passed as the current value.
    Object widthChoices[] = IntStream.rangeClosed(3, 30).boxed().toArray();
    addParameter(new CollectionParameter(FILTER_WIDTH, Arrays.asList(widthChoices),
        preferences.getInt(FILTER_WIDTH, 3), false));

    // A US-locale number format keeps the decimal separator a dot whatever the system locale is.
    addParameter(new DoubleParameter(PEAK_VALLEY_CUTOFF,
        preferences.getDouble(PEAK_VALLEY_CUTOFF, 0.7), false,
        NumberFormat.getNumberInstance(Locale.US)));
    addParameter(new DoubleParameter(PEAK_INTEGRATION_HEIGHT_FRACTION,
        preferences.getDouble(PEAK_INTEGRATION_HEIGHT_FRACTION, 0.2), false,
        NumberFormat.getNumberInstance(Locale.US)));

    addParameter(new IntegerParameter(MINIMUM_BASE_PEAK_INTENSITY, 
        preferences.getInt(MINIMUM_BASE_PEAK_INTENSITY, 30000), false,
        NumberFormat.getNumberInstance(Locale.US)));
    addParameter(new IntegerParameter(NOISE_LEVEL, 
        preferences.getInt(NOISE_LEVEL, 10000), false,
        NumberFormat.getNumberInstance(Locale.US)));
    
    addParameter(new DoubleParameter(SIGNAL_TO_NOISE_CUTOFF,
        preferences.getDouble(SIGNAL_TO_NOISE_CUTOFF, 1.5), false, simpleDecimalFormat));
    addParameter(new DoubleParameter(ISOTOPE_CORRELATION_CUTOFF,
        preferences.getDouble(ISOTOPE_CORRELATION_CUTOFF, 0.7), false, simpleDecimalFormat));
    
  }
  
  /**
   * Not called by the constructor here. It reads from preferences and uses simpleDecimalFormat, so
   * it must run after both are set, as the public constructor does.
   */
  protected void addMSMSExtractionParameters() {
    addParameter(new DoubleParameter(MSMS_ISOLATION_WINDOW,
        preferences.getDouble(MSMS_ISOLATION_WINDOW, 0.2), false,
        ClusterFinderConfiguration.getPpmFormat()));
    
    addParameter(new DoubleParameter(MSMS_PRECURSOR_MASS_ERROR_PPM,
        preferences.getDouble(MSMS_PRECURSOR_MASS_ERROR_PPM, 50), false,
        ClusterFinderConfiguration.getPpmFormat()));
    addParameter(new DoubleParameter(MSMS_RELATIVE_INTENSITY_CUTOOF,
        preferences.getDouble(MSMS_RELATIVE_INTENSITY_CUTOOF, 0.3), false, simpleDecimalFormat));
  }


  /**
   * Overwrites the values of already registered parameters from the node, using the same fallbacks
   * as the constructor.
   */
  @Override
  public void loadPreferences() {
    preferences = Preferences.userRoot().node(preferencesClassName);

    getParameter(MASS_ERROR_PPM)
    .setValue(preferences.getDouble(MASS_ERROR_PPM, 15.0));
    getParameter(ENABLE_RT_LIMITS)
    .setValue(preferences.getBoolean(ENABLE_RT_LIMITS, false));
    // Builds a new Range from the two stored ends, the same way the constructor does.
    Range defaultRange =
        new Range(preferences.getDouble(RT_MIN, 0), preferences.getDouble(RT_MAX, 0));
    getParameter(RT_RANGE).setValue(defaultRange);

    getParameter(MINIMUM_BASE_PEAK_INTENSITY).setValue(preferences.getInt(MINIMUM_BASE_PEAK_INTENSITY, 30000));
    getParameter(NOISE_LEVEL).setValue(preferences.getInt(NOISE_LEVEL, 10000));
    getParameter(SIGNAL_TO_NOISE_CUTOFF).setValue(preferences.getDouble(SIGNAL_TO_NOISE_CUTOFF, 1.5));
    // The width is read as an int and set as a boxed Integer, matching the Integer choices of the
    // collection.
    getParameter(FILTER_WIDTH).setValue(preferences.getInt(FILTER_WIDTH, 3));
    getParameter(PEAK_VALLEY_CUTOFF).setValue(preferences.getDouble(PEAK_VALLEY_CUTOFF, 0.7));
    getParameter(PEAK_INTEGRATION_HEIGHT_FRACTION).setValue(preferences.getDouble(PEAK_INTEGRATION_HEIGHT_FRACTION, 0.2));
    getParameter(ISOTOPE_CORRELATION_CUTOFF).setValue(preferences.getDouble(ISOTOPE_CORRELATION_CUTOFF, 0.7));
    
    // These three parameters exist only after addMSMSExtractionParameters has run, and this method
    // relies on that.
    getParameter(MSMS_ISOLATION_WINDOW).setValue(preferences.getDouble(MSMS_ISOLATION_WINDOW, 0.2));
    getParameter(MSMS_PRECURSOR_MASS_ERROR_PPM).setValue(preferences.getDouble(MSMS_PRECURSOR_MASS_ERROR_PPM, 50));
    getParameter(MSMS_RELATIVE_INTENSITY_CUTOOF).setValue(preferences.getDouble(MSMS_RELATIVE_INTENSITY_CUTOOF, 0.3));
  }

  /**
   * Casts each value to the type its put call needs. A value of another type throws
   * ClassCastException, and a null value throws when it is unboxed.
   */
  @Override
  public void savePreferences() {
    preferences = Preferences.userRoot().node(preferencesClassName);

    preferences.putDouble(MASS_ERROR_PPM,
        (Double) getParameter(MASS_ERROR_PPM).getValue());
    preferences.putBoolean(ENABLE_RT_LIMITS,
        (Boolean) getParameter(ENABLE_RT_LIMITS).getValue());

    // The range is split into its min and max so the constructor and loadPreferences can rebuild
    // it from two doubles.
    Range value = (Range) getParameter(RT_RANGE).getValue();
    preferences.putDouble(RT_MIN, value.getMin());
    preferences.putDouble(RT_MAX, value.getMax());

    preferences.putInt(MINIMUM_BASE_PEAK_INTENSITY,
        (Integer) getParameter(MINIMUM_BASE_PEAK_INTENSITY).getValue());
    preferences.putInt(NOISE_LEVEL,
        (Integer) getParameter(NOISE_LEVEL).getValue());
    preferences.putDouble(SIGNAL_TO_NOISE_CUTOFF,
        (Double) getParameter(SIGNAL_TO_NOISE_CUTOFF).getValue());
    // The collection value must be an Integer, as the widths 3 to 30 are, for this cast to
    // succeed.
    preferences.putInt(FILTER_WIDTH,
        (Integer) getParameter(FILTER_WIDTH).getValue());
    preferences.putDouble(PEAK_VALLEY_CUTOFF,
        (Double) getParameter(PEAK_VALLEY_CUTOFF).getValue());
    preferences.putDouble(PEAK_INTEGRATION_HEIGHT_FRACTION,
        (Double) getParameter(PEAK_INTEGRATION_HEIGHT_FRACTION).getValue());
    preferences.putDouble(ISOTOPE_CORRELATION_CUTOFF,
        (Double) getParameter(ISOTOPE_CORRELATION_CUTOFF).getValue());
    
    // These writes need the MS/MS parameters added by addMSMSExtractionParameters, just as
    // loadPreferences does.
    preferences.putDouble(MSMS_ISOLATION_WINDOW,
        (Double) getParameter(MSMS_ISOLATION_WINDOW).getValue());
    preferences.putDouble(MSMS_PRECURSOR_MASS_ERROR_PPM,
        (Double) getParameter(MSMS_PRECURSOR_MASS_ERROR_PPM).getValue());
    preferences.putDouble(MSMS_RELATIVE_INTENSITY_CUTOOF,
        (Double) getParameter(MSMS_RELATIVE_INTENSITY_CUTOOF).getValue());
  }
}
