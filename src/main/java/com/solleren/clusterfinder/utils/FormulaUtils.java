package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.NeutralLossDifference;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Molecular-formula assignment for peaks and neutral-loss mass differences,
 * plus helpers to build and edit the element-bounds ranges used for formula
 * generation.
 */
public final class FormulaUtils {
    private static final Logger logger = LoggerFactory.getLogger(FormulaUtils.class);
    private static final FormulaFilter formulaFilter = new FormulaFilter();
    private static final double minToleranceDa = 0.02;
    private static final long pairKeyMultiplier = 10_000L;

    private FormulaUtils() {
    }

    /** The full mass including ion adducts (removes or adds the proton mass). */
    public static double adjustForIonMode(double mass, Polarity pol) {
        // The sign depends on polarity: negative mode adds a proton mass and positive mode
        // subtracts one, giving the neutral mass from a singly charged m/z.
        return mass + (pol == Polarity.Negative ? 1 : -1) * SpectrumUtils.PROTON_MASS;
    }

    /**
     * Neutral mass from an m/z: uses the modification's charge when it has one,
     * otherwise a single (de)protonation by polarity.
     */
    public static double adjustForModification(double mz, Polarity pol, ChemicalModification modification) {
        // A modification with zero charge falls back to simple proton adjustment, as does a null
        // one.
        return (modification != null && modification.getCharge() != 0)
                ? SpectrumUtils.toNeutralMass(mz, modification)
                : adjustForIonMode(mz, pol);
    }

    /**
     * Ion m/z of a neutral formula string charged at the given polarity: the
     * formula's mass (via FormulaUtils2.monoisotopicMass) plus a proton in
     * positive mode, minus a proton in negative mode. Returns -1 if the formula
     * has no positive mass.
     */
    public static double formulaIonMass(String formula, Polarity polarity) {
        double neutral = FormulaUtils2.getMajorIsotopeMass(formula);

        // -1 is a sentinel for an unusable formula; callers must check for it before using the
        // value as a mass.
        if (neutral <= 0) {
            return -1;
        }

        // This is the inverse of adjustForIonMode: positive adds a proton and negative subtracts
        // one.
        return neutral + (polarity == Polarity.Negative ? -1 : 1) * SpectrumUtils.PROTON_MASS;
    }

    /**
     * Build a mutable element-bounds range from a starting neutral formula: each
     * element's major isotope is bounded from 0 up to its count in the parsed
     * formula. Returns {@code null} if the formula is null or empty or cannot be
     * parsed.
     *
     * @param formulaString the (neutral) starting formula
     * @return the range, or null on parse failure/empty formula
     */
    public static MolecularFormulaRange toFormulaRange(String formulaString) throws Exception {
        if (formulaString == null || formulaString.isEmpty()) {
            return null;
        }

        IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(formulaString, SilentChemObjectBuilder.getInstance());

        if (formula == null) {
            return null;
        }

        Isotopes isotopes = Isotopes.getInstance();
        MolecularFormulaRange range = new MolecularFormulaRange();

        for (IIsotope isotope : formula.isotopes()) {
            // Counts are keyed by the element's major isotope regardless of which isotope the
            // formula named. If two isotopes of one element appear, the later addIsotope call sets
            // the bound.
            IIsotope major = isotopes.getMajorIsotope(isotope.getSymbol());

            if (major == null) {
                continue;
            }

            int count = formula.getIsotopeCount(isotope);
            // Lower bound 0 lets generation consider any sub-formula of the starting formula, e.g.
            // C6H12O6 allows C0-6, H0-12, O0-6.
            range.addIsotope(major, 0, count);
        }

        return range;
    }

    /**
     * Range over the given element symbols: carbon is fixed to
     * {@code maxCarbonCount} when that is positive, every other element is
     * bounded by how many of its major isotope fit into {@code mzCutOff}.
     * Returns {@code null} when no element could be added.
     */
    public static MolecularFormulaRange buildElementRange(Collection<String> elements, int maxCarbonCount, double mzCutOff) {
        if (elements == null || elements.isEmpty() || mzCutOff <= 0) {
            return null;
        }

        try {
            Isotopes isotopes = Isotopes.getInstance();
            MolecularFormulaRange range = new MolecularFormulaRange();
            boolean elementAdded = false;

            // The TreeSet sorts the symbols and drops duplicates, so the range is built in a fixed
            // alphabetical order whatever the input collection's order.
            for (String symbol : new TreeSet<>(elements)) {
                IIsotope major = isotopes.getMajorIsotope(symbol);

                if (major == null || major.getExactMass() == null || major.getExactMass() <= 0) {
                    continue;
                }

                // When maxCarbonCount is positive, carbon is fixed to exactly that count, minimum
                // and maximum alike. When it is zero or negative, carbon falls through to the
                // mass-based bound like any other element.
                if ("C".equals(symbol) && maxCarbonCount > 0) {
                    range.addIsotope(major, maxCarbonCount, maxCarbonCount);
                    elementAdded = true;
                    continue;
                }

                // Upper count is how many major-isotope atoms fit in the cutoff, e.g. 500 /
                // 15.9949 for oxygen floors to 31.
                int upper = (int) Math.floor(mzCutOff / major.getExactMass());

                // An element whose single atom is heavier than the cutoff is left out entirely.
                if (upper <= 0) {
                    continue;
                }

                range.addIsotope(major, 0, upper);
                elementAdded = true;
            }

            // Null rather than an empty range, so callers treat "no usable element" the same as
            // bad input.
            return elementAdded ? range : null;
        } catch (IOException e) {
            logger.warn("Could not load the CDK isotope factory for element set {}: {}", elements, e.getMessage());
            return null;
        }
    }

    /**
     * Set an element's isotope bounds on a mutable range.
     * {@code maxCount == 0} removes the element from the range.
     * Uses the major isotope of the element.
     *
     * @return true if the bound was applied (or the element removed)
     */
    public static boolean setElementBounds(MolecularFormulaRange range, String elementSymbol, int minCount, int maxCount) {
        if (range == null || elementSymbol == null || elementSymbol.isBlank() || minCount < 0 || maxCount < minCount) {
            return false;
        }

        try {
            IIsotope major = Isotopes.getInstance().getMajorIsotope(elementSymbol);

            if (major == null) {
                return false;
            }

            // Zero maximum removes the element, which forbids it entirely. Because maxCount must
            // be at least minCount, this branch is only reached with minCount 0.
            if (maxCount == 0) {
                range.removeIsotope(major);
            } else {
                // addIsotope is given the new bounds for an element that may already be present,
                // so this is used to tighten or widen an existing bound.
                range.addIsotope(major, minCount, maxCount);
            }

            return true;
        } catch (IOException e) {
            logger.warn("Could not load the CDK isotope factory to cap {}: {}", elementSymbol, e.getMessage());
            return false;
        }
    }

    /**
     * Union of the element symbols present in a collection of formula strings.
     * Lenient: an unparseable formula is skipped.
     *
     * @param formulas neutral formula strings
     * @return the distinct element symbols present (may be empty)
     */
    public static Set<String> collectElements(Collection<String> formulas) {
        Set<String> elements = new HashSet<>();

        if (formulas == null) {
            return elements;
        }

        IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();

        for (String formulaString : formulas) {
            // Blank entries are skipped silently, while unparseable ones are also skipped but
            // logged.
            if (formulaString == null || formulaString.isBlank()) {
                continue;
            }

            try {
                IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(formulaString, builder);

                if (formula == null) {
                    continue;
                }

                for (IIsotope isotope : formula.isotopes()) {
                    elements.add(isotope.getSymbol());
                }
            } catch (Exception e) {
                logger.warn("Could not parse formula \"{}\" while collecting elements: {}", formulaString, e.getMessage());
            }
        }

        return elements;
    }

    /**
     * Find a single formula for the given mass: enumerate every candidate via
     * MF generation over the given range within the ppm window (at least
     * {@code minToleranceDa}), keep those passing FormulaFilter when
     * {@code useFormulaFilter} is true, and return the candidate with the
     * smallest ppm deviation. Returns {@code null} when no candidate is found
     * or generation fails.
     */
    public static String findFormula(double peakMz, double ppmTolerance, MolecularFormulaRange range, boolean useFormulaFilter) {
        if (peakMz <= 0) {
            return null;
        }

        double tolerance = peakMz * ppmTolerance / 1e6;
        // The ppm window shrinks with mass, so it is floored at 0.02 Da. At 200 Da and 10 ppm the
        // raw window is 0.002 Da, and 0.02 Da is used instead. Up to 2000 Da at 10 ppm the floor
        // is what sets the width.
        double finalTolerance = Math.max(tolerance, minToleranceDa);
        // Clamped so a small mass with the 0.02 Da floor never asks the generator for a negative
        // lower bound.
        double lower = Math.max(0, peakMz - finalTolerance);
        double upper = peakMz + finalTolerance;

        IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
        IMolecularFormula bestFormula = null;

        try {
            MolecularFormulaGenerator generator = FormulaUtils2.createGenerator(builder, lower, upper, range);
            double bestDelta = Double.MAX_VALUE;
            IMolecularFormula formula;

            while ((formula = generator.getNextFormula()) != null) {
                if (useFormulaFilter && !formulaFilter.isValidMolecularFormula(formula)) {
                    continue;
                }

                double formulaMass = MolecularFormulaManipulator.getTotalExactMass(formula);
                double delta = Math.abs(formulaMass - peakMz);
                // Ranking is in ppm of the target, but since every candidate shares the same
                // peakMz this orders them the same way as the absolute Da difference.
                double deltaPpm = delta / peakMz * 1e6;

                // Strict less-than keeps the first candidate seen on an exact ppm tie, so the
                // result depends on the generator's enumeration order.
                if (deltaPpm < bestDelta) {
                    bestDelta = deltaPpm;
                    bestFormula = formula;
                }
            }
        } catch (Throwable e) {
            logger.warn("MF generation failed for target mass={} (window {}-{}): {}",
                    peakMz, lower, upper, e.getMessage());
            return null;
        }

        if (bestFormula == null) {
            return null;
        }

        String formulaString = MolecularFormulaManipulator.getString(bestFormula);
        // A blank formula string is reported as null so callers see a single "no formula" value.
        return formulaString == null || formulaString.isBlank() ? null : formulaString;
    }

    /**
     * For every unmatched NeutralLossDifference whose peaks are both in
     * {@code peaks}, derive a formula from the mass difference and return a map
     * keyed by {@code fromIdx * 10000 + toIdx} to the assigned formula string.
     * Matched differences are skipped.
     *
     * @param differences          potential neutral-loss differences
     * @param peaks                the spectrum's peaks (kept for index lookup)
     * @param ppmTolerance         MS2 tolerance in ppm
     * @param pairFormulaRange     element-bounds range for the loss formulas
     * @param useFormulaFilter     whether FormulaFilter should be applied to candidates
     */
    public static Map<Long, String> assignLossFormulas(
            List<NeutralLossDifference> differences,
            List<MsPoint> peaks,
            double ppmTolerance,
            MolecularFormulaRange pairFormulaRange,
            boolean useFormulaFilter) {

        Map<Long, String> result = new HashMap<>();

        // With no range nothing can be generated, so an empty map is returned instead of null.
        if (pairFormulaRange == null) {
            return result;
        }

        for (NeutralLossDifference diff : differences) {
            if (diff.isMatched()) {
                continue;
            }

            // indexOf uses equals and returns the first match, so duplicate-equal peaks map to the
            // lowest index. A peak not in the list skips the difference.
            int fromIdx = peaks.indexOf(diff.getFromPeak());
            int toIdx = peaks.indexOf(diff.getToPeak());

            if (fromIdx < 0 || toIdx < 0) {
                continue;
            }

            double massDiff = diff.getMassDifference();
            // Zero or negative differences are skipped because findFormula would return null for
            // them anyway.
            if (massDiff <= 0) {
                continue;
            }

            String assignedFormula = findFormula(massDiff, ppmTolerance, pairFormulaRange, useFormulaFilter);
            if (assignedFormula != null) {
                // Pair key is fromIdx * 10000 + toIdx, e.g. peaks 3 and 17 give 30017. It stays
                // unique only while toIdx is below 10000; a larger index would collide with a key
                // from another fromIdx.
                long key = (long) fromIdx * pairKeyMultiplier + (long) toIdx;
                result.put(key, assignedFormula);
            }
        }

        return result;
    }

    /**
     * Result of {@link #assignPeakFormulas}: the per-peak formulas plus the set
     * of peak indices whose formula is inconsistent with the matched loss
     * claimed from the first peak.
     */
    public static final class FormulaAssignment {
        public final Map<Integer, String> formulas;
        public final Set<Integer> flagged;

        public FormulaAssignment(Map<Integer, String> formulas, Set<Integer> flagged) {
            this.formulas = formulas;
            this.flagged = flagged;
        }
    }

    /**
     * Derive a molecular formula for every peak after the first from its
     * ion-mode-adjusted mass, using {@link #findFormula}, then cross-check it
     * against a matched neutral loss from the first peak to that peak. When the
     * formula is not consistent with the loss and the parent formula, the peak
     * index is added to {@link FormulaAssignment#flagged}.
     *
     * @param peaks           the spectrum's peaks; the first is the root
     * @param differences     neutral-loss differences to check against
     * @param parentFormula   parent formula, or empty
     * @param polarity        ion mode (adjusts m/z to neutral mass)
     * @param ppmTolerance    MS2 tolerance (ppm)
     * @param peakFormulaRange element-bounds range for the peak formulas
     * @param useFormulaFilter whether FormulaFilter should be applied to candidates
     */
    public static FormulaAssignment assignPeakFormulas(
            List<MsPoint> peaks,
            List<NeutralLossDifference> differences,
            String parentFormula,
            Polarity polarity,
            double ppmTolerance,
            MolecularFormulaRange peakFormulaRange,
            boolean useFormulaFilter) {

        Map<Integer, String> assigned = new HashMap<>();
        Set<Integer> flagged = new HashSet<>();

        if (peakFormulaRange == null || peaks.isEmpty()) {
            return new FormulaAssignment(assigned, flagged);
        }

        // The first peak is the root; losses are checked from it to each other peak.
        MsPoint root = peaks.get(0);

        // Index 0 is the root and gets no formula of its own; map keys are positions in peaks,
        // starting at 1.
        for (int i = 1; i < peaks.size(); i++) {
            MsPoint peak = peaks.get(i);
            // The m/z is shifted by one proton by polarity only. No modification charge is
            // considered here, unlike adjustForModification.
            double absoluteMass = adjustForIonMode(peak.getMz(), polarity);

            if (absoluteMass <= 0) {
                continue;
            }

            String peakFormula = findFormula(absoluteMass, ppmTolerance, peakFormulaRange, useFormulaFilter);

            if (peakFormula == null) {
                continue;
            }

            // The formula is recorded before the loss check, so a flagged index still has an entry
            // in the formulas map.
            assigned.put(i, peakFormula);

            NeutralLossDifference claimingLoss = null;

            for (NeutralLossDifference d : differences) {
                // Identity comparison: a difference claims this peak only if it holds the very
                // same MsPoint objects as the list, not equal-valued copies. The first matched one
                // found is used.
                if (d.getFromPeak() == root && d.getToPeak() == peak && d.isMatched()) {
                    claimingLoss = d;
                    break;
                }
            }

            // A peak with no matched loss from the root is never flagged; it keeps its formula
            // unchecked.
            if (claimingLoss != null && !FormulaUtils2.isSumEqual(peakFormula, claimingLoss.getMatchedLoss().getRemovedGroup(), parentFormula)) {
                flagged.add(i);
            }
        }

        return new FormulaAssignment(assigned, flagged);
    }
}
