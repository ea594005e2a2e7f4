/*
 * Holds the settings for the untargeted IROA search, built on the feature-search parameter set.
 * The constructor adds maximal charge, isotope-pattern score, C12/C13 envelope shift, peak-width
 * range, RT and m/z binning windows and two S1 scan settings, then the inherited MS/MS extraction
 * parameters. Each value is seeded from the inherited preferences store with the default that
 * loadPreferences reapplies after the parent has loaded. The peak-width range has no single
 * preferences entry; it is stored as two doubles under PW_MIN and PW_MAX and rebuilt into a Range
 * on load. Load and save also cover the two inherited [13C] incorporation percentages.
 */
package com.solleren.clusterfinder.main.config.modules;

import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.RangeParameter;
import com.solleren.clusterfinder.utils.Range;

/**
 * Parameters for the untargeted IROA search
 */
public class UntargetedIROAParameterSet extends FeatureSearchParameterSet {

    private static final long serialVersionUID = -8008932921960969426L;
    public static final String MIN_ISOTOPE_PATTERN_SCORE = "Minimal score for isotope pattern quality (0-100)";
    public static final String MAXIMAL_CHARGE = "Maximal charge to report";
    public static final String MAX_C12_C13_PEAK_SHIFT = "Max. shift between C12 and C13 envelopes, min";
    public static final String PEAK_WIDTH_RANGE = "Peak width range, min";
    /**
     * Used only as preferences keys for the two ends of the peak-width range, never as parameter
     * labels.
     */
    public static final String PW_MIN = "PW min";
    public static final String PW_MAX = "PW max";
    public static final String BINNING_WINDOW = "RT window for peak binning, min";
    public static final String BINNING_MZ_WINDOW = "M/Z window for peak binning, ppm";
    public static final String S1_FLANKING_SCANS = "S1 scan width, scans either side of apex";
    public static final String S1_COELUTION_RT_TOLERANCE = "S1 co-elution RT tolerance, min";
    /**
     * Shared by the constructor and loadPreferences so both apply the same default; the other
     * defaults in this class are repeated as literals and must be kept in step by hand.
     */
    public static final int DEFAULT_S1_FLANKING_SCANS = 2;
    public static final double DEFAULT_S1_COELUTION_RT_TOLERANCE = 0.05;

    public UntargetedIROAParameterSet() {
        super(SettingsClassMap.UNTARGETED_IROA);
        // Charge is limited to 1–3 with default 2, and the bounds are set before the parameter is
        // registered.
        IntegerParameter chargeParameter = new IntegerParameter(MAXIMAL_CHARGE, preferences.getInt(MAXIMAL_CHARGE, 2), false);
        chargeParameter.setMin(1);
        chargeParameter.setMax(3);
        addParameter(chargeParameter);
        addParameter(new DoubleParameter(MIN_ISOTOPE_PATTERN_SCORE, preferences.getDouble(MIN_ISOTOPE_PATTERN_SCORE, 75.0), false, simpleDecimalFormat));
        addParameter(new DoubleParameter(MAX_C12_C13_PEAK_SHIFT, preferences.getDouble(MAX_C12_C13_PEAK_SHIFT, .1), false,
                ClusterFinderConfiguration.getRtFormat()));
        // Each end falls back independently, so with nothing stored the range is 0.05 to 0.5, and
        // with only PW_MAX stored as 1.0 it is 0.05 to 1.0.
        Range range = new Range(preferences.getDouble(PW_MIN, 0.05), preferences.getDouble(PW_MAX, 0.5));
        addParameter(new RangeParameter(PEAK_WIDTH_RANGE, range, false));

        addParameter(new DoubleParameter(BINNING_WINDOW, preferences.getDouble(BINNING_WINDOW, 0.2), false,
                ClusterFinderConfiguration.getRtFormat()));
        addParameter(new DoubleParameter(BINNING_MZ_WINDOW, preferences.getDouble(BINNING_MZ_WINDOW, 20), false,
                ClusterFinderConfiguration.getRtFormat()));
        // Flanking scans are bounded to 0–20 and default to DEFAULT_S1_FLANKING_SCANS.
        IntegerParameter s1WidthParameter = new IntegerParameter(S1_FLANKING_SCANS,
                preferences.getInt(S1_FLANKING_SCANS, DEFAULT_S1_FLANKING_SCANS), false);
        s1WidthParameter.setMin(0);
        s1WidthParameter.setMax(20);
        addParameter(s1WidthParameter);
        addParameter(new DoubleParameter(S1_COELUTION_RT_TOLERANCE,
                preferences.getDouble(S1_COELUTION_RT_TOLERANCE, DEFAULT_S1_COELUTION_RT_TOLERANCE), false,
                ClusterFinderConfiguration.getRtFormat()));

        addMSMSExtractionParameters();
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        // The literal 75 widens to the double 75.0, matching the constructor default.
        getParameter(MIN_ISOTOPE_PATTERN_SCORE).setValue(preferences.getDouble(MIN_ISOTOPE_PATTERN_SCORE, 75));
        getParameter("% [13C] incorporation in control").setValue(preferences.getDouble("% [13C] incorporation in control", 95));
        // On reload the sample incorporation defaults to 5, unlike the targeted set's 1.1; this
        // class's constructor does not set this parameter itself.
        getParameter("% [13C] incorporation in sample").setValue(preferences.getDouble("% [13C] incorporation in sample", 5));
        getParameter(MAXIMAL_CHARGE).setValue(preferences.getInt(MAXIMAL_CHARGE, 2));
        getParameter(MAX_C12_C13_PEAK_SHIFT).setValue(preferences.getDouble(MAX_C12_C13_PEAK_SHIFT, .1));
        getParameter(BINNING_WINDOW).setValue(preferences.getDouble(BINNING_WINDOW, 0.2));
        getParameter(BINNING_MZ_WINDOW).setValue(preferences.getDouble(BINNING_MZ_WINDOW, 20));
        getParameter(S1_FLANKING_SCANS).setValue(preferences.getInt(S1_FLANKING_SCANS, DEFAULT_S1_FLANKING_SCANS));
        getParameter(S1_COELUTION_RT_TOLERANCE).setValue(preferences.getDouble(S1_COELUTION_RT_TOLERANCE, DEFAULT_S1_COELUTION_RT_TOLERANCE));

        // A new Range is built from the two stored ends and replaces the current value instead of
        // modifying it.
        Range range = new Range(preferences.getDouble(PW_MIN, 0.05), preferences.getDouble(PW_MAX, 0.5));
        getParameter(PEAK_WIDTH_RANGE).setValue(range);
    }

    @Override
    public void savePreferences() {
        super.savePreferences();
        preferences.putDouble(MIN_ISOTOPE_PATTERN_SCORE, (Double) getParameter(MIN_ISOTOPE_PATTERN_SCORE).getValue());
        preferences.putDouble("% [13C] incorporation in control", (Double) getParameter("% [13C] incorporation in control").getValue());
        preferences.putDouble("% [13C] incorporation in sample", (Double) getParameter("% [13C] incorporation in sample").getValue());
        preferences.putInt(MAXIMAL_CHARGE, (Integer) getParameter(MAXIMAL_CHARGE).getValue());
        preferences.putDouble(MAX_C12_C13_PEAK_SHIFT, (Double) getParameter(MAX_C12_C13_PEAK_SHIFT).getValue());
        preferences.putDouble(BINNING_WINDOW, (Double) getParameter(BINNING_WINDOW).getValue());
        preferences.putDouble(BINNING_MZ_WINDOW, (Double) getParameter(BINNING_MZ_WINDOW).getValue());
        preferences.putInt(S1_FLANKING_SCANS, (Integer) getParameter(S1_FLANKING_SCANS).getValue());
        preferences.putDouble(S1_COELUTION_RT_TOLERANCE, (Double) getParameter(S1_COELUTION_RT_TOLERANCE).getValue());

        // The range is split into its two ends because Preferences has no range type; the cast
        // assumes the parameter still holds a Range.
        Range value = (Range) getParameter(PEAK_WIDTH_RANGE).getValue();
        preferences.putDouble(PW_MIN, value.getMin());
        preferences.putDouble(PW_MAX, value.getMax());
    }

}
