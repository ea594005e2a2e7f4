/*
 * Keeps a process-wide cache of chemical modifications and adduct exchanges, loaded lazily through
 * AdductRegistry, and derives adduct and composite species from them. Readers use double-checked
 * locking on volatile fields guarded by the single LOCK. Each add, remove, update or reload writes
 * the database first and then swaps in a new unmodifiable set instead of changing the cached one.
 * getChemicalModifications is the base view that the filter methods stream over.
 * rebuildCompositeCache combines enabled adducts with losses and repeats into allModifications and
 * the normalized-name map that findModification uses. buildAdducts and buildComposites return
 * generated species without storing them in the cache.
 */
package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.data.AdductExchange;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.compare.ChemicalModificationNaturalComparator;
import com.solleren.clusterfinder.data.enums.ElementaryAdducts;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.AdductRegistry;
import com.solleren.clusterfinder.utils.ChemistryUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.MolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChemicalModificationCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChemicalModificationCache.class);
    /**
     * One monitor guards every lazy load and every cache write. Java monitors are reentrant, so a
     * method already holding LOCK can call getChemicalModifications or rebuildCompositeCache,
     * which lock again.
     */
    private static final Object LOCK = new Object();

    // Thread-safe data storage
    private static volatile Set<ChemicalModification> chemicalModifications;
    /**
     * Stays null until getAdductExchanges or populateDataLists first runs. After that it is only
     * ever replaced by a new unmodifiable set.
     */
    private static volatile Set<AdductExchange> adductExchanges;

    /**
     * Holds the enabled adducts plus the composites built from them. It is set only by
     * rebuildCompositeCache. add, remove and update replace chemicalModifications alone, so this
     * set changes only on the next rebuild.
     */
    private static volatile Set<ChemicalModification> allModifications;
    /**
     * Keys are ChemistryUtils.normalizeAdduct of each name. It is assigned in the same locked
     * block as allModifications, so the two are rebuilt together.
     */
    private static volatile Map<String, ChemicalModification> modificationsByKey;

    public static final String UNKNOWN_NAME = "UNKNOWN";
    /**
     * rebuildCompositeCache drops a repeat with this same name, but it compares against the
     * literal "Isotope" rather than this constant.
     */
    public static final String ISOTOPE_NAME = "Isotope";

    /**
     * Most filter methods sort with this comparator. getModificationsByType and
     * getAdductExchangesByPolarity use the natural ordering instead.
     */
    private static final ChemicalModificationNaturalComparator NATURAL_COMPARATOR =
            new ChemicalModificationNaturalComparator();

    /**
     * Add a modification to database+cache
     * Thread-safe with immutable update
     */
    public static void addModification(ChemicalModification modification) {
        synchronized (LOCK) {
            try {
                // The database is written first. If it throws, the error is logged and the method
                // returns before the cache is touched, so the cache never holds an entry whose
                // insert failed.
                AdductRegistry.insertModification(modification);
            } catch (Exception e) {
                LOGGER.error("Failed to add chemical modification to database", e);
                return;
            }

            // Create new set with added modification
            Set<ChemicalModification> newSet = new TreeSet<>(getChemicalModifications());
            // TreeSet.add compares with compareTo. If an element that compares equal is already
            // cached, it stays in place and the new object is not stored.
            newSet.add(modification);
            // Readers that already took the old set keep that snapshot. Assigning the volatile
            // field publishes the new set to later reads.
            chemicalModifications = Collections.unmodifiableSet(newSet);
        }
    }

    /**
     * Build adducts for given polarity, charge, and multimer
     */
    public static List<ChemicalModification> buildAdducts(Polarity polarity, int charge, int multimer) {
        // Collects species across every multimer and charge state. At the end they are copied into
        // an array and sorted.
        Set<ChemicalModification> modifications = new HashSet<>();

        // m runs from 1 to multimer, so a multimer below 1 yields an empty list.
        for (int m = 1; m <= multimer; m++) {
            String mm = "M";
            // Monomers are named with a bare "M"; m = 3 gives the prefix "3M".
            if (m > 1) {
                mm = Integer.toString(m) + mm;
            }

            // Only charge magnitudes from 1 up to charge are built, so a charge of 0 or less
            // produces nothing.
            for (int chargeCount = 1; chargeCount <= charge; chargeCount++) {
                // The count is signed by the polarity. With a getSign() of -1 and charge 2, z
                // takes the values -1 and then -2.
                int z = chargeCount * polarity.getSign();

                // Names are deduplicated per multimer and charge state. Different pairs can
                // produce the same single-adduct name when l is 0.
                HashSet<String> modificationName = new HashSet<>();

                // Caps the first adduct at 4 copies and the total k + l at 4, because l runs only
                // up to maxToAdd - k.
                int maxToAdd = 4;

                // Takes every unordered pair (i < j) of ElementaryAdducts; the last value, which
                // has no later partner, is paired with itself for its single-adduct species only.
                // These formulas are parsed again for each multimer and charge.
                for (int i = 0; i < ElementaryAdducts.values().length; i++) {
                    ElementaryAdducts adduct = ElementaryAdducts.values()[i];
                    // Each adduct name is parsed by CDK as a molecular formula. Its isotope counts
                    // are then scaled by k or l below.
                    IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(
                            adduct.getName(), DefaultChemObjectBuilder.getInstance());

                    for (int j = Math.min(i + 1, ElementaryAdducts.values().length - 1); j < ElementaryAdducts.values().length; j++) {
                        ElementaryAdducts adduct2 = ElementaryAdducts.values()[j];
                        IMolecularFormula formula2 = MolecularFormulaManipulator.getMolecularFormula(
                                adduct2.getName(), DefaultChemObjectBuilder.getInstance());

                        // A pair made of proton gain and proton loss is skipped. This also drops
                        // that pair's l = 0 combinations.
                        if (adduct.equals(ElementaryAdducts.PROTON_GAIN) && adduct2.equals(ElementaryAdducts.PROTON_LOSS)) {
                            continue;
                        }
                        // This mirror check covers the enum order in which PROTON_LOSS comes
                        // before PROTON_GAIN.
                        if (adduct2.equals(ElementaryAdducts.PROTON_GAIN) && adduct.equals(ElementaryAdducts.PROTON_LOSS)) {
                            continue;
                        }


                        for (int k = 1; k <= maxToAdd; k++) {
                            // When i equals j, l is held at 0, so only k copies of the single
                            // adduct are tried. Otherwise l runs from 0, so k = 1 tries l = 0
                            // through 3.
                            for (int l = 0; l <= (i == j ? 0 : maxToAdd - k); l++) {


                                // add or remove partner name
                                if (adduct.getCharge() * k + adduct2.getCharge() * l == z) {
                                    String name = "";

                                    // adduct one
                                    if (adduct.allowToRemove()) {
                                        name += "-";
                                    } else {
                                        name += "+";
                                    }

                                    // A count appears only above 1. With mm "2M", k = 2, l = 0 and
                                    // a non-removable adduct named A, the name becomes "2M+2A".
                                    if (k > 1) {
                                        name += Integer.toString(k);
                                    }

                                    name += adduct.getName();

                                    // Partner text is added only when l is above 0, so l = 0 gives
                                    // a single-adduct name.
                                    if (l > 0) {
                                        if (adduct2.allowToRemove()) {
                                            name += "-";
                                        } else {
                                            name += "+";
                                        }
                                    }

                                    if (l > 1) {
                                        name += Integer.toString(l);
                                    }

                                    if (l > 0) {
                                        name += adduct2.getName();
                                    }


                                    name = mm + name;

                                    // check name conflictions
                                    if (modificationName.contains(name)) {
                                        continue;
                                    }
                                    modificationName.add(name);

                                    // The mass correction is passed as 0.0. Charge and multimer
                                    // come from the loop values.
                                    ChemicalModification modification = new ChemicalModification(
                                            name, name, z, m, 0.0, ModificationType.ADDUCT);

                                    IMolecularFormula formulaToRemove = null;

                                    // A removed group is built only when some included part is
                                    // removable. Otherwise setRemovedGroup is not called and the
                                    // constructor's value stands.
                                    if (adduct.allowToRemove() || (adduct2.allowToRemove() && l > 0)) {
                                        formulaToRemove = new MolecularFormula();
                                        if (adduct.allowToRemove()) {
                                            for (IIsotope isotope : formula.isotopes()) {
                                                // Counts scale with k: a formula with 2 of an
                                                // isotope taken k = 3 times contributes 6.
                                                formulaToRemove.addIsotope(isotope, formula.getIsotopeCount(isotope) * k);
                                            }
                                        }
                                        if (adduct2.allowToRemove() && l > 0) {
                                            for (IIsotope isotope : formula2.isotopes()) {
                                                formulaToRemove.addIsotope(isotope, formula2.getIsotopeCount(isotope) * l);
                                            }
                                        }
                                    }

                                    if (formulaToRemove != null) {
                                        modification.setRemovedGroup(MolecularFormulaManipulator.getString(formulaToRemove));
                                    }

                                    // The added group is always set from this formula. It may have
                                    // no isotopes when every included part is removable.
                                    IMolecularFormula formulaToAdd = new MolecularFormula();

                                    if (!adduct.allowToRemove()) {
                                        for (IIsotope isotope : formula.isotopes()) {
                                            formulaToAdd.addIsotope(isotope, formula.getIsotopeCount(isotope) * k);
                                        }
                                    }

                                    if (!adduct2.allowToRemove() && l > 0) {
                                        for (IIsotope isotope : formula2.isotopes()) {
                                            formulaToAdd.addIsotope(isotope, formula2.getIsotopeCount(isotope) * l);
                                        }
                                    }

                                    modification.setAddedGroup(MolecularFormulaManipulator.getString(formulaToAdd));

                                    modifications.add(modification);
                                }
                            }
                        }
                    }
                }
            }
        }

        ChemicalModification[] modificationArray = new ChemicalModification[modifications.size()];
        modifications.toArray(modificationArray);
        // Sorting uses ChemicalModification's natural ordering. Arrays.asList returns a fixed-size
        // list backed by this array.
        Arrays.sort(modificationArray);
        return Arrays.asList(modificationArray);
    }

    /**
     * Create composite modification
     */
    public static ChemicalModification createComposite(
            ChemicalModification main,
            ChemicalModification secondModification,
            int i,
            ChemicalModification thirdModification,
            int j) {

        ChemicalModification compound = null;

        // Only an ADDUCT can be the base of a composite. Any other main type returns null.
        if (!main.getModificationType().equals(ModificationType.ADDUCT)) {
            return null;
        }

        // The second and third parts, when given, must each be a REPEAT or a LOSS; otherwise the
        // result is null.
        if (secondModification != null
                && !secondModification.getModificationType().equals(ModificationType.REPEAT)
                && !secondModification.getModificationType().equals(ModificationType.LOSS)) {
            return null;
        }

        if (thirdModification != null
                && !thirdModification.getModificationType().equals(ModificationType.REPEAT)
                && !thirdModification.getModificationType().equals(ModificationType.LOSS)) {
            return null;
        }

        String operation1 = "+";
        // A part with a negative mass correction gets no "+" sign, and its own name follows
        // directly.
        if (secondModification != null && secondModification.getMassCorrection() < 0) {
            operation1 = "";
        }

        String operation2 = "+";
        if (thirdModification != null && thirdModification.getMassCorrection() < 0) {
            operation2 = "";
        }

        String multiplier1 = "";
        // A multiplier is written only for counts above 1, as "2 X ".
        if (i > 1) {
            multiplier1 = Integer.toString(i) + " X ";
        }

        String multiplier2 = "";
        if (j > 1) {
            multiplier2 = Integer.toString(j) + " X ";
        }

        // A count of 0 leaves that part out of the name and the groups. Example: main "M+H" with a
        // second part of negative mass correction, named W, and i = 2 gives "M+H  2 X W", with two
        // spaces because operation1 is empty.
        String name = main.getName();
        if (secondModification != null && i > 0) {
            name += " " + operation1 + " " + multiplier1 + secondModification.getName();
        }
        if (thirdModification != null && j > 0) {
            name += " " + operation2 + " " + multiplier2 + thirdModification.getName();
        }

        compound = new ChemicalModification(name, name,
                main.getCharge(),
                main.getOligomericState(),
                ModificationType.COMPOSITE);

        // Group strings are concatenated once per count, so i = 2 appends the second part's groups
        // twice before the whole string is parsed again.
        String addedGroup = main.getAddedGroup();
        String removedGroup = main.getRemovedGroup();

        if (secondModification != null && i > 0) {
            for (int k = 0; k < i; k++) {
                addedGroup += secondModification.getAddedGroup();
                removedGroup += secondModification.getRemovedGroup();
            }
        }
        if (thirdModification != null && j > 0) {
            for (int k = 0; k < j; k++) {
                addedGroup += thirdModification.getAddedGroup();
                removedGroup += thirdModification.getRemovedGroup();
            }
        }

        // The concatenated strings are reparsed by CDK and written back in CDK's string form.
        IMolecularFormula f1 = MolecularFormulaManipulator.getMolecularFormula(addedGroup,
                DefaultChemObjectBuilder.getInstance());

        IMolecularFormula f2 = MolecularFormulaManipulator.getMolecularFormula(removedGroup,
                DefaultChemObjectBuilder.getInstance());

        // A group is replaced only when parsing gave a formula; otherwise the compound keeps the
        // group set by its constructor.
        if (f1 != null) {
            compound.setAddedGroup(MolecularFormulaManipulator.getString(f1));
        }

        if (f2 != null) {
            compound.setRemovedGroup(MolecularFormulaManipulator.getString(f2));
        }

        return compound;
    }

    /**
     * Lazy-loaded adduct exchanges
     */
    public static Collection<AdductExchange> getAdductExchanges() {
        // The volatile field is read once into a local, so a later reassignment cannot affect the
        // null check or the returned value.
        Set<AdductExchange> local = adductExchanges;
        if (local != null) {
            return local;
        }

        synchronized (LOCK) {
            // Rechecked under the lock because another thread may have finished loading while this
            // one waited.
            if (adductExchanges != null) {
                return adductExchanges;
            }

            try {
                adductExchanges = Collections.unmodifiableSet(AdductRegistry.loadAdductExchanges());
            } catch (Exception e) {
                LOGGER.error("Failed to load adduct exchange list from database", e);
                // A failed load caches an empty set, so it is not retried until populateDataLists
                // runs.
                adductExchanges = Collections.unmodifiableSet(new TreeSet<>());
            }
            return adductExchanges;
        }
    }

    public static Map<String, ChemicalModification> createNameMap() {
        // A new, empty map sorted by key is returned on each call; it is not cached.
        return new TreeMap<>();
    }

    /**
     * Filter by polarity
     */
    public static List<ChemicalModification> getAdductsByPolarity(Polarity polarity) {
        // Keeps adducts of the requested polarity, sorted with NATURAL_COMPARATOR.
        return getChemicalModifications().stream()
                .filter(modification -> modification.getModificationType()
                        .equals(ModificationType.ADDUCT))
                .filter(m -> m.getPolarity().equals(polarity))
                .sorted(NATURAL_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * Get all chemical modifications (lazy-loaded from cache)
     */
    public static Collection<ChemicalModification> getChemicalModifications() {
        // The same double-checked pattern as getAdductExchanges, over the base modification set.
        Set<ChemicalModification> local = chemicalModifications;
        if (local != null) {
            return local;
        }

        synchronized (LOCK) {
            if (chemicalModifications != null) {
                return chemicalModifications;
            }

            // Initialize from database
            try {
                // As with exchanges, a failed load caches an empty set instead of leaving null, so
                // later calls do not retry.
                chemicalModifications = Collections.unmodifiableSet(AdductRegistry.loadModifications());
            } catch (Exception e) {
                LOGGER.error("Failed to load chemical modifications from database", e);
                // Fall back to empty set rather than null
                chemicalModifications = Collections.unmodifiableSet(new TreeSet<>());
            }
            return chemicalModifications;
        }
    }

    public static List<ChemicalModification> getAdductsAndCompositesByPolarity(Polarity polarity) {
        Collection<ChemicalModification> modifications = getChemicalModifications();
        // Adducts and composites are concatenated and then sorted together, so the final order
        // comes from the comparator rather than from the order of the concatenation.
        return Stream.concat(
                modifications.stream()
                        .filter(modification -> modification.getModificationType().equals(ModificationType.ADDUCT)),
                modifications.stream()
                        .filter(modification -> modification.getModificationType().equals(ModificationType.COMPOSITE)))
                .filter(m -> m.getPolarity().equals(polarity))
                .sorted(NATURAL_COMPARATOR)
                .collect(Collectors.toList());
    }

    public static List<ChemicalModification> getCompositesByPolarity(Polarity polarity) {
        return getChemicalModifications().stream()
                .filter(modification -> modification.getModificationType()
                        .equals(ModificationType.COMPOSITE))
                .filter(m -> m.getPolarity().equals(polarity))
                .sorted(NATURAL_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * Filter adduct exchanges by polarity
     */
    public static List<AdductExchange> getAdductExchangesByPolarity(Polarity polarity) {
        // An exchange's polarity is taken from its leaving adduct. Results follow AdductExchange's
        // natural ordering.
        return getAdductExchanges().stream()
                .filter(x -> x.getLeavingAdduct().getPolarity().equals(polarity))
                .sorted()
                .collect(Collectors.toList());
    }

    public static Collection<ChemicalModification> getModifications() {
        // Same result as getChemicalModifications.
        return getChemicalModifications();
    }

    public static List<ChemicalModification> getAdducts() {
        // Sorted by natural ordering through getModificationsByType, unlike getAdductsByPolarity,
        // which uses NATURAL_COMPARATOR.
        return getModificationsByType(ModificationType.ADDUCT);
    }

    public static List<ChemicalModification> getLosses() {
        return getChemicalModifications().stream()
                .filter(modification -> modification.getModificationType()
                        .equals(ModificationType.LOSS))
                .sorted(NATURAL_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * Look up a loaded modification by its name
     */
    public static ChemicalModification getModificationByName(String name) {
        // A null name returns null. Otherwise this is a linear scan that returns the first exact
        // match in the set's iteration order.
        if (name == null) {
            return null;
        }

        return getChemicalModifications().stream()
                .filter(modification -> modification.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    public static ChemicalModification findModification(String name) {
        if (name == null) {
            return null;
        }

        // Lookup runs in three tiers. It tries an exact name in the base set, then an exact name
        // among composites, then a match on the normalized name.
        ChemicalModification modification = getModificationByName(name);
        if (modification != null) {
            return modification;
        }

        // getAllModifications may trigger a full composite rebuild under LOCK on this call.
        ChemicalModification allModification = getAllModifications().stream()
                .filter(item -> item.getName().equals(name))
                .findFirst()
                .orElse(null);
        if (allModification != null) {
            return allModification;
        }

        // Blank names stop here, so they never reach the normalized lookup.
        if (org.apache.commons.lang3.StringUtils.isBlank(name)) {
            return null;
        }

        // The call makes sure the map is built before it is read. The field is then read once into
        // a local.
        getAllModifications();
        Map<String, ChemicalModification> lookupMap = modificationsByKey;
        return lookupMap != null ? lookupMap.get(ChemistryUtils.normalizeAdduct(name)) : null;
    }

    public static ChemicalModification getModificationByExactName(String name) {
        if (name == null) {
            return null;
        }

        // Returns the same result as getModificationByName.
        return getChemicalModifications().stream()
                .filter(modification -> modification.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    public static List<ChemicalModification> getModificationsByType(
            ModificationType modificationType) {
        // Uses natural ordering rather than NATURAL_COMPARATOR.
        return getChemicalModifications().stream()
                .filter(m -> m.getModificationType().equals(modificationType))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Filter Loss, Repeat, and Exchange modifications
     */
    public static List<ChemicalModification> getLossRepeatExchangeModifications(boolean enabledOnly) {
        // LOSS, REPEAT and EXCHANGE entries are sorted once, then filtered by isEnabled only when
        // enabledOnly is true. The filter keeps the sorted order.
        List<ChemicalModification> modifications = getChemicalModifications().stream()
                .filter(modification -> modification.getModificationType()
                        .equals(ModificationType.LOSS)
                        || modification.getModificationType()
                        .equals(ModificationType.REPEAT)
                        || modification.getModificationType()
                        .equals(ModificationType.EXCHANGE))
                .sorted(NATURAL_COMPARATOR)
                .collect(Collectors.toList());

        if (!enabledOnly) {
            return modifications;
        }

        return modifications.stream()
                .filter(modification -> modification.isEnabled())
                .collect(Collectors.toList());
    }

    public static List<ChemicalModification> getRepeats() {
        return getChemicalModifications().stream()
                .filter(modification -> modification.getModificationType()
                        .equals(ModificationType.REPEAT))
                .sorted(NATURAL_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * No-op
     */
    public static void touch() {
    }

    /**
     * Remove modification from database and cache
     */
    public static void removeModification(ChemicalModification modification) {
        synchronized (LOCK) {
            try {
                // The modification is deleted both as an object and by its name. If either call
                // throws, the cache is left unchanged.
                AdductRegistry.deleteModification(modification);
                AdductRegistry.deleteByName(modification.getName());
            } catch (Exception e) {
                LOGGER.error("Failed to remove chemical modification from database", e);
                return;
            }

            // Create new set without the removed modification
            Set<ChemicalModification> newSet = new TreeSet<>(getChemicalModifications());
            // TreeSet.remove finds the element through compareTo rather than equals.
            newSet.remove(modification);
            chemicalModifications = Collections.unmodifiableSet(newSet);
        }
    }

    /**
     * Update modification in database and cache
     */
    public static void updateModification(String originalName, ChemicalModification updated) throws Exception {
        synchronized (LOCK) {
            try {
                // The database is updated before the cache, so a failure leaves the old cached
                // entry in place.
                AdductRegistry.replaceModification(originalName, updated);
            } catch (Exception e) {
                LOGGER.error("Failed to update chemical modification in database", e);
                // The caller has already changed the object in place, so it is told of the failure.
                throw e;
            }

            // Create new set with updated modification
            Set<ChemicalModification> newSet = new TreeSet<>(getChemicalModifications());
            // Entries are removed by the original name, so a renamed modification does not leave
            // its old entry behind.
            newSet.removeIf(m -> m.getName().equals(originalName));
            newSet.add(updated);
            chemicalModifications = Collections.unmodifiableSet(newSet);
        }
    }

    /**
     * Force reload of data from database
     */
    public static void populateDataLists() throws Exception {
        synchronized (LOCK) {
            // Unlike the lazy loaders, failures propagate here. If the exchange load throws, the
            // new modifications are already in place and composites are not rebuilt.
            chemicalModifications = Collections.unmodifiableSet(AdductRegistry.loadModifications());
            adductExchanges = Collections.unmodifiableSet(AdductRegistry.loadAdductExchanges());
            // Composites are rebuilt from the set loaded just above, while LOCK is still held.
            rebuildCompositeCache();
        }
    }

    public static ChemicalModification getDefaultModification(Polarity polarity) {
        // Positive maps to "M+H", Negative to "M-H", and any other polarity to "M". Each returns
        // null if that name is not loaded.
        if (polarity.equals(Polarity.Positive)) {
            return getModificationByName("M+H");
        } else if (polarity.equals(Polarity.Negative)) {
            return getModificationByName("M-H");
        } else {
            return getModificationByName("M");
        }
    }

    public static ChemicalModification getModificationByCharge(int charge) {
        // Charges of ±1 to ±3 map to proton gain or loss names. Every other charge, 0 and ±4
        // included, maps to "M".
        if (charge == 1) {
            return getModificationByName("M+H");
        } else if (charge == 2) {
            return getModificationByName("M+2H");
        } else if (charge == 3) {
            return getModificationByName("M+3H");
        } else if (charge == -1) {
            return getModificationByName("M-H");
        } else if (charge == -2) {
            return getModificationByName("M-2H");
        } else if (charge == -3) {
            return getModificationByName("M-3H");
        } else {
            return getModificationByName("M");
        }
    }

    public static ChemicalModification getElectronModification(int charge) {
        // Charge 1 maps to the electron-loss name "M-e" and charge -1 to "M+e". Any other charge
        // gives "M".
        if (charge == 1) {
            return getModificationByName("M-e");
        } else if (charge == -1) {
            return getModificationByName("M+e");
        } else {
            return getModificationByName("M");
        }
    }

    public static Collection<ChemicalModification> getCommonAdducts() {
        // Any name that is not loaded is skipped, since adding null to a TreeSet throws.
        Collection<ChemicalModification> items = new TreeSet<>();
        addIfLoaded(items, "M+H");
        addIfLoaded(items, "M+Na");
        addIfLoaded(items, "M+2H");
        addIfLoaded(items, "M-H");
        addIfLoaded(items, "M+Cl");
        addIfLoaded(items, "M-2H");
        return items;
    }

    private static void addIfLoaded(Collection<ChemicalModification> items, String name) {
        // Names that are not loaded are skipped, so the result may hold fewer than six entries.
        ChemicalModification modification = getModificationByName(name);
        if (modification != null) {
            items.add(modification);
        }
    }

    public static Map<ChemicalModification, Integer> getAdductRankMap(Polarity polarity) {
        // Keys are ordered by compareTo. A polarity other than Positive or Negative gives an empty
        // map, and a name that is not loaded leaves a gap in the ranks.
        Map<ChemicalModification, Integer> ranking = new TreeMap<>();
        if (polarity.equals(Polarity.Positive)) {
            putModification(ranking, "M+H", 1);
            putModification(ranking, "M+Na", 2);
            putModification(ranking, "M+2H", 3);
        }
        if (polarity.equals(Polarity.Negative)) {
            putModification(ranking, "M-H", 1);
            putModification(ranking, "M+Cl", 2);
            putModification(ranking, "M-2H", 3);
        }
        return ranking;
    }

    private static void putModification(
            Map<ChemicalModification, Integer> map, String name, int rank) {
        ChemicalModification modification = getModificationByName(name);
        if (modification != null) {
            map.put(modification, rank);
        }
    }

    /**
     * Get all modifications including composites (lazy-loaded)
     */
    public static Set<ChemicalModification> getAllModifications() {
        Set<ChemicalModification> local = allModifications;
        // An empty cache counts as not built. While no enabled adducts exist, each call takes LOCK
        // and rebuilds again.
        if (local != null && !local.isEmpty()) {
            return local;
        }

        synchronized (LOCK) {
            local = allModifications;
            if (local != null && !local.isEmpty()) {
                return local;
            }

            rebuildCompositeCache();
            return allModifications;
        }
    }

    public static Set<ChemicalModification> getModificationsByCharge(int charge) {
        // Filters allModifications by exact charge into an unordered set from Collectors.toSet.
        return getAllModifications().stream()
                .filter(m -> m.getCharge() == charge)
                .collect(Collectors.toSet());
    }

    /**
     * Rebuild composite cache
     */
    public static void rebuildCompositeCache() {
        synchronized (LOCK) {
            // The new set is built privately and published only at the end, so readers never see a
            // half-built cache.
            Set<ChemicalModification> allSet = new TreeSet<>();
            Collection<ChemicalModification> chemModifications = getChemicalModifications();

            // Only enabled adducts are combined. Losses and repeats are taken whether or not they
            // are enabled.
            List<ChemicalModification> adducts = chemModifications.stream()
                    .filter(m -> m.getModificationType().equals(ModificationType.ADDUCT))
                    .filter(m -> m.isEnabled())
                    .sorted()
                    .collect(Collectors.toList());

            List<ChemicalModification> losses = chemModifications.stream()
                    .filter(m -> m.getModificationType().equals(ModificationType.LOSS))
                    .sorted(NATURAL_COMPARATOR)
                    .collect(Collectors.toList());

            List<ChemicalModification> repeats = chemModifications.stream()
                    .filter(m -> m.getModificationType().equals(ModificationType.REPEAT))
                    .sorted(NATURAL_COMPARATOR)
                    .collect(Collectors.toList());

            // The repeat named "Isotope" is excluded, so no composite is built with it.
            repeats = repeats.stream()
                    .filter(r -> !r.getName().equals("Isotope"))
                    .collect(Collectors.toList());

            // Combine each enabled adduct with every loss and repeat
            for (ChemicalModification main : adducts) {
                // Each enabled adduct is stored along with its composites.
                allSet.add(main);

                // +/- losses
                for (ChemicalModification loss : losses) {
                    // A loss name follows after one space with no operator, while repeats below
                    // get " + ".
                    String name = main.getName() + " " + loss.getName();
                    ChemicalModification co = new ChemicalModification(name, name,
                            main.getCharge(),
                            main.getOligomericState(),
                            ModificationType.COMPOSITE);

                    co.setAddedGroup(main.getAddedGroup());

                    // The removed groups are joined as raw strings with no separator. A main with
                    // removed "H" and a loss with "H2O" give "HH2O" before finalizeModification
                    // runs.
                    if (!main.getRemovedGroup().isEmpty()) {
                        co.setRemovedGroup(main.getRemovedGroup() + loss.getRemovedGroup());
                    } else {
                        co.setRemovedGroup(loss.getRemovedGroup());
                    }

                    co.finalizeModification();
                    allSet.add(co);
                }

                // + repeats
                for (ChemicalModification repeat : repeats) {
                    String name = main.getName() + " + " + repeat.getName();
                    ChemicalModification co = new ChemicalModification(name, name,
                            main.getCharge(),
                            main.getOligomericState(),
                            ModificationType.COMPOSITE);

                    // Added groups are joined the same way, without a separator. An empty main
                    // group takes the repeat's group alone.
                    if (!main.getAddedGroup().isEmpty()) {
                        co.setAddedGroup(main.getAddedGroup() + repeat.getAddedGroup());
                    } else {
                        co.setAddedGroup(repeat.getAddedGroup());
                    }

                    co.setRemovedGroup(main.getRemovedGroup());
                    co.finalizeModification();
                    allSet.add(co);
                }
            }

            allModifications = Collections.unmodifiableSet(allSet);
            // Built from allSet together with the base set, and assigned in the same locked block
            // as allModifications.
            modificationsByKey = createLookupMap(allSet);
        }
    }

    private static Map<String, ChemicalModification> createLookupMap(Set<ChemicalModification> allSet) {
        Map<String, ChemicalModification> lookupMap = new HashMap<>();

        // Base modifications are inserted first, and putIfAbsent lets the first entry for a key
        // win. When a base entry and a composite normalize to the same key, the base entry is
        // kept. Null keys are skipped.
        for (ChemicalModification modification : getChemicalModifications()) {
            String key = ChemistryUtils.normalizeAdduct(modification.getName());
            if (key != null) {
                lookupMap.putIfAbsent(key, modification);
            }
        }

        for (ChemicalModification modification : allSet) {
            String key = ChemistryUtils.normalizeAdduct(modification.getName());
            if (key != null) {
                lookupMap.putIfAbsent(key, modification);
            }
        }

        return Collections.unmodifiableMap(lookupMap);
    }

    /**
     * Build composite modifications from the enabled adducts of the given charge
     */
    public static Collection<ChemicalModification> buildComposites(
            Collection<ChemicalModification> others, int charge) {

        // Results are ordered and deduplicated through compareTo.
        Collection<ChemicalModification> composites = new TreeSet<>();

        // Filter and sort adducts
        List<ChemicalModification> mains = getChemicalModifications().stream()
                .filter(m -> m.getModificationType().equals(ModificationType.ADDUCT))
                .filter(m -> m.getCharge() == charge)
                .filter(m -> m.isEnabled())
                .sorted()
                .collect(Collectors.toList());

        for (ChemicalModification main : mains) {
            // Each matching adduct is returned alongside its composites.
            composites.add(main);

            for (ChemicalModification other : others) {
                String name = main.getName();

                // A partner with a removed group is joined by one space, while any other partner
                // is joined by " + ".
                if (!other.getRemovedGroup().isEmpty()) {
                    name += " " + other.getName();
                } else {
                    name += " + " + other.getName();
                }

                ChemicalModification co = new ChemicalModification(name, name,
                        main.getCharge(), main.getOligomericState(), ModificationType.COMPOSITE);

                // Groups are joined with "." only when both sides are non-empty. Main "H" with a
                // partner's "C2H4" gives "H.C2H4", and an empty main group takes the partner's
                // group unchanged.
                String addedGroup = main.getAddedGroup();
                if (addedGroup.isEmpty()) {
                    addedGroup = other.getAddedGroup();
                } else if (!other.getAddedGroup().isEmpty()) {
                    addedGroup += "." + other.getAddedGroup();
                }
                co.setAddedGroup(addedGroup);

                String removedGroup = main.getRemovedGroup();
                if (removedGroup.isEmpty()) {
                    removedGroup = other.getRemovedGroup();
                } else if (!other.getRemovedGroup().isEmpty()) {
                    removedGroup += "." + other.getRemovedGroup();
                }
                co.setRemovedGroup(removedGroup);

                // The finished composite is finalized before it is stored.
                co.finalizeModification();
                composites.add(co);
            }
        }

        return composites;
    }
}
