package com.solleren.clusterfinder.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IElement;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Filter to check whether a molecule formula is likely to exist.
 */
public class FormulaFilter {

    private final IElement carbon;
    private final IElement hydrogen;
    private final IElement bromine;
    private final IElement chlorine;
    private final IElement fluorine;
    private final IElement nitrogen;
    private final IElement oxygen;
    private final IElement phosphorus;
    private final IElement sulfur;
    private final IElement silicon;

    private final Set<IElement> elements;

    private static final IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();

    /**
     * Initializes a new instance.
     */
    public FormulaFilter() {

        IsotopeFactory factory;
        try {
            // Missing isotope data surfaces as an unchecked exception when the filter is
            // constructed.
            factory = Isotopes.getInstance();
        } catch (IOException e) {
            throw new IllegalStateException("Could not load the CDK isotope factory", e);
        }

        carbon = factory.getElement("C");
        hydrogen = factory.getElement("H");
        bromine = factory.getElement("Br");
        chlorine = factory.getElement("Cl");
        fluorine = factory.getElement("F");
        nitrogen = factory.getElement("N");
        oxygen = factory.getElement("O");
        phosphorus = factory.getElement("P");
        sulfur = factory.getElement("S");
        silicon = factory.getElement("Si");

        Set<IElement> elements = new HashSet<>();
        elements.add(carbon);
        elements.add(hydrogen);
        elements.add(bromine);
        elements.add(chlorine);
        elements.add(fluorine);
        elements.add(nitrogen);
        elements.add(oxygen);
        elements.add(phosphorus);
        elements.add(sulfur);
        elements.add(silicon);
        // Only these ten elements are counted; any other element in a formula contributes to no
        // count, weight or ratio.
        this.elements = Collections.unmodifiableSet(elements);
    }

    /**
     * Returns whether the formula is likely to exist.
     *
     * @param formula the formula string
     * @return {@code true}, if the formula is likely to exist; {@code false}, otherwise.
     */
    public boolean isValidFormula(String formula) {
        return isValidFormulaString(formula, true);
    }

    /**
     * Returns whether the formula is likely to exist.
     *
     * @param formula the formula string
     * @param strictRules {@code true} if additional rules should apply
     *
     * @return {@code true}, if the formula is likely to exist; {@code false}, otherwise.
     */
    public boolean isValidFormulaString(String formula, boolean strictRules) {
        return checkFormulaRules(MolecularFormulaManipulator.getMolecularFormula(formula, builder), strictRules);
    }

    /**
     * Returns whether the formula is likely to exist.
     *
     * @param formula the formula
     * @return {@code true}, if the formula is likely to exist; {@code false}, otherwise.
     */
    public boolean isValidMolecularFormula(IMolecularFormula formula) {
        return checkFormulaRules(formula, true);
    }

    /**
     * Returns whether the formula is likely to exist.
     *
     * @param formula the formula
     * @param strictRules {@code true} if additional rules should apply
     * @return {@code true}, if the formula is likely to exist; {@code false}, otherwise.
     */
    public boolean checkFormulaRules(IMolecularFormula formula, boolean strictRules) {

        // A formula the parser returned as null is rejected here.
        if (formula == null) {
            return false;
        }

        Map<IElement, Integer> elementCounts = new HashMap<>();
        for (IElement element : elements) {
            elementCounts.put(element, MolecularFormulaManipulator.getElementCount(formula, element));
        }

        int weight = 0;
        // Weight example for C6H12O6: 4*6 + 12 + 6*6 = 72.
        weight += 4 * (elementCounts.get(carbon) + elementCounts.get(silicon));
        weight += 1 * elementCounts.get(hydrogen);
        weight += 7 * (elementCounts.get(bromine)
                + elementCounts.get(chlorine)
                + elementCounts.get(fluorine));
        weight += 5 * (elementCounts.get(nitrogen) + elementCounts.get(phosphorus));
        weight += 6 * (elementCounts.get(oxygen) + elementCounts.get(sulfur));

        // Atom count covers only the ten tracked elements.
        int atomCount = elementCounts.values().stream().mapToInt(c -> c).sum();

        // Parity example for C6H12O6: 4*6 + 12 + 2*6 = 48, which is even.
        int parityWeight = 0;
        parityWeight += 4 * (elementCounts.get(carbon) + elementCounts.get(silicon));
        parityWeight += 1 * (elementCounts.get(hydrogen)
                + elementCounts.get(bromine)
                + elementCounts.get(chlorine)
                + elementCounts.get(fluorine));
        parityWeight += 3 * (elementCounts.get(nitrogen) + elementCounts.get(phosphorus));
        parityWeight += 2 * (elementCounts.get(oxygen) + elementCounts.get(sulfur));

        double hydrogenCarbonRatio = 0;
        // Without carbon all ratios stay 0, so hydrogenCarbonRatioOK is false and carbon-free
        // formulas are always rejected.
        if (elementCounts.get(carbon) > 0) {
            hydrogenCarbonRatio = (double) elementCounts.get(hydrogen) / elementCounts.get(carbon);
        }
        // H/C must lie strictly between 0 and 6, so a formula with carbon but no hydrogen also
        // fails.
        boolean hydrogenCarbonRatioOK = hydrogenCarbonRatio > 0 && hydrogenCarbonRatio < 6;

        double nitrogenCarbonRatio = 0;
        if (elementCounts.get(carbon) > 0) {
            nitrogenCarbonRatio = (double) elementCounts.get(nitrogen) / elementCounts.get(carbon);
        }

        double oxygenCarbonRatio = 0;
        if (elementCounts.get(carbon) > 0) {
            oxygenCarbonRatio = (double) elementCounts.get(oxygen) / elementCounts.get(carbon);
        }

        double phosphorusCarbonRatio = 0;
        if (elementCounts.get(carbon) > 0) {
            phosphorusCarbonRatio = (double) elementCounts.get(phosphorus) / elementCounts.get(carbon);
        }

        double sulfurCarbonRatio = 0;
        if (elementCounts.get(carbon) > 0) {
            sulfurCarbonRatio = (double) elementCounts.get(sulfur) / elementCounts.get(carbon);
        }

        boolean heteroCarbonRatiosOK = nitrogenCarbonRatio <= 4
                && oxygenCarbonRatio <= 3
                && phosphorusCarbonRatio <= 2
                && sulfurCarbonRatio <= 3;

        // Tighter ratio bounds, applied only when strictRules is set.
        boolean additionalRatiosOK = hydrogenCarbonRatio >= 0.2 && hydrogenCarbonRatio <= 3
                && nitrogenCarbonRatio <= 2
                && oxygenCarbonRatio <= 1.2
                && phosphorusCarbonRatio <= 0.32
                && sulfurCarbonRatio <= 0.65;

        // Bond example for C6H12O6: 24 + 12 + 12 = 48.
        int bondCount = 0;
        bondCount += 4 * (elementCounts.get(carbon) + elementCounts.get(silicon));
        bondCount += 1 * elementCounts.get(hydrogen);
        bondCount += 1 * elementCounts.get(bromine);
        bondCount += 1 * elementCounts.get(chlorine);
        bondCount += 1 * elementCounts.get(fluorine);
        bondCount += 5 * (elementCounts.get(nitrogen) + elementCounts.get(phosphorus));
        bondCount += 2 * elementCounts.get(oxygen);
        bondCount += 6 * elementCounts.get(sulfur);

        // Requires at least two bond valences per link of a tree over all atoms; C6H12O6 has 24
        // atoms, so needs 46 and passes with 48.
        boolean dbeOK = bondCount >= (atomCount - 1) * 2;

        // even parity weight and a total weight above seven
        boolean weightOK = (parityWeight % 2 == 0) && (weight > 7);

        boolean result = false;
        // Strict mode adds only the tighter ratio bounds; all other rules apply in both modes.
        if (strictRules) {
            result = weightOK && dbeOK && hydrogenCarbonRatioOK && heteroCarbonRatiosOK && additionalRatiosOK;
        } else {
            result = weightOK && dbeOK && hydrogenCarbonRatioOK && heteroCarbonRatiosOK;
        }
        return result;
    }
}
