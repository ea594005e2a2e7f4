/*
 * Checks ChemicalModification's mass corrections against monoisotopic formula masses that CDK
 * computes independently. It covers simple adducts, a dimer, a composite whose groups are set
 * after construction, a neutral loss and group-free modifications. Every expected value is built
 * only from formula masses and the electron mass, so it does not depend on how the class sums its
 * groups.
 */
package com.solleren.clusterfinder.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

class ChemicalModificationTest {

    /**
     * Electron mass in daltons: a charge of +1 takes it off the ion mass and a charge of -1 adds
     * it, as the assertions expect.
     */
    private static final double ELECTRON = 0.00054857990943;
    /**
     * One micro-dalton of tolerance for every mass comparison.
     */
    private static final double EPS = 1e-6;

    /**
     * Reference value for each assertion: the monoisotopic mass of a formula string.
     */
    private static double mass(String formula) {
        return MolecularFormulaManipulator.getMass(
                MolecularFormulaManipulator.getMolecularFormula(formula, DefaultChemObjectBuilder.getInstance()),
                MolecularFormulaManipulator.MonoIsotopic);
    }

    /**
     * Passes a given mass of 0.0, so the corrections come only from the added and removed groups
     * set afterwards.
     */
    private static ChemicalModification adduct(String name, int charge, int multimer, String added, String removed) {
        ChemicalModification m = new ChemicalModification(name, name, charge, multimer, 0.0, ModificationType.ADDUCT);
        m.setAddedGroup(added);
        m.setRemovedGroup(removed);
        return m;
    }

    @Test
    void adductCorrectionsMatchTheIonFormulaMasses() {
        ChemicalModification mh = adduct("M+H", 1, 1, "H", "");
        assertEquals(mass("H"), mh.getNominalMassCorrection(), EPS);
        // The nominal correction is the bare group mass; the charged one also takes off an
        // electron, about 1.007825 - 0.000549 = 1.007276.
        assertEquals(mass("H") - ELECTRON, mh.getMassCorrection(), EPS);
        assertEquals(Polarity.Positive, mh.getPolarity());

        // At charge -1 the signs flip: the hydrogen mass is subtracted and an electron is added
        // back.
        ChemicalModification mMinusH = adduct("M-H", -1, 1, "", "H");
        assertEquals(-mass("H") + ELECTRON, mMinusH.getMassCorrection(), EPS);
        assertEquals(Polarity.Negative, mMinusH.getPolarity());

        // [M+Na]+ of glucose is C6H12O6Na minus one electron
        ChemicalModification na = adduct("M+Na", 1, 1, "Na", "");
        // The ion mass built from neutral glucose plus the correction must equal the mass of the
        // ion formula itself.
        assertEquals(mass("C6H12O6Na") - ELECTRON, mass("C6H12O6") + na.getMassCorrection(), EPS);
        assertTrue(adduct("M+Cl", -1, 1, "Cl", "").isHalogenated());
        assertFalse(na.isHalogenated());
    }

    @Test
    void multimerAndCompositeCorrectionsMatchTheFormulaMasses() {
        // [2M+H]+ of glucose: two molecules plus the proton
        ChemicalModification dimer = adduct("2M+H", 1, 2, "H", "");
        // Glucose mass times the oligomeric state of 2, plus the proton correction, must equal
        // C12H25O12 (C12H24O12 plus H) minus an electron.
        assertEquals(mass("C12H25O12") - ELECTRON,
                mass("C6H12O6") * dimer.getOligomericState() + dimer.getMassCorrection(), EPS);

        // [M+H-H2O]+ built the way composites are: groups changed after construction
        ChemicalModification composite = new ChemicalModification("M+H -H2O", "M+H -H2O", 1, 1, ModificationType.COMPOSITE);
        // This constructor takes no given mass; the groups are only set afterwards.
        composite.setAddedGroup("H");
        composite.setRemovedGroup("H2O");
        assertEquals(mass("C6H11O5") - ELECTRON, mass("C6H12O6") + composite.getMassCorrection(), EPS);
        // The group-only calculation gives the neutral difference H minus H2O with no electron
        // term, whereas getMassCorrection above includes the electron.
        assertEquals(mass("H") - mass("H2O"), composite.calculateMassCorrectionFromAddedRemovedGroups(), EPS);
    }

    @Test
    void lossesAndGroupFreeModifications() {
        ChemicalModification loss = new ChemicalModification("-H2O", "Loss of H2O", 0, 1, ModificationType.LOSS);
        loss.setRemovedGroup("H2O");
        loss.setPolarity(Polarity.Negative);
        // Called last, after the removed group and the polarity have been set.
        loss.finalizeModification();
        assertEquals(-mass("H2O"), loss.getNominalMassCorrection(), EPS);
        // At charge 0 no electron enters, so both corrections are minus the water mass (about
        // -18.0106) and the absolute correction is its magnitude.
        assertEquals(-mass("H2O"), loss.getMassCorrection(), EPS);
        assertEquals(mass("H2O"), loss.getAbsoluteMassCorrection(), EPS);
        assertEquals(Polarity.Negative, loss.getPolarity(), "an uncharged loss keeps the polarity it was given");

        // a radical cation has no groups: the correction given is the electron, the nominal one 0
        ChemicalModification radical = new ChemicalModification("M-e", "M-e", 1, 1, -ELECTRON, ModificationType.ADDUCT);
        // With no groups the nominal correction is 0, while getMassCorrection returns the value
        // passed to the constructor.
        assertEquals(0.0, radical.getNominalMassCorrection(), EPS);
        assertEquals(-ELECTRON, radical.getMassCorrection(), EPS);
        // An UnknownChemicalModification built with the argument 2 still has a mass correction of
        // zero.
        assertEquals(0.0, new UnknownChemicalModification(2).getMassCorrection(), EPS);
    }
}
