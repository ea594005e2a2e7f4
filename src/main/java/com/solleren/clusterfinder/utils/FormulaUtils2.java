/*
 * Molecular-formula helpers built on CDK. Formula strings are parsed through
 * MolecularFormulaManipulator with the shared silent builder, then compared, summed, subtracted or
 * checked for single Na/K adduct atoms. Other helpers build ElementRule ranges for formula
 * generation, and apply a ChemicalModification to a formula or a carbon count. A modification is
 * always applied in the same order: multiply by the oligomeric state, add the added group, then
 * remove the removed group. Most string-taking helpers catch exceptions and return a sentinel
 * (null, -1, false, or true for the lenient sum check) instead of throwing. The only shared
 * mutable state is the lock around generator construction.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.DefaultElementLimits;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.formula.MolecularFormulaChecker;
import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.formula.rules.IRule;
import org.openscience.cdk.formula.rules.MMElementRule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IElement;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.MolecularFormula;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class FormulaUtils2 {

    /**
     * Shared builder used by nearly all parsing here; fitsWithin is the exception and parses with
     * DefaultChemObjectBuilder.
     */
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    /**
     * Guards only the generator constructor in createGenerator; nothing else in the class
     * synchronizes on it.
     */
    private static final Object LOCK = new Object();
    public static final String SODIUM = "Na";
    public static final String POTASSIUM = "K";

    /**
     * The constructor runs inside the synchronized block, so concurrent callers build one
     * generator at a time. The returned generator itself is used outside the lock.
     */
    public static MolecularFormulaGenerator createGenerator(IChemObjectBuilder builder, double minMass, double maxMass, MolecularFormulaRange range) {

        // generator construction is serialized on a shared lock
        synchronized (LOCK) {
            return new MolecularFormulaGenerator(builder, minMass, maxMass, range);
        }
    }

    /**
     * returns true if the formula contains another formula
     *
     * @param a a {@link IMolecularFormula} to test if it contains the other
     *          {@link IMolecularFormula}.
     * @param b Other {@link IMolecularFormula}.
     * @return true if a is a superset of b
     */
    public static boolean containsFormula(IMolecularFormula a, IMolecularFormula b) {

        // Rejects early when b has any element that a lacks. This also covers isotopes of b that
        // the count loop below, which walks a's isotopes only, would never visit.
        for (IElement el : MolecularFormulaManipulator.elements(b)) {
            if (MolecularFormulaManipulator.getElementCount(a, el) == 0)
                return false;
        }
        // Round-trips both formulas through strings to get freshly parsed formulas on BUILDER.
        // Counts are then looked up on these parsed copies.
        String strA = MolecularFormulaManipulator.getString(a);
        String strB = MolecularFormulaManipulator.getString(b);

        IMolecularFormula ifA = MolecularFormulaManipulator.getMolecularFormula(strA, BUILDER);
        IMolecularFormula ifB = MolecularFormulaManipulator.getMolecularFormula(strB, BUILDER);

        // Example: a = C6H12O6, b = H2O passes the element check; H 2 <= 12 and O 1 <= 6, so the
        // result is true. With b = H14 the element check passes, but 14 > 12 returns false.
        for (IIsotope isotope : ifA.isotopes()) {
            if (ifB.getIsotopeCount(isotope) > a.getIsotopeCount(isotope))
                return false;
        }
        return true;
    }

    /**
     * Returns the distinct element symbols of the formula, or an empty set for null or blank input
     * or when parsing throws.
     */
    public static Set<String> getElementSymbols(String a) {
        if (a == null || a.isBlank()) return Collections.emptySet();
        try {
            IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(a.trim(), BUILDER);
            Set<String> result = new HashSet<>();
            for (IElement e : MolecularFormulaManipulator.elements(f)) {
                result.add(e.getSymbol());
            }
            return result;
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    /**
     * Checks if adding formula b to formula a equals formula c.
     * Returns false if a + b != c; returns true otherwise, also when an input is
     * null/blank or cannot be parsed.
     */
    public static boolean isSumEqual(String a, String b, String c) {
        // This lenient variant treats missing input as a match; isSumEqualStrict is the
        // counterpart that treats it as a mismatch.
        if (a == null || b == null || c == null || a.isBlank() || b.isBlank() || c.isBlank()) return true;
        try {
            IMolecularFormula fa = MolecularFormulaManipulator.getMolecularFormula(a.trim(), BUILDER);
            IMolecularFormula fb = MolecularFormulaManipulator.getMolecularFormula(b.trim(), BUILDER);
            IMolecularFormula fc = MolecularFormulaManipulator.getMolecularFormula(c.trim(), BUILDER);
            // Sum fa and fb manually
            for (IIsotope isotope : fb.isotopes()) {
                int count = fb.getIsotopeCount(isotope);
                fa.addIsotope(isotope, count);
            }
            // Both sides go through the same getString rendering, so the comparison is between
            // CDK's formatted forms rather than the raw input text.
            String sa = MolecularFormulaManipulator.getString(fa);
            String sc = MolecularFormulaManipulator.getString(fc);
            return sa.equals(sc);
        } catch (Exception e) {
            // Any parse or summing failure also counts as a match, consistent with the lenient
            // null handling above.
            return true;
        }
    }

    /**
     * Strictly checks if adding formula b to formula a equals formula c.
     * Returns true only if a + b == c, false otherwise (including null/blank).
     */
    public static boolean isSumEqualStrict(String a, String b, String c) {
        if (a == null || b == null || c == null || a.isBlank() || b.isBlank() || c.isBlank()) return false;
        try {
            IMolecularFormula fa = MolecularFormulaManipulator.getMolecularFormula(a.trim(), BUILDER);
            IMolecularFormula fb = MolecularFormulaManipulator.getMolecularFormula(b.trim(), BUILDER);
            IMolecularFormula fc = MolecularFormulaManipulator.getMolecularFormula(c.trim(), BUILDER);
            // Extra null guard on the parsed formulas; in the strict variant a null parse result
            // is a mismatch.
            if (fa == null || fb == null || fc == null) return false;
            // Sum fa and fb manually
            for (IIsotope isotope : fb.isotopes()) {
                int count = fb.getIsotopeCount(isotope);
                fa.addIsotope(isotope, count);
            }
            String sa = MolecularFormulaManipulator.getString(fa);
            String sc = MolecularFormulaManipulator.getString(fc);
            return sa.equals(sc);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the monoisotopic (major isotope) mass of the parsed formula. Returns -1
     * if the formula is null/blank or cannot be parsed.
     */
    public static double getMajorIsotopeMass(String formula) {
        // The -1 sentinel lets callers test for failure with a negative check.
        if (formula == null || formula.isBlank()) return -1;
        try {
            IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(formula.trim(), BUILDER);
            return MolecularFormulaManipulator.getMajorIsotopeMass(f);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns a minus b as a new formula, or null when a does not contain b according to
     * containsFormula.
     */
    public static IMolecularFormula subtractFormula(IMolecularFormula a, IMolecularFormula b) {

        if (!containsFormula(a, b))
            return null;
        String strA = MolecularFormulaManipulator.getString(a);
        String strB = MolecularFormulaManipulator.getString(b);

        IMolecularFormula ifA = MolecularFormulaManipulator.getMolecularFormula(strA, BUILDER);
        IMolecularFormula ifB = MolecularFormulaManipulator.getMolecularFormula(strB, BUILDER);

        // The result is a new silent MolecularFormula, so neither input is modified.
        IMolecularFormula outf = new MolecularFormula();

        // Only positive remainders are kept, so used-up elements vanish. Example: C6H12O6 minus
        // H2O gives C6H10O5.
        for (IIsotope isotope : ifA.isotopes()) {
            int tmp = ifA.getIsotopeCount(isotope) - ifB.getIsotopeCount(isotope);
            if (tmp > 0)
                outf.addIsotope(isotope, tmp);
        }
        return outf;
    }

    /**
     * String wrapper around subtractFormula. It returns null for null or blank input, when b is
     * not contained in a, or when parsing throws.
     */
    public static String subtractFormulaString(String a, String b) {
        if (a == null || a.isBlank() || b == null || b.isBlank()) return null;
        try {
            IMolecularFormula fa = MolecularFormulaManipulator.getMolecularFormula(a.trim(), BUILDER);
            IMolecularFormula fb = MolecularFormulaManipulator.getMolecularFormula(b.trim(), BUILDER);
            IMolecularFormula result = subtractFormula(fa, fb);
            if (result == null) return null;
            return MolecularFormulaManipulator.getString(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the element-wise sum of two elemental formula strings (C-H-N-O...). Returns
     * null if either input is null/blank or cannot be parsed.
     */
    public static String addFormulas(String a, String b) {
        // Example: "C2H6O" plus "H" renders C2H7O; fa is a fresh parse, so summing into it is
        // local.
        if (a == null || a.isBlank() || b == null || b.isBlank()) return null;
        try {
            IMolecularFormula fa = MolecularFormulaManipulator.getMolecularFormula(a.trim(), BUILDER);
            IMolecularFormula fb = MolecularFormulaManipulator.getMolecularFormula(b.trim(), BUILDER);
            for (IIsotope isotope : fb.isotopes()) {
                fa.addIsotope(isotope, fb.getIsotopeCount(isotope));
            }
            return MolecularFormulaManipulator.getString(fa);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fixed, unmodifiable list; its order sets the order in which the adduct checks below visit Na
     * and K.
     */
    public static final java.util.List<String> ADDUCT_ELEMENTS = java.util.List.of("Na", "K");

    /**
     * True when the formula has at least one atom of any listed adduct element. Blank or
     * unparsable input gives false.
     */
    public static boolean containsAdductElement(String formula) {
        if (formula == null || formula.isBlank()) return false;
        try {
            IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(formula.trim(), BUILDER);
            for (String symbol : ADDUCT_ELEMENTS) {
                // A query isotope built from the symbol alone; getElementCount compares by
                // element, so a count is found whatever isotope the formula stores.
                IIsotope iso = BUILDER.newInstance(IIsotope.class, symbol);
                if (MolecularFormulaManipulator.getElementCount(f, iso) > 0) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the adduct symbol only when the whole formula holds exactly one Na or K atom in
     * total.
     */
    public static String getSingleAdductElement(String formula) {
        if (formula == null || formula.isBlank()) return null;
        try {
            IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(formula.trim(), BUILDER);
            String found = null;
            for (String symbol : ADDUCT_ELEMENTS) {
                IIsotope iso = BUILDER.newInstance(IIsotope.class, symbol);
                int count = MolecularFormulaManipulator.getElementCount(f, iso);
                if (count == 0) continue;
                // Example: "C6H11NaO6" gives "Na"; "C6H10Na2O6" fails on count > 1; "C6H10KNaO6"
                // fails when the second element is found after the first.
                if (count > 1 || found != null) return null;
                found = symbol;
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Swaps the formula's single adduct atom for a hydrogen. Example: "C6H11NaO6" with "Na"
     * subtracts to C6H11O6, then adds H to give C6H12O6. It returns null if the element is not
     * listed, is not the formula's only adduct atom, or a step fails.
     */
    public static String replaceAdductWithHydrogen(String formula, String adductElement) {
        if (adductElement == null || !ADDUCT_ELEMENTS.contains(adductElement)) return null;
        if (!adductElement.equals(getSingleAdductElement(formula))) return null;
        String base = subtractFormulaString(formula, adductElement);
        if (base == null) return null;
        return addFormulas(base, "H");
    }

    /**
     * Compares two formulas by their CDK rendering, so different input text for the same
     * composition can still match. Null or unparsable input gives false; blank strings are not
     * pre-checked.
     */
    public static boolean isSameFormula(String a, String b) {
        if (a == null || b == null) return false;
        try {
            String sa = MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(a.trim(), BUILDER));
            String sb = MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(b.trim(), BUILDER));
            return sa.equals(sb);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when formulaStr holds every isotope of maximumFormula with at least as
     * many atoms. Example: "C6H12O6" against C2H4 is true; against C2N it is false because N is
     * absent.
     */
    public static boolean fitsWithin(String formulaStr, IMolecularFormula maximumFormula) {

        IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(formulaStr, DefaultChemObjectBuilder.getInstance());
        for (IIsotope isotope : formula.isotopes()) {
            if (maximumFormula.getIsotopeCount(isotope) > formula.getIsotopeCount(isotope))
                return false;
        }
        for (IIsotope isotope : maximumFormula.isotopes()) {
            if (!formula.contains(isotope))
                return false;
        }
        return true;
    }

    /**
     * Creates an element rule for a fixed carbon count. H, N, O, P and S get upper limits
     * derived from the carbon count. If adducts are included, Na and K (positive polarity)
     * or Cl (negative polarity) are allowed once each.
     *
     * @param carbonCount a number of expected carbons in the formula
     * @param includeAdducts whether adduct elements are added to the range
     * @param polarity ion polarity
     * @return an element rule
     */
    public static ElementRule createElementRule(int carbonCount, boolean includeAdducts, Polarity polarity) {
        // The rule is created before the try block, so it is returned even if building the range
        // fails.
        ElementRule elementRule = new ElementRule();
        MolecularFormulaRange range = new MolecularFormulaRange();

        try {
            IsotopeFactory factory = Isotopes.getInstance();
            // Upper limits: H from C and N, O from C, P and S
            int hRule = 2 * carbonCount + 20;
            // N limit is 75% of carbon rounded up. Example: C = 10 gives ceil(7.5) = 8.
            int nRule = (int) Math.ceil(carbonCount * 0.75);

            // With zero carbons the rounded value is 0, which would forbid nitrogen, so the limit
            // becomes 3.
            if (nRule == 0) nRule = 3; // fall back to at most three N
            // Example: C = 10, N = 8 gives hMax = 20 + 8 + 2 = 30.
            int hMax = carbonCount * 2 + nRule + 2;
            int P = 6;
            int S = 3;
            // O limit grows with C plus the fixed P and S limits. Example: C = 10 gives (10 + 6 +
            // 3) * 2 = 38.
            int O = (carbonCount + P + S) * 2;

            range.addIsotope(factory.getMajorIsotope("H"), 0, hMax);
            // Carbon is pinned to exactly carbonCount, so every generated formula has that many
            // carbons.
            range.addIsotope(factory.getMajorIsotope("C"), carbonCount, carbonCount);
            range.addIsotope(factory.getMajorIsotope("N"), 0, nRule);
            range.addIsotope(factory.getMajorIsotope("O"), 0, O);
            range.addIsotope(factory.getMajorIsotope("P"), 0, P);
            range.addIsotope(factory.getMajorIsotope("S"), 0, S);
            // Polarity is dereferenced only when adducts are included, so it must be non-null in
            // that case.
            if (includeAdducts) {
                if (polarity.equals(Polarity.Positive)) {
                    range.addIsotope(factory.getMajorIsotope("Na"), 0, 1);
                    range.addIsotope(factory.getMajorIsotope("K"), 0, 1);
                }
                if (polarity.equals(Polarity.Negative)) {
                    range.addIsotope(factory.getMajorIsotope("Cl"), 0, 1);
                }
            }

            // The range is the rule's single parameter. If an exception occurs earlier, the rule
            // is returned without this range having been set.
            elementRule.setParameters(new Object[]{range});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return elementRule;
    }

    /**
     * Builds the range from every enabled DefaultElementLimits constant, using each constant's
     * name as the element symbol. Unlike createElementRule, it returns null on failure.
     */
    public static ElementRule createDefaultElementRule() {
        try {
            ElementRule elementRule = new ElementRule();
            MolecularFormulaRange range = new MolecularFormulaRange();
            IsotopeFactory factory = Isotopes.getInstance();
            for (DefaultElementLimits e : DefaultElementLimits.values()) {
                if (e.isEnabled()) {
                    range.addIsotope(factory.getMajorIsotope(e.name()), e.getMin(), e.getMax());
                }
            }
            elementRule.setParameters(new Object[]{range});
            return elementRule;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sums the formal charges of all atoms parsed from the SMILES. Example: "CC(=O)[O-]" gives -1.
     */
    public static int getTotalFormalCharge(String smiles) {
        int charge = 0;
        try {
            SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
            IAtomContainer moleculeWithHydrogens;
            moleculeWithHydrogens = parser.parseSmiles(smiles);
            charge = StreamSupport.stream(moleculeWithHydrogens.atoms().spliterator(), false)
                    .mapToInt(IAtom::getFormalCharge)
                    .sum();
        } catch (InvalidSmilesException e) {
            // An invalid SMILES prints the message and leaves charge at 0, the same result as a
            // neutral molecule.
            System.err.println(e.getMessage());
        }
        return charge;
    }

    /**
     * Carbon in the added group minus carbon in the removed group; the oligomeric state is
     * ignored. Empty group strings count as zero; the group getters must not return null. Example:
     * added "C2H2O", removed "" gives 2.
     */
    public static int getCarbonDelta(ChemicalModification mod) {
        int carbonDelta = 0;
        int addedCarbon = 0;
        int removedCarbon = 0;
        if (!mod.getAddedGroup().isEmpty()) {
            IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(mod.getAddedGroup(), FormulaUtils2.BUILDER);
            for (IIsotope isotope : formula.isotopes()) {
                if (isotope.getSymbol().equals("C")) {
                    addedCarbon = formula.getIsotopeCount(isotope);
                    break;
                }
            }
        }
        if (!mod.getRemovedGroup().isEmpty()) {
            IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(mod.getRemovedGroup(), FormulaUtils2.BUILDER);
            for (IIsotope isotope : formula.isotopes()) {
                if (isotope.getSymbol().equals("C")) {
                    removedCarbon = formula.getIsotopeCount(isotope);
                    break;
                }
            }
        }
        carbonDelta = addedCarbon - removedCarbon;
        return carbonDelta;
    }

    /**
     * Carbon count of the modification's removed group, or 0 when that group is empty.
     */
    public static int getRemovedCarbonCount(ChemicalModification mod) {
        int removedCarbon = 0;
        if (!mod.getRemovedGroup().isEmpty()) {
            IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(mod.getRemovedGroup(), FormulaUtils2.BUILDER);
            for (IIsotope isotope : formula.isotopes()) {
                if (isotope.getSymbol().equals("C")) {
                    removedCarbon = formula.getIsotopeCount(isotope);
                    break;
                }
            }
        }
        return removedCarbon;
    }

    /**
     * Carbon after oligomerisation minus the removed group's carbon, without the added group.
     * Example: C6 formula, state 2, removed group with one C gives 6 * 2 - 1 = 11. It returns -1
     * for null input.
     */
    public static int getOligomerCarbonBalance(String formula, ChemicalModification mod) {
        if (formula == null || mod == null) return -1;
        int carbonCount = FormulaUtils2.getCarbonCount(formula);
        int removedCarbons = FormulaUtils2.getRemovedCarbonCount(mod);
        return carbonCount * mod.getOligomericState() - removedCarbons;
    }

    public static int getCarbonCountAfterModification(String formula, ChemicalModification modification) {
        if (formula == null || modification == null) return -1;
        IMolecularFormula baseFormula = MolecularFormulaManipulator.getMolecularFormula(formula, BUILDER);

        // Step 1: Apply oligomeric state by multiplying the entire formula
        if (modification.getOligomericState() > 1) {
            // Adding count * (state - 1) to each existing count yields state times the original,
            // because addIsotope adds to an existing entry. Example: C6H12O6 at state 2 becomes
            // C12H24O12.
            for (IIsotope isotope : baseFormula.isotopes()) {
                int origIsotopeCount = baseFormula.getIsotopeCount(isotope);
                baseFormula.addIsotope(isotope, origIsotopeCount * (modification.getOligomericState() - 1));
            }
        }

        // Step 2: Add chemical groups
        if (!modification.getAddedGroup().isEmpty()) {
            IMolecularFormula addedFormula = MolecularFormulaManipulator.getMolecularFormula(modification.getAddedGroup(), BUILDER);
            for (IIsotope isotope : addedFormula.isotopes()) {
                baseFormula.addIsotope(isotope, addedFormula.getIsotopeCount(isotope));
            }
        }

        // Step 3: Remove chemical groups
        if (!modification.getRemovedGroup().isEmpty()) {
            IMolecularFormula removedFormula = MolecularFormulaManipulator.getMolecularFormula(modification.getRemovedGroup(), BUILDER);
            for (IIsotope isotope : removedFormula.isotopes()) {
                // A larger count is reset by remove-then-add, since addIsotope would add to the
                // old value rather than replace it. An equal count drops the isotope, and removing
                // more than present returns -1.
                if (baseFormula.getIsotopeCount(isotope) > removedFormula.getIsotopeCount(isotope)) {
                    int newCount = baseFormula.getIsotopeCount(isotope) - removedFormula.getIsotopeCount(isotope);
                    baseFormula.removeIsotope(isotope);
                    baseFormula.addIsotope(isotope, newCount);
                } else if (baseFormula.getIsotopeCount(isotope) == removedFormula.getIsotopeCount(isotope)) {
                    baseFormula.removeIsotope(isotope);
                } else {
                    return -1;
                }
            }
        }

        // Step 4: Return carbon count
        for (IIsotope isotope : baseFormula.isotopes()) {
            if (isotope.getSymbol().equals("C")) {
                return baseFormula.getIsotopeCount(isotope);
            }
        }
        // Example: C6H12O6, state 2, removed H2O gives C12H22O11 and returns 12.
        return 0; // no carbon in formula
    }

    /**
     * Same pipeline as getCarbonCountAfterModification but returns the modified formula. It
     * returns null when the removed group exceeds what the formula holds. Inputs are not
     * null-checked here.
     */
    public static IMolecularFormula applyModification(String formula, ChemicalModification modification) {
        IMolecularFormula baseFormula = MolecularFormulaManipulator.getMolecularFormula(formula, BUILDER);
        // Step 1: Apply oligomeric state by multiplying the entire formula
        if (modification.getOligomericState() > 1) {
            for (IIsotope isotope : baseFormula.isotopes()) {
                int origIsotopeCount = baseFormula.getIsotopeCount(isotope);
                baseFormula.addIsotope(isotope, origIsotopeCount * (modification.getOligomericState() - 1));
            }
        }
        // Step 2: Add chemical groups
        if (!modification.getAddedGroup().isEmpty()) {
            IMolecularFormula addedFormula = MolecularFormulaManipulator.getMolecularFormula(modification.getAddedGroup(), BUILDER);
            for (IIsotope isotope : addedFormula.isotopes()) {
                baseFormula.addIsotope(isotope, addedFormula.getIsotopeCount(isotope));
            }
        }
        // Step 3: Remove chemical groups
        if (!modification.getRemovedGroup().isEmpty()) {
            IMolecularFormula removedFormula = MolecularFormulaManipulator.getMolecularFormula(modification.getRemovedGroup(), BUILDER);
            for (IIsotope isotope : removedFormula.isotopes()) {
                // Example: removing H2O from C12H24O12 leaves remainders H 22 and O 11, each reset
                // by remove-then-add. A zero remainder drops the isotope entirely.
                int remainderCount = baseFormula.getIsotopeCount(isotope) - removedFormula.getIsotopeCount(isotope);
                if (remainderCount < 0) {
                    return null;
                } else if (remainderCount == 0) {
                    baseFormula.removeIsotope(isotope);
                }
                if (remainderCount > 0) {
                    baseFormula.removeIsotope(isotope);
                    baseFormula.addIsotope(isotope, remainderCount);
                }
            }
        }
        return baseFormula;
    }

    /**
     * Inverse of the modification for carbon only: undo the added and removed groups, then divide
     * by the oligomeric state.
     */
    public static int getUnmodifiedCarbonCount(int carbonCount, ChemicalModification modification) {
        int addedCarbon = 0;
        int removedCarbon = 0;
        if (!modification.getAddedGroup().isEmpty()) {
            IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(modification.getAddedGroup(), FormulaUtils2.BUILDER);
            for (IIsotope isotope : formula.isotopes()) {
                if (isotope.getSymbol().equals("C")) {
                    addedCarbon = formula.getIsotopeCount(isotope);
                    break;
                }
            }
        }
        if (!modification.getRemovedGroup().isEmpty()) {
            IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(modification.getRemovedGroup(), FormulaUtils2.BUILDER);
            for (IIsotope isotope : formula.isotopes()) {
                if (isotope.getSymbol().equals("C")) {
                    removedCarbon = formula.getIsotopeCount(isotope);
                    break;
                }
            }
        }
        // Example: 12 carbons, no group carbon, state 2 gives 12 / 2 = 6. With 13 carbons the
        // division is not exact and the method returns 0.
        int carbonSansOlig = carbonCount - addedCarbon + removedCarbon;
        if (modification.getOligomericState() == 1) {
            return carbonSansOlig;
        } else {
            if (carbonSansOlig % modification.getOligomericState() == 0) {
                return carbonSansOlig / modification.getOligomericState();
            } else {
                return 0;
            }
        }
    }

    /**
     * Hydrogens gained (positive) or lost (negative) when the modification is applied to the
     * formula; fails when the modification removes more than the formula holds.
     */
    public static int computeHydrogenDifference(String formula, ChemicalModification modification) {
        // The difference includes the oligomer multiplication. Example: C6H12O6, state 2, removed
        // H2O gives H 22 - 12 = 10.
        IMolecularFormula modified = applyModification(formula, modification);
        if (modified == null) {
            throw new IllegalArgumentException(modification.getName() + " removes more than " + formula + " holds");
        }
        IMolecularFormula original = MolecularFormulaManipulator.getMolecularFormula(formula, BUILDER);
        IElement hydrogen = BUILDER.newInstance(IElement.class, "H");
        return MolecularFormulaManipulator.getElementCount(modified, hydrogen)
                - MolecularFormulaManipulator.getElementCount(original, hydrogen);
    }

    public static boolean hasIsotopeLabel(String formula) {
        // Matches a bracketed number such as "[13]"; the pattern is compiled on every call.
        Matcher m = Pattern.compile("(\\[\\d+\\])").matcher(formula);
        return m.find();
    }

    /**
     * Returns -1 for null, and 0 when no carbon is present. Otherwise it takes the count of the
     * first isotope entry whose symbol is C.
     */
    public static int getCarbonCount(String formula) {
        if (formula == null) return -1;
        int carbonCount = 0;
        IMolecularFormula parsedFormula = MolecularFormulaManipulator.getMolecularFormula(formula, BUILDER);
        for (IIsotope isotope : parsedFormula.isotopes()) {
            if (isotope.getSymbol().equals("C")) {
                carbonCount = parsedFormula.getIsotopeCount(isotope);
                break;
            }
        }
        return carbonCount;
    }

    /**
     * Runs the MMElementRule check over each formula of the collection.
     * The returned collection holds the formulas that pass the check.
     *
     * @param formulas a collection of molecular formulas to check
     * @return the formulas that pass the check
     */
    public static Collection<IMolecularFormula> filterValidFormulas(Collection<IMolecularFormula> formulas) {
        // Only the MMElementRule is applied, with its default parameters.
        List<IRule> rules = new ArrayList<>();
        rules.add(new MMElementRule());
        MolecularFormulaChecker checker = new MolecularFormulaChecker(rules);
        List<IMolecularFormula> validFormulas = new ArrayList<>();
        for (IMolecularFormula formula : formulas) {
            // Only formulas whose combined check score is exactly 1.0 are kept. They go into a new
            // list in the input's iteration order.
            if (checker.isValidSum(formula) == 1.0)
                validFormulas.add(formula);
        }
        return validFormulas;
    }
}
