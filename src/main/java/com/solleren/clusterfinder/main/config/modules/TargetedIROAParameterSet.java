/*
 * Holds the settings for the targeted IROA search, built on the feature-search parameter set. The
 * constructor first overrides three inherited parameters by their label strings. It then adds an
 * RT tolerance, five boolean switches and a bounded error percentage, and finally the inherited
 * MS/MS extraction parameters. Own settings are seeded from the inherited preferences store with
 * the defaults that loadPreferences reapplies once the parent has loaded its values. Load and save
 * also cover the two inherited [13C] incorporation percentages.
 */
package com.solleren.clusterfinder.main.config.modules;

import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;

/**
 * Parameters for the targeted IROA search
 */
public class TargetedIROAParameterSet extends FeatureSearchParameterSet {

    private static final long serialVersionUID = -9050167922195971978L;
    public static final String REQUIRE_2_C12_PEAKS = "Require at least two C12 isotopes";
    public static final String REQUIRE_2_C13_PEAKS = "Require at least two C13 isotopes";
    public static final String RT_TOLERANCE = "RT tolerance for target search, min";
    public static final String MAX_IROA_ISOTOPE_INTENSITY_ERROR_PERCENT = "Max error in relative IROA isotopes intensity, %";
    public static final String ALLOW_MISSING_C12 = "Allow missing C12 side";
    public static final String USE_RT_WINDOW_FROM_PREFERENCES_ONLY = "Use only RT window from preferences";
    public static final String REINTEGRATE_PEAKS = "Include peak reintegration step";

    public TargetedIROAParameterSet() {
        super(SettingsClassMap.TARGETED_IROA);

        // These strings must match the parent's registered labels exactly, since they are looked
        // up by text rather than by constant. The values are fixed at construction, not read from
        // preferences. 1.1 is boxed as a Double, which matches the cast in savePreferences.
        getParameter("% [13C] incorporation in sample").setValue(1.1);
        getParameter("Minimum base peak intensity for the feature").setValue(6000);
        getParameter("Exclude peaks below intensity").setValue(2000);

        addParameter(new DoubleParameter(RT_TOLERANCE, preferences.getDouble(RT_TOLERANCE, 0.15), false,
                ClusterFinderConfiguration.getRtFormat()));
        addParameter(new BooleanParameter(REQUIRE_2_C12_PEAKS, preferences.getBoolean(REQUIRE_2_C12_PEAKS, false), false));
        addParameter(new BooleanParameter(REQUIRE_2_C13_PEAKS, preferences.getBoolean(REQUIRE_2_C13_PEAKS, true), false));
        addParameter(new BooleanParameter(ALLOW_MISSING_C12, preferences.getBoolean(ALLOW_MISSING_C12, true), false));
        addParameter(new BooleanParameter(USE_RT_WINDOW_FROM_PREFERENCES_ONLY,
                preferences.getBoolean(USE_RT_WINDOW_FROM_PREFERENCES_ONLY, false), false));
        addParameter(new BooleanParameter(REINTEGRATE_PEAKS, preferences.getBoolean(REINTEGRATE_PEAKS, true), false));

        // The error percent defaults to 30 and is bounded to 0–100; the bounds are set before
        // registration, so the parameter is added already constrained.
        IntegerParameter maxErrorParameter = new IntegerParameter(MAX_IROA_ISOTOPE_INTENSITY_ERROR_PERCENT,
                preferences.getInt(MAX_IROA_ISOTOPE_INTENSITY_ERROR_PERCENT, 30), false);
        maxErrorParameter.setMin(0);
        maxErrorParameter.setMax(100);
        addParameter(maxErrorParameter);

        // Here the MS/MS extraction parameters come after the IROA-specific ones, whereas the
        // library-generation set adds them before its own.
        addMSMSExtractionParameters();
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        // The sample incorporation reload default of 1.1 equals the value the constructor sets, so
        // a profile with nothing stored keeps the same value after loading.
        getParameter("% [13C] incorporation in control").setValue(preferences.getDouble("% [13C] incorporation in control", 95));
        getParameter("% [13C] incorporation in sample").setValue(preferences.getDouble("% [13C] incorporation in sample", 1.1));
        getParameter(REQUIRE_2_C12_PEAKS).setValue(preferences.getBoolean(REQUIRE_2_C12_PEAKS, false));
        getParameter(REQUIRE_2_C13_PEAKS).setValue(preferences.getBoolean(REQUIRE_2_C13_PEAKS, true));
        getParameter(ALLOW_MISSING_C12).setValue(preferences.getBoolean(ALLOW_MISSING_C12, true));
        getParameter(RT_TOLERANCE).setValue(preferences.getDouble(RT_TOLERANCE, 0.15));
        getParameter(USE_RT_WINDOW_FROM_PREFERENCES_ONLY).setValue(preferences.getBoolean(USE_RT_WINDOW_FROM_PREFERENCES_ONLY, false));
        getParameter(REINTEGRATE_PEAKS).setValue(preferences.getBoolean(REINTEGRATE_PEAKS, true));
        getParameter(MAX_IROA_ISOTOPE_INTENSITY_ERROR_PERCENT).setValue(preferences.getInt(MAX_IROA_ISOTOPE_INTENSITY_ERROR_PERCENT, 30));
    }

    @Override
    public void savePreferences() {
        super.savePreferences();
        // The casts assume each value is held as the boxed type shown, Double for both
        // incorporation percentages; any other type raises ClassCastException.
        preferences.putDouble("% [13C] incorporation in control", (Double) getParameter("% [13C] incorporation in control").getValue());
        preferences.putDouble("% [13C] incorporation in sample", (Double) getParameter("% [13C] incorporation in sample").getValue());
        preferences.putBoolean(REQUIRE_2_C12_PEAKS, (Boolean) getParameter(REQUIRE_2_C12_PEAKS).getValue());
        preferences.putBoolean(REQUIRE_2_C13_PEAKS, (Boolean) getParameter(REQUIRE_2_C13_PEAKS).getValue());
        preferences.putBoolean(ALLOW_MISSING_C12, (Boolean) getParameter(ALLOW_MISSING_C12).getValue());
        preferences.putBoolean(USE_RT_WINDOW_FROM_PREFERENCES_ONLY, (Boolean) getParameter(USE_RT_WINDOW_FROM_PREFERENCES_ONLY).getValue());
        preferences.putBoolean(REINTEGRATE_PEAKS, (Boolean) getParameter(REINTEGRATE_PEAKS).getValue());
        preferences.putDouble(RT_TOLERANCE, (Double) getParameter(RT_TOLERANCE).getValue());
        preferences.putInt(MAX_IROA_ISOTOPE_INTENSITY_ERROR_PERCENT, (Integer) getParameter(MAX_IROA_ISOTOPE_INTENSITY_ERROR_PERCENT).getValue());
    }

}
