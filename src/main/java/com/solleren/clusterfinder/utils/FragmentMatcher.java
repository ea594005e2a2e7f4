/*
 * Builds a library-sourced identity for a feature bin by matching the bin's observed isotopic
 * pattern against a library feature's spectrum. It also counts how many of the bin's composite
 * tandem MS fragments lie near library m/z values. createLibraryIdentity first tries adduct
 * matching, optionally filtered by carbon count, then falls back to cosine similarity against
 * named library isotope patterns. countMatchedFragments chains getFragments,
 * collectLibraryMzValues (a lookup by library target id across ClusterFinderCore's libraries) and
 * countFragmentMatches/hasMatchingPeak. All members are static and share only the two constants.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.CompoundDatabaseCompatrator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.gui.dialogs.SpectrumMatcher;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Align fragments of a putative adduct to library reference spectra.
 */
public class FragmentMatcher {

    /**
     * Orders databases by rank so that getPrimaryDbEntry can take the first entry of a sorted map
     * as the best-ranked database.
     */
    public static final CompoundDatabaseCompatrator rankComparator = new CompoundDatabaseCompatrator(SortProperty.rank);
    /**
     * Window used by hasMatchingPeak, measured relative to the library value; at a library m/z of
     * 200.0 it accepts fragments closer than 0.01 (200 * 50 / 1e6).
     */
    public static final double fragmentTolerancePpm = 50;

    /**
     * Returns null when neither adduct matching nor the isotope pattern fallback yields a match;
     * mzTolerance is passed as ppm to both matching paths.
     */
    public static MsFeatureIdentity createLibraryIdentity(IROAFeatureBin bin, LibraryMsFeature libraryMsFeature,
                                                          double mzTolerance) {

        MassSpectrum libraryMassSpectrum = libraryMsFeature.getLibrarySpectrum();

        // match the observed isotopic pattern against the library spectrum
        MassSpectrum massSpectrum = new MassSpectrum();
        // The charge-derived modification labels the observed pattern here and is reused as both
        // sides of any fallback AdductMatch.
        ChemicalModification chemicalModification = ChemicalModificationCache.getModificationByCharge(bin.getCharge());
        massSpectrum.addSpectrumForAdduct(chemicalModification, Arrays.asList(bin.getIsotopicPattern()));
        Set<AdductMatch> adductMatches = SpectrumMatcher.matchAdducts(massSpectrum, libraryMassSpectrum,
                mzTolerance, MassErrorType.ppm, true, true);
        Set<AdductMatch> finlAdductMatches = new HashSet<>();
        String candidateFormula = libraryMsFeature.getPrimaryIdentity().getCompoundIdentity().getFormula();
        if (!adductMatches.isEmpty()) {

            // The carbon filter applies only when the library formula is known and the bin reports
            // a positive carbon count; otherwise every adduct match is kept.
            if(candidateFormula != null && bin.getNumberOfCarbons() > 0) {

                for (AdductMatch am: adductMatches){
                    ChemicalModification libraryMatch = am.getLibraryMatch();
                    int compCarbons = FormulaUtils2.getOligomerCarbonBalance(candidateFormula, libraryMatch);
                    // An adduct survives only if its carbon balance for the candidate formula
                    // equals the bin's count; a bin with 6 carbons keeps an adduct only when
                    // getOligomerCarbonBalance returns 6.
                    if (compCarbons == bin.getNumberOfCarbons()) {
                        finlAdductMatches.add(am);
                    }
                }
            } else {

                finlAdductMatches.addAll(adductMatches);

            }
        }
        // this checks alt isotope patterns
        if (finlAdductMatches.isEmpty() && !libraryMassSpectrum.getPatterns().isEmpty()) {

            MsPoint[] observedIsotopeMsPoints = bin.getIsotopicPattern();
            Collection<String> libraryIsotopePatternNames = libraryMassSpectrum.getPatterns();

            for (String libraryIsotopePatternName : libraryIsotopePatternNames) {
                Collection<MsPoint> points = libraryMassSpectrum.getPattern(libraryIsotopePatternName);

                if (points != null && !points.isEmpty()) {

                    double cosineScore =
                            SpectrumMatcher.similarityScore(observedIsotopeMsPoints, points.toArray(new MsPoint[0]),
                                    mzTolerance, MassErrorType.ppm, true);

                    // The first pattern with a positive score wins and the loop stops, so the
                    // iteration order of getPatterns decides which score is recorded.
                    if (cosineScore > 0) {

                        finlAdductMatches.add(new AdductMatch(chemicalModification, chemicalModification, cosineScore));
                        break;

                    }
                }
            }

        }

        if (finlAdductMatches.isEmpty()) {
            return null;
        }

        // create an identity
        // and set properties

        MsFeatureIdentity libraryIdentity = new MsFeatureIdentity(
                libraryMsFeature.getPrimaryIdentity().getCompoundIdentity(),
                CompoundIdentificationConfidence.ACCURATE_MASS_RT);

        libraryIdentity.setIdSource(CompoundIdSource.LIBRARY);
        libraryIdentity.setExpectedRetention(libraryMsFeature.getRt());
        libraryIdentity.setLibraryName(libraryMsFeature.getLibraryName());
        libraryIdentity.setLibraryTargetId(libraryMsFeature.getUniqueId());
        libraryIdentity.setAdductScoreMap(finlAdductMatches);

        String compoundName = libraryMsFeature.getName();
        if (!finlAdductMatches.isEmpty()) {

            // The name suffix comes from whichever match the HashSet iterator yields first; with
            // several matches, which one is used depends on set ordering.
            AdductMatch adductMatch = finlAdductMatches.iterator().next();
            ChemicalModification libraryMatch = adductMatch.getLibraryMatch();
            if (libraryMatch != null) {
                libraryIdentity.setIdentityName(compoundName + " (" + libraryMatch.getName() + ")");
            } else {
                libraryIdentity.setIdentityName(compoundName);
            }
        } else {
            libraryIdentity.setIdentityName(compoundName);
        }
        libraryIdentity.setQcStandard(libraryMsFeature.isQcStandard());
        libraryIdentity.setLtrsReferenceId(libraryMsFeature.getPrimaryIdentity().getLtrsReferenceId());
        return libraryIdentity;
    }

    /**
     * Returns null for an empty id map; if the comparator rates two databases as equal, the
     * TreeMap keeps only one key with the later value.
     */
    public static Map.Entry<CompoundDatabase, String> getPrimaryDbEntry(CompoundIdentity compoundIdentity) {
        if (compoundIdentity.getDbIdMap().isEmpty()) {
            return null;
        }
        TreeMap<CompoundDatabase, String> sorted = new TreeMap<>(rankComparator);
        sorted.putAll(compoundIdentity.getDbIdMap());
        return sorted.firstEntry();
    }

    /**
     * Returns 0 without touching the libraries when the bin has no fragments.
     */
    public static int countMatchedFragments(IROAFeatureBin bin, MsFeatureIdentity identity) {
        Collection<IROAmsmsFragment> compositeFragments = getFragments(bin);
        if (compositeFragments.isEmpty()) {
            return 0;
        }

        Collection<Double> library = collectLibraryMzValues(identity);
        return countFragmentMatches(compositeFragments, library);
    }

    /**
     * Never returns null: a null bin, a missing composite spectrum or a null fragment list all
     * give an empty list.
     */
    public static Collection<IROAmsmsFragment> getFragments(IROAFeatureBin bin){
        if (bin == null || bin.getCompositeTandemMs() == null) {
            return Collections.emptyList();
        } else {
            Collection<IROAmsmsFragment> fragments = bin.getCompositeTandemMs().getIroaFragments();
            return fragments == null ? Collections.emptyList() : fragments;
        }
    }

    /**
     * Counts fragments, not library peaks, so a fragment near several library values still adds
     * only one.
     */
    public static int countFragmentMatches(Collection<IROAmsmsFragment> fragments,
                                     Collection<Double> library) {
        if (fragments == null || fragments.isEmpty() || library == null || library.isEmpty()) {
            return 0;
        }
        int matched = 0;
        for (IROAmsmsFragment fragment : fragments) {
            if (hasMatchingPeak(fragment, library)) {
                matched++;
            }
        }
        return matched;
    }

    public static boolean hasMatchingPeak(IROAmsmsFragment fragment, Collection<Double> library) {
        if (fragment == null || library == null || library.isEmpty()) {
            return false;
        }
        // Only the C12 peak is compared, with ppm relative to the library value; for mz 200.005
        // against 200.0, delta 0.005 gives 25 ppm, under 50, so it matches.
        double mz = fragment.getC12peak().getMz();
        for (Double library1 : library) {
            double delta = Math.abs(mz - library1);
            double ppm = delta / library1 * 1_000_000.0d;
            if (ppm < fragmentTolerancePpm) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pools the C12 m/z of the feature's IROA fragments with every point of its adduct spectra and
     * named patterns, duplicates included; returns an empty list for a null identity, a null or
     * empty target id, or an id no library holds.
     */
    public static Collection<Double> collectLibraryMzValues(MsFeatureIdentity identity) {
        if (identity == null) {
            return Collections.emptyList();
        }
        String libraryTargetId = identity.getLibraryTargetId();
        if (libraryTargetId == null || libraryTargetId.isEmpty()) {
            return Collections.emptyList();
        }
        // Libraries are searched in order, and the first one holding the id supplies all values;
        // later libraries are not consulted.
        for (CompoundLibrary library : ClusterFinderCore.getCompoundLibraries()) {
            LibraryMsFeature feature = library.getFeatureById(libraryTargetId);
            if (feature != null) {
                List<Double> mzValues = new ArrayList<Double>();
                if (feature.getIroaFragments() != null) {
                    for (IROAmsmsFragment fragment : feature.getIroaFragments()) {
                        mzValues.add(fragment.getC12peak().getMz());
                    }
                }
                MassSpectrum librarySpectrum = feature.getLibrarySpectrum();
                if (librarySpectrum != null) {
                    for (ChemicalModification adduct : librarySpectrum.getAdducts()) {
                        MsPoint[] points = librarySpectrum.getMsForAdduct(adduct);
                        if (points != null) {
                            for (MsPoint point : points) {
                                mzValues.add(point.getMz());
                            }
                        }
                    }
                    for (String patternName : librarySpectrum.getPatterns()) {
                        MsPoint[] patternPoints = librarySpectrum.getMsForPattern(patternName);
                        if (patternPoints != null) {
                            for (MsPoint point : patternPoints) {
                                mzValues.add(point.getMz());
                            }
                        }
                    }
                }
                return mzValues;
            }
        }
        return Collections.emptyList();
    }

}
