package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

import org.openscience.cdk.formula.IsotopePattern;
import org.openscience.cdk.interfaces.IMolecularFormula;

/**
 * An adduct form of a compound: the compound formula repeated by the oligomeric state, plus an
 * added group, minus a neutral loss, with a charge.
 */
public interface Adduct {

    /**
     * Set the common name for the adduct.
     *
     * @param adductName the new name.
     */
    void setName(String adductName);

    /**
     * Get the common name of the adduct
     *
     * @return the adduct name
     */
    String getName();

    /**
     * Get the unique id for the adduct used in the database
     *
     * @return unique id
     */
    String getUniqueId();

    /**
     * Set the unique id for the adduct
     *
     * @param id unique id
     */
    void setUniqueId(String id);

    /**
     * Set the charge of the adduct
     *
     * @param charge the adduct charge
     */
    void setCharge(int charge);

    /**
     * Get the charge of the adduct
     *
     * @return the adduct charge
     */
    int getCharge();

    /**
     * Get the polarity of the adduct. This is derived directly from the charge.
     *
     * @return the Polarity (positive, negative or neutral)
     */
    Polarity getPolarity();

    /**
     * Set the compound formula from a string.
     *
     * @param compoundFormulaString the new molecular formula to place in
     * brackets.
     */
    void setCompoundFormula(String compoundFormulaString);

    /**
     * Get the compound formula of the adduct
     *
     * @return the adduct molecular formula in brackets.
     */
    IMolecularFormula getCompoundFormula();

    /**
     * Get the compound formula string.
     *
     * @return the compound formula string.
     */
    String getCompoundFormulaString();

    /**
     * Set the oligomeric state for the adduct
     *
     * @param oligomericState the number of compounds in the adduct
     */
    void setOligoState(int oligomericState);

    /**
     * Get the oligomeric state for the adduct
     *
     * @return the number of compounds in the adduct
     */
    int getOligoState();

    /**
     * Set the molecular formula for the group added to the base compound
     * adduct.
     *
     * @param addedGroupString a molecular formula describing the molecules
     * added to the base compound.
     */
    void setAddedGroup(String addedGroupString);

    /**
     * Get the molecular formula for the group added to the compound
     *
     * @return a molecular formula describing the molecules added to the base
     * compound.
     */
    IMolecularFormula getAddedGroup();

    /**
     * Get the added group as the formula string it was set from.
     *
     * @return the added group formula string.
     */
    String getAddedGroupString();

    /**
     * Set the molecular formula for the molecules lost from the base compound.
     *
     * @param neutralLossString a molecular formula describing the molecules lost from
     * the base compound.
     */
    void setNeutralLoss(String neutralLossString);

    /**
     * Get the molecular formula for the group removed from the compound
     *
     * @return a molecular formula describing the molecules removed from the
     * base compound.
     */
    IMolecularFormula getNeutralLoss();

    /**
     * Get the neutral loss as the formula string it was set from.
     *
     * @return the neutral loss formula string.
     */
    String getNeutralLossString();

    /**
     * Get a complete molecular formula for the adducted compound. This is the
     * addition of added groups minus the removal of neutral loss groups to the
     * compound.
     *
     * @return an adducted compound complete molecular formula.
     */
    IMolecularFormula getCompleteAdductFormula();

    /**
     * Get the exact monoisotopic mass of the adducted compound.
     *
     * @return the double value of the adducted compound monoisotopic mass.
     */
    double getExactMonoisotopicMass();

    /**
     * Get the exact mass list of the mass for representation in a bar graph
     * spectrum.
     *
     * @param resolution the resolution in Daltons
     * @return a double[] array that represents the mass block where the array
     * index is the offset model to the minimum mass in Daltons.
     */
    double[] getExactMassList(double resolution);

    /**
     * Query if the adduct is selected.
     *
     * @return true if the adduct is selected.
     */
    boolean isSelected();

    /**
     * Set the adduct as selected.
     *
     * @param isSelected true to set the adduct as selected.
     */
    void setSelected(boolean isSelected);

    /**
     * Query if the adduct is possible (All atoms from the neutral loss groups
     * exist in the compound molecular formula adducted with the added group).
     *
     * @return true if the adduct is possible.
     */
    boolean isPossible();

    /**
     * Get the isotope pattern of the compound. This only exists if the compound
     * molecular formula exists.
     *
     * @return an IsotopePattern of the compound adducts.
     */
    IsotopePattern getIsotopePattern();

    /**
     * Replaces the isotope pattern that getExactMonoisotopicMass reads its mass from; passing null
     * makes that method fall back to the mass correction.
     */
    void setIsotopePattern(IsotopePattern isotopePattern);

    /**
     * Set the color to display the adduct.
     *
     * @param adductColor the color to display the adduct.
     */
    void setColor(Integer adductColor);

    /**
     * Get the color to display for the adduct.
     *
     * @return the color to display for the adduct
     */
    Integer getColor();

    /**
     * Query if the adduct is active (worth searching for). If the adduct is
     * active it's selected status can be used in displays and searches.
     *
     * @return true if the adduct is active.
     */
    boolean isActive();

    /**
     * Set if the Adduct is active (worth searching for)
     *
     * @param active true if the Adduct is active
     */
    void setActive(boolean active);

    /**
     * Get the number of carbons in the adduct.
     *
     * @return the number of carbons in the adduct
     */
    int getNumberOfCarbons();

    /**
     * Get the id of the adduct that is used to cross reference with the
     * database.
     *
     * @return the adduct database id
     */
    int getDatabaseId();

    /**
     * Get the mass correction for the adduct. This is the value to subtract
     * from the peak mass to give an adduct mass.
     *
     * @return the mass correction for the adduct
     */
    double getMassCorrection();

}
