/*
 * Models an adduct rule made of an added group, a neutral loss, a charge and an oligomer count,
 * and applies it to a compound formula when one is given to build the complete adduct formula.
 * Every constructor runs initVars, assigns the raw strings and numbers, then calls finalizeAdduct.
 * That method parses the strings with CDK, sets polarity from the sign of charge, and calls
 * calculateCompleteFormula to multiply, add and subtract isotope counts. setCompoundFormula,
 * setAddedGroup and setNeutralLoss rerun finalizeAdduct, while the other setters only store their
 * value. The isotope pattern comes only from setIsotopePattern.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.IOException;
import java.util.UUID;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.IsotopePattern;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.w3c.dom.Element;

/**
 * The Adduct holds information about a specific adducted compound.
 *
 */
public class AdductImpl implements Adduct, Comparable<Adduct> {

    private String adductName, compoundFormulaString, addedGroupString, neutralLossString;
    /**
     * adductCompleteFormula is parsed separately from the same string as compoundFormula, so
     * calculateCompleteFormula can edit its counts in place while compoundFormula keeps the
     * unadducted counts.
     */
    private IMolecularFormula compoundFormula, addedGroup, neutralLoss, adductCompleteFormula;
    private int charge, oligomericState;
    private Polarity polarity;
    private boolean selected, isPossible, active;
    private IsotopePattern isoPattern;
    private String uniqueId;
    private Integer adductColor;
    private final int LESS_THAN = -1, EQUAL_TO = 0, GREATER_THAN = 1;
    /**
     * Major carbon isotope used by getNumberOfCarbons to count carbons; it stays null if the CDK
     * isotope table fails to load.
     */
    private IIsotope carbon;
    private int databaseId;
    private double massCorrection;

    /**
     * active is not assigned here, so it keeps its default false, unlike the constructor without a
     * compound formula.
     */
    public AdductImpl(String adductName, String compoundFormulaString, String addedGroupString, String neutralLossString, int charge, int oligomericState) {
        initVars();
        this.adductName = adductName;
        this.compoundFormulaString = compoundFormulaString;
        this.addedGroupString = addedGroupString;
        this.neutralLossString = neutralLossString;
        this.charge = charge;
        this.oligomericState = oligomericState;
        finalizeAdduct();
    }

    /**
     * Runs before the constructors assign fields, so finalizeAdduct starts from null formulas and
     * a zero mass correction, and each instance gets a fresh random id.
     */
    private void initVars() {
        uniqueId = "ADDUCT_" + UUID.randomUUID().toString();
        addedGroup = null;
        neutralLoss = null;
        compoundFormula = null;
        adductCompleteFormula = null;
        massCorrection = 0d;
        carbon = null;
        try {
            // On IOException the trace is printed and carbon stays null.
            carbon = Isotopes.getInstance().getMajorIsotope("C");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a rule without a compound: the empty compound string makes finalizeAdduct leave
     * compoundFormula and adductCompleteFormula null and isPossible false.
     */
    public AdductImpl(String adductName, String addedGroupString, String neutralLossString, int charge, int oligomericState) {
        initVars();
        this.adductName = adductName;
        this.addedGroupString = addedGroupString;
        this.neutralLossString = neutralLossString;
        this.charge = charge;
        this.oligomericState = oligomericState;
        compoundFormulaString = "";
        active = true;
        finalizeAdduct();
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute. A missing ADDED_GROUP or
     * REMOVED_GROUP therefore means no group, and a missing or non-numeric CHARGE or UNITS makes
     * Integer.parseInt throw NumberFormatException.
     */
    public AdductImpl(Element e) {
        initVars();
        this.adductName = e.getAttribute("NAME");
        this.addedGroupString = e.getAttribute("ADDED_GROUP");
        this.neutralLossString = e.getAttribute("REMOVED_GROUP");
        this.charge = Integer.parseInt(e.getAttribute("CHARGE"));
        this.oligomericState = Integer.parseInt(e.getAttribute("UNITS"));
        compoundFormulaString = "";
        finalizeAdduct();
    }

    /**
     * Applies the base adduct's rule to a new compound formula, copying name, group strings,
     * charge, oligomer state and active flag; the id is new, and colour, selection and isotope
     * pattern are not taken from base.
     */
    public AdductImpl(String compoundFormulaString, Adduct base) {
        initVars();
        this.adductName = base.getName();
        this.addedGroupString = base.getAddedGroupString();
        this.neutralLossString = base.getNeutralLossString();
        this.charge = base.getCharge();
        this.oligomericState = base.getOligoState();
        this.compoundFormulaString = compoundFormulaString;
        this.active = base.isActive();
        finalizeAdduct();
    }

    /**
     * Rebuilds all derived state from the raw fields; the three formula strings must be non-null
     * because isEmpty is called on each.
     */
    private void finalizeAdduct() {
        //Make the added group object
        if (!addedGroupString.isEmpty()) {
            addedGroup = MolecularFormulaManipulator.getMolecularFormula(addedGroupString, DefaultChemObjectBuilder.getInstance());
        } else {
            addedGroup = null;
        }

        //Make the neutral loss object
        if (!neutralLossString.isEmpty()) {
            neutralLoss = MolecularFormulaManipulator.getMolecularFormula(neutralLossString, DefaultChemObjectBuilder.getInstance());
        } else {
            neutralLoss = null;
        }

        //Make the compound formula object
        if (!compoundFormulaString.isEmpty()) {
            try {
                // Parse exceptions on the compound string are caught and ignored in both blocks.
                compoundFormula = MolecularFormulaManipulator.getMolecularFormula(compoundFormulaString, DefaultChemObjectBuilder.getInstance());
            } catch (Exception ex) {

            }
            try {
                adductCompleteFormula = MolecularFormulaManipulator.getMolecularFormula(compoundFormulaString, DefaultChemObjectBuilder.getInstance());
            } catch (Exception ex) {

            }
        } else {
            compoundFormula = null;
            adductCompleteFormula = null;
        }

        //Figure out the Adduct polarity
        if (charge > 0) {
            polarity = Polarity.Positive;
        }

        if (charge < 0) {
            polarity = Polarity.Negative;
        }

        if (charge == 0) {
            polarity = Polarity.Neutral;
        }

        // Each rebuild clears selection and isPossible, so any setter that reruns this method also
        // deselects the adduct.
        selected = false;
        isPossible = false;
        if (compoundFormula != null) {
            calculateCompleteFormula();
        } else {
            // The isotope pattern is cleared only when there is no compound formula; otherwise an
            // earlier pattern is kept.
            isoPattern = null;
        }

        if (adductCompleteFormula != null) {

        }

        calculateMassDifference();

    }

    private void calculateMassDifference() {

    }

    /**
     * Create just the formula for the added group minus the neutral loss.
     */
    private void calculateMassCorrectionFormula() {
        isPossible = true;
        if (addedGroup != null) {
            adductCompleteFormula = addedGroup;

            if (neutralLoss != null) {
                for (IIsotope i : neutralLoss.isotopes()) {
                    if (adductCompleteFormula.getIsotopeCount(i) > neutralLoss.getIsotopeCount(i)) {
                        int cnt = adductCompleteFormula.getIsotopeCount(i) - neutralLoss.getIsotopeCount(i);
                        adductCompleteFormula.removeIsotope(i);
                        adductCompleteFormula.addIsotope(i, cnt);
                    } else if (adductCompleteFormula.getIsotopeCount(i) == neutralLoss.getIsotopeCount(i)) {
                        adductCompleteFormula.removeIsotope(i);
                    } else {
                        isPossible = false;
                    }
                }
            }

        } else if (neutralLoss != null) {
            adductCompleteFormula = neutralLoss;
        }
        if (adductCompleteFormula != null) {
            adductCompleteFormula.setCharge(charge);
        }

    }

    /**
     * Requires adductCompleteFormula to be non-null and still hold the compound's own counts;
     * finalizeAdduct calls it only when compoundFormula parsed.
     */
    private void calculateCompleteFormula() {

        // Adding count*(n-1) to each element gives n copies, for example C2H6O with oligomer state
        // 2 becomes C4H12O2.
        if (oligomericState > 1) {
            for (IIsotope i : adductCompleteFormula.isotopes()) {
                adductCompleteFormula.addIsotope(i, adductCompleteFormula.getIsotopeCount(i) * (oligomericState - 1));
            }
        }

        if (addedGroup != null) {
            for (IIsotope i : addedGroup.isotopes()) {
                adductCompleteFormula.addIsotope(i, addedGroup.getIsotopeCount(i));
            }
        }

        // Set here so only the neutral loss step below can mark the adduct impossible.
        isPossible = true;

        // Example: C6H12O6 with added group H has H13, and loss H2O then gives H11 and O5, so the
        // result is C6H11O5; an equal count removes the element.
        if (neutralLoss != null) {
            for (IIsotope i : neutralLoss.isotopes()) {
                if (adductCompleteFormula.getIsotopeCount(i) > neutralLoss.getIsotopeCount(i)) {
                    int cnt = adductCompleteFormula.getIsotopeCount(i) - neutralLoss.getIsotopeCount(i);
                    adductCompleteFormula.removeIsotope(i);
                    adductCompleteFormula.addIsotope(i, cnt);
                } else if (adductCompleteFormula.getIsotopeCount(i) == neutralLoss.getIsotopeCount(i)) {
                    adductCompleteFormula.removeIsotope(i);
                } else {
                    // A loss larger than the available count leaves that element unchanged and
                    // marks the adduct impossible, for example losing N from a formula with no
                    // nitrogen.
                    isPossible = false;

                }
            }
        }

        // Charge is set after all count changes on the finished formula.
        adductCompleteFormula.setCharge(charge);
    }

    @Override
    public void setName(String adductName) {
        this.adductName = adductName;
    }

    @Override
    public String getName() {
        return this.adductName;
    }

    /**
     * Does not rerun finalizeAdduct, so polarity and the complete formula charge keep old values
     * until setCompoundFormula, setAddedGroup or setNeutralLoss is called.
     */
    @Override
    public void setCharge(int charge) {
        this.charge = charge;
    }

    @Override
    public int getCharge() {
        return this.charge;
    }

    @Override
    public void setCompoundFormula(String compoundFormulaString) {
        this.compoundFormulaString = compoundFormulaString;
        finalizeAdduct();
    }

    @Override
    public IMolecularFormula getCompoundFormula() {
        return this.compoundFormula;
    }

    /**
     * Like setCharge, the complete formula is not recomputed until a setter that calls
     * finalizeAdduct runs.
     */
    @Override
    public void setOligoState(int oligomericState) {
        this.oligomericState = oligomericState;
    }

    @Override
    public int getOligoState() {
        return this.oligomericState;
    }

    @Override
    public void setAddedGroup(String addedGroupString) {
        this.addedGroupString = addedGroupString;
        finalizeAdduct();
    }

    @Override
    public IMolecularFormula getAddedGroup() {
        return this.addedGroup;
    }

    @Override
    public void setNeutralLoss(String neutralLossString) {
        this.neutralLossString = neutralLossString;
        finalizeAdduct();
    }

    @Override
    public IMolecularFormula getNeutralLoss() {
        return this.neutralLoss;
    }

    @Override
    public IMolecularFormula getCompleteAdductFormula() {
        return this.adductCompleteFormula;
    }

    @Override
    public double getExactMonoisotopicMass() {
        // Without an isotope pattern the result is massCorrection, which initVars sets to 0; with
        // one, it is the pattern's monoisotope mass.
        double mass = massCorrection;
        if (isoPattern != null) {
            mass = isoPattern.getMonoIsotope().getMass();
        }
        return mass;
    }

    @Override
    public double[] getExactMassList(double resolution) {
        return new double[0];
    }

    @Override
    public Polarity getPolarity() {
        return this.polarity;
    }

    @Override
    public String getAddedGroupString() {
        return this.addedGroupString;
    }

    @Override
    public String getNeutralLossString() {
        return this.neutralLossString;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    @Override
    public String toString() {
        return this.adductName;
    }

    @Override
    public boolean isPossible() {
        return this.isPossible;
    }

    @Override
    public IsotopePattern getIsotopePattern() {
        return this.isoPattern;
    }

    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public String getCompoundFormulaString() {
        return this.compoundFormulaString;
    }

    @Override
    public void setColor(Integer adductColor) {
        this.adductColor = adductColor;
    }

    @Override
    public Integer getColor() {
        return this.adductColor;
    }

    /**
     * Orders adducts by name with String.compareTo, which is case-sensitive; a null name on either
     * side throws NullPointerException.
     */
    @Override
    public int compareTo(Adduct t) {
        return this.getName().compareTo(t.getName());
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void setIsotopePattern(IsotopePattern isotopePattern) {
        this.isoPattern = isotopePattern;
    }

    @Override
    public int getNumberOfCarbons() {
        // Stays 0 for adducts without a complete formula, such as those built without a compound.
        int cnt = 0;
        if (adductCompleteFormula != null) {
            cnt = adductCompleteFormula.getIsotopeCount(carbon);
        }
        return cnt;
    }

    @Override
    public int getDatabaseId() {
        return databaseId;
    }

    @Override
    public double getMassCorrection() {
        return massCorrection;
    }

}
