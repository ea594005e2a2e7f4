/*
 * Checks the order each comparator in this package gives: the likeliest ion form of a modification
 * first, names with digit runs compared by their numeric value, confidence levels, and features
 * ordered by retention time or by tandem-spectrum intensity. Each test builds a small input out of
 * order, sorts it with one comparator, and compares the resulting names or values with a fixed
 * list, so any change to a comparator's rule shows up as a different order.
 */
package com.solleren.clusterfinder.data.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.ModificationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ModificationComparatorsTest {

    /**
     * Builds a modification with oligomeric state one and no mass passed in, so the sort can
     * depend only on name, charge, type and the added and removed groups.
     */
    private static ChemicalModification mod(String name, int charge, ModificationType type, String added, String removed) {
        ChemicalModification m = new ChemicalModification(name, name, charge, 1, type);
        m.setAddedGroup(added);
        m.setRemovedGroup(removed);
        return m;
    }

    private static List<String> names(Stream<ChemicalModification> mods) {
        return mods.map(ChemicalModification::getName).collect(Collectors.toList());
    }

    @Test
    void rankPutsTheLikeliestIonFormsFirst() {
        // The input is the exact reverse of the expected order, so the comparator must do all the
        // work: single-charge adducts first, then the doubly charged one, and the uncharged loss
        // last.
        Stream<ChemicalModification> positive = Stream.of(mod("-H2O", 0, ModificationType.LOSS, "", "H2O"),
                mod("M+2H", 2, ModificationType.ADDUCT, "H2", ""), mod("M+Na", 1, ModificationType.ADDUCT, "Na", ""),
                mod("M+H", 1, ModificationType.ADDUCT, "H", ""));
        assertEquals(List.of("M+H", "M+Na", "M+2H", "-H2O"),
                names(positive.sorted(new ChemicalModificationRankComparator())));

        // Also given in reverse order: M-H must lead, M+Cl follows, and the doubly deprotonated
        // form ends the list.
        Stream<ChemicalModification> negative = Stream.of(mod("M-2H", -2, ModificationType.ADDUCT, "", "H2"),
                mod("M+Cl", -1, ModificationType.ADDUCT, "Cl", ""), mod("M-H", -1, ModificationType.ADDUCT, "", "H"));
        assertEquals(List.of("M-H", "M+Cl", "M-2H"), names(negative.sorted(new ChemicalModificationRankComparator())));
    }

    @Test
    void naturalOrderComparesNumbersByValue() {
        // A plain character order would put 10M+H before 2M+H because '1' sorts before '2'.
        // Comparing digit runs by value gives C5 before C10 and 2M before 10M.
        Stream<ChemicalModification> mods = Stream.of("M+H", "10M+H", "-C10H16O5", "2M+H", "-C5H8O4")
                .map(n -> mod(n, 1, ModificationType.ADDUCT, "", ""));
        assertEquals(List.of("-C5H8O4", "-C10H16O5", "2M+H", "10M+H", "M+H"),
                names(mods.sorted(new ChemicalModificationNaturalComparator())));
    }

    @Test
    void confidenceOrdersMostConfidentFirst() {
        // Arrays.asList gives a fixed-size list that List.sort can still reorder in place. The
        // expected order is ACCURATE_MASS_RT_MSMS, then ACCURATE_MASS_NUMC, then ACCURATE_MASS
        // alone.
        List<CompoundIdentificationConfidence> levels = Arrays.asList(CompoundIdentificationConfidence.ACCURATE_MASS,
                CompoundIdentificationConfidence.ACCURATE_MASS_RT_MSMS, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
        levels.sort(new CompoundIdentificationConfidenceComparator());
        assertEquals(List.of(CompoundIdentificationConfidence.ACCURATE_MASS_RT_MSMS,
                CompoundIdentificationConfidence.ACCURATE_MASS_NUMC, CompoundIdentificationConfidence.ACCURATE_MASS), levels);
    }

    /**
     * Each feature gets one tandem spectrum with a single fragment at the given intensity, so the
     * msmsIntensity sort has exactly one value to read per feature.
     */
    private static MsFeature withMsms(String name, double intensity) {
        MsFeature feature = new MsFeature(name, 1.0);
        MassSpectrum spectrum = new MassSpectrum();
        spectrum.addTandemMs(new TandemMassSpectrum(2, new MsPoint(300.0, 100.0), List.of(new MsPoint(150.0, intensity))));
        feature.setObservedSpectrum(spectrum);
        return feature;
    }

    private static List<String> featureNames(List<MsFeature> features) {
        return features.stream().map(MsFeature::getName).collect(Collectors.toList());
    }

    @Test
    void lcmsFeaturesSortByRetentionTime() {
        List<MsFeature> features = new ArrayList<>(List.of(new LCMSFeature("b", 200.0, 3.0),
                new LCMSFeature("a", 100.0, 1.0), new LCMSFeature("c", 150.0, 2.0)));
        // The expected order a, c, b follows the third constructor argument: 1.0, 2.0, 3.0.
        features.sort(new LCMSFeatureComparator(SortProperty.RT));
        assertEquals(List.of("a", "c", "b"), featureNames(features));
    }

    @Test
    void msmsIntensitySortRanksFeaturesWithoutSpectrumLast() {
        // "none" has no observed spectrum. Even in DESC order it must come after both features
        // that have MS/MS, so a missing spectrum is never ranked as the highest intensity. Among
        // the others, strong (10) comes before weak (5).
        List<MsFeature> features = new ArrayList<>(List.of(withMsms("weak", 5.0), new MsFeature("none", 1.0),
                withMsms("strong", 10.0)));
        features.sort(new MsFeatureComparator(SortProperty.msmsIntensity, SortDirection.DESC));
        assertEquals(List.of("strong", "weak", "none"), featureNames(features));
    }
}
