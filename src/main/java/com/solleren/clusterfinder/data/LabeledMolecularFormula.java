package com.solleren.clusterfinder.data;

import org.openscience.cdk.formula.MolecularFormula;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * A working copy of a molecular formula whose isotope counts can be lowered as well as raised, so
 * a group can be taken off it atom by atom.
 */
public class LabeledMolecularFormula extends MolecularFormula {

    private static final long serialVersionUID = 3406553411402839640L;

    /**
     * Copies the isotopes, their counts and the charge; the source formula is left unchanged.
     */
    public LabeledMolecularFormula(IMolecularFormula formula) {
        super();
        for (IIsotope isotope : formula.isotopes()) {
            addIsotope(isotope, formula.getIsotopeCount(isotope));
        }
        setCharge(formula.getCharge());
    }

    /**
     * The formula of the molecule, explicit and implicit hydrogens included.
     */
    public LabeledMolecularFormula(IAtomContainer molecule) {
        this(MolecularFormulaManipulator.getMolecularFormula(molecule));
    }

    /**
     * Lowers the count of the isotope; an isotope whose count reaches 0 is dropped.
     *
     * @throws IllegalArgumentException when the formula holds fewer than count of the isotope
     */
    public void removeIsotope(IIsotope isotope, int count) {
        // A count of 0 passes this check and leaves the formula as it was, since the entry is
        // re-added with its full count below.
        int present = getIsotopeCount(isotope);
        if (present < count) {
            throw new IllegalArgumentException("Cannot remove " + count + " " + isotope.getSymbol()
                    + " from a formula holding " + present);
        }
        // Find the formula's own entry using the same isotope match used for counting, so the
        // entry removed and re-added is the stored one rather than the caller's instance.
        IIsotope stored = null;
        for (IIsotope candidate : isotopes()) {
            if (isTheSame(candidate, isotope)) {
                stored = candidate;
                break;
            }
        }
        // The isotope can be absent here only if count was at most 0, because the check above
        // throws otherwise; there is nothing to remove.
        if (stored == null) {
            return;
        }
        removeIsotope(stored);
        // Example: 6 C less 2 removes the entry and re-adds it with 4. When present equals count
        // the entry stays removed.
        if (present > count) {
            addIsotope(stored, present - count);
        }
    }
}
