/*
 * Holds the settings for the MLS library search module, built on the feature-search parameter set.
 * The constructor adds that parent's MS/MS extraction parameters before its own. Each of its own
 * parameters is seeded from the inherited preferences store, using the same defaults that
 * loadPreferences later reapplies, so the two places must be changed together. The adduct list is
 * parsed from a semicolon-separated string of modification names, each resolved through
 * ChemicalModificationCache. loadPreferences and savePreferences both defer to the parent first,
 * then handle the four scalar settings.
 */
package com.solleren.clusterfinder.main.config.modules;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.AdductListParameter;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

public class MLSLibraryGenerationParameterSet extends FeatureSearchParameterSet {

    private static final long serialVersionUID = 3395288840027341992L;
    /**
     * Each label is at once the display name, the key passed to getParameter and the preferences
     * key, so renaming one stops previously stored values from being read back.
     */
    public static final String ADDUCT_LIST = "Adducts to look up";
    public static final String LOOKUP_FRAGMENTS = "Look up fragments/unspecified adducts";
    public static final String FRAGMENT_NUMBER_CUTOFF = "Max number of fragments";
    public static final String RT_TOLERANCE = "RT tolerance for combining adducts/fragments, min";
    public static final String MAX_HITS_PER_COMPOUND = "Max. # of hits per compound";
    private static final String CLASS_NAME = "clusterfinder.main.config.MLSLibraryGenerationParameterSet";

    public MLSLibraryGenerationParameterSet() {
        super(SettingsClassMap.MLS_LIBRARY_SEARCH);
        addMSMSExtractionParameters();
        // The hits cap defaults to 2 and the RT tolerance to 0.15; both are formatted with the
        // configured RT format.
        addParameter(new IntegerParameter(MAX_HITS_PER_COMPOUND, preferences.getInt(MAX_HITS_PER_COMPOUND, 2), false,
                ClusterFinderConfiguration.getRtFormat()));
        addParameter(new DoubleParameter(RT_TOLERANCE, preferences.getDouble(RT_TOLERANCE, 0.15), false,
                ClusterFinderConfiguration.getRtFormat()));
        addParameter(new BooleanParameter(LOOKUP_FRAGMENTS, preferences.getBoolean(LOOKUP_FRAGMENTS, true), false));
        // The fragment cutoff defaults to 5 and is formatted with the US number format whatever
        // the user's locale.
        addParameter(new IntegerParameter(FRAGMENT_NUMBER_CUTOFF, preferences.getInt(FRAGMENT_NUMBER_CUTOFF, 5), false,
                NumberFormat.getNumberInstance(Locale.US)));
        addParameter(new AdductListParameter(ADDUCT_LIST, getAdductsFromPreferences(), false));
    }

    /**
     * An empty or absent stored entry yields the cache's common adducts. Otherwise each stored
     * name is resolved, so a stored "A;B;X", where the cache knows A and B but not X, yields only
     * the modifications for A and B.
     */
    private Collection<ChemicalModification> getAdductsFromPreferences() {
        String adductsString = preferences.get(ADDUCT_LIST, "");
        if (adductsString.isEmpty()) {
            return ChemicalModificationCache.getCommonAdducts();
        } else {
            // A TreeSet orders the result by ChemicalModification's natural ordering and collapses
            // names that resolve to equal modifications into one entry.
            TreeSet<ChemicalModification> adducts = new TreeSet<>();
            // Names are split on ';' without trimming, so a stored "A; B" looks up " B" with its
            // leading space.
            Arrays.asList(adductsString.split(";")).stream().forEach(adductName -> {
                ChemicalModification modification = ChemicalModificationCache.getModificationByName(adductName);
                // Names the cache cannot resolve are dropped here rather than failing
                // construction.
                if (modification != null) {
                    adducts.add(modification);
                }
            });
            return adducts;
        }
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        getParameter(MAX_HITS_PER_COMPOUND).setValue(preferences.getInt(MAX_HITS_PER_COMPOUND, 2));
        getParameter(RT_TOLERANCE).setValue(preferences.getDouble(RT_TOLERANCE, 0.15));
        getParameter(LOOKUP_FRAGMENTS).setValue(preferences.getBoolean(LOOKUP_FRAGMENTS, true));
        getParameter(FRAGMENT_NUMBER_CUTOFF).setValue(preferences.getInt(FRAGMENT_NUMBER_CUTOFF, 5));
    }

    @Override
    public void savePreferences() {
        super.savePreferences();
        // The casts assume each parameter still holds the boxed type it was created with; any
        // other type raises ClassCastException, and a null value raises NullPointerException on
        // unboxing.
        preferences.putInt(MAX_HITS_PER_COMPOUND, (Integer) getParameter(MAX_HITS_PER_COMPOUND).getValue());
        preferences.putDouble(RT_TOLERANCE, (Double) getParameter(RT_TOLERANCE).getValue());
        preferences.putBoolean(LOOKUP_FRAGMENTS, (Boolean) getParameter(LOOKUP_FRAGMENTS).getValue());
        preferences.putInt(FRAGMENT_NUMBER_CUTOFF, (Integer) getParameter(FRAGMENT_NUMBER_CUTOFF).getValue());
    }

}
