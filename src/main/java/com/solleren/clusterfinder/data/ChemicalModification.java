package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.Serializable;
import java.util.Objects;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * An adduct, neutral loss, repeat, exchange or composite of these, described by the groups it adds
 * to and removes from the molecule, its charge and its oligomeric state (2 for [2M+H]+).
 *
 * The nominal mass correction is the monoisotopic mass of the added group minus that of the
 * removed group (neutral atoms, no electrons). The mass correction is the whole-ion correction,
 * the nominal one with the electron mass of the charge taken off: M+H gives 1.007825 and
 * 1.007276, M-H gives -1.007825 and -1.007276. A modification without groups keeps the mass
 * correction it was given, and its nominal correction is derived from that.
 *
 * The groups are kept as formula strings, never null ("" when absent); every change of a group
 * recomputes the corrections.
 */
public class ChemicalModification implements Serializable, Comparable<ChemicalModification> {

    private static final long serialVersionUID = -2393264306455542245L;
    /**
     * Electron mass in Da, taken off once per unit of positive charge.
     */
    private static final double ELECTRON_MASS = 0.00054857990943;

    protected String adductName;
    protected String description;
    protected int charge;
    protected int oligomericState;
    protected double massCorrection;
    protected double nominalMassCorrection;
    protected String addedGroup;
    protected String removedGroup;
    protected ModificationType modificationType;
    protected Polarity polarity;
    protected boolean enabled;

    /**
     * Used by deserialization and by subclasses, which set the fields themselves.
     */
    public ChemicalModification() {
        // This constructor does not call finalizeModification. Corrections stay 0 and polarity
        // null until it is called.
        addedGroup = "";
        removedGroup = "";
        oligomericState = 1;
        enabled = true;
    }

    /**
     * A modification known only by name and charge, for example a map key read back from a
     * project file.
     */
    public ChemicalModification(String name, int charge) {
        // Uses the name as description, oligomeric state 1 and mass correction 0. Charge 1
        // therefore gives a nominal correction of 0.000549.
        this(name, name, charge, 1, 0.0d, ModificationType.UNKNOWN);
    }

    public ChemicalModification(String name, String description, int charge, int oligomericState,
            ModificationType modificationType) {
        this(name, description, charge, oligomericState, 0.0d, modificationType);
    }

    public ChemicalModification(String name, String description, int charge, int oligomericState,
            double massCorrection, ModificationType modificationType) {
        this();
        this.adductName = name;
        this.description = description;
        this.charge = charge;
        this.oligomericState = oligomericState;
        this.massCorrection = massCorrection;
        this.modificationType = modificationType;
        finalizeModification();
    }

    /**
     * Recomputes the corrections from the groups and the charge, and the polarity from the sign
     * of the charge. An uncharged modification keeps a polarity it was given (a loss seen in
     * negative mode only), otherwise it is Neutral.
     */
    public void finalizeModification() {
        // Groups can be null after deserialization or in subclasses that set fields directly.
        if (addedGroup == null) {
            addedGroup = "";
        }
        if (removedGroup == null) {
            removedGroup = "";
        }
        if (addedGroup.isEmpty() && removedGroup.isEmpty()) {
            // Without groups, the given whole-ion correction is kept. A correction of 1.007276
            // with charge 1 gives a nominal 1.007825.
            nominalMassCorrection = massCorrection + ELECTRON_MASS * charge;
        } else {
            nominalMassCorrection = calculateMassCorrectionFromAddedRemovedGroups();
            // With groups, any correction set earlier is overwritten.
            massCorrection = nominalMassCorrection - ELECTRON_MASS * charge;
        }

        if (charge > 0) {
            polarity = Polarity.Positive;
        } else if (charge < 0) {
            polarity = Polarity.Negative;
        } else if (polarity == null) {
            polarity = Polarity.Neutral;
        }
    }

    /**
     * Monoisotopic mass of the added group minus that of the removed group; a leading "-" on the
     * removed group is ignored and a group that does not parse counts as 0.
     */
    public double calculateMassCorrectionFromAddedRemovedGroups() {
        String removed = removedGroup == null ? "" : removedGroup;
        // "-H2O" as removed group is read as "H2O".
        if (removed.startsWith("-")) {
            removed = removed.substring(1);
        }
        return groupMass(addedGroup) - groupMass(removed);
    }

    private static double groupMass(String group) {
        IMolecularFormula formula = parseGroup(group);
        if (formula == null) {
            return 0.0d;
        }
        return MolecularFormulaManipulator.getMass(formula, MolecularFormulaManipulator.MonoIsotopic);
    }

    private static IMolecularFormula parseGroup(String group) {
        if (group == null || group.isEmpty()) {
            return null;
        }
        try {
            return MolecularFormulaManipulator.getMolecularFormula(group, DefaultChemObjectBuilder.getInstance());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the added group carries chlorine or bromine, whose isotopes give the halogen
     * pattern the adduct search looks for.
     */
    public boolean isHalogenated() {
        // Only the added group is checked. Halogens in the removed group do not count.
        IMolecularFormula formula = parseGroup(addedGroup);
        if (formula == null) {
            return false;
        }
        for (IIsotope isotope : formula.isotopes()) {
            if ("Cl".equals(isotope.getSymbol()) || "Br".equals(isotope.getSymbol())) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return adductName;
    }

    public void setName(String name) {
        this.adductName = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCharge() {
        return charge;
    }

    /**
     * Does not recompute corrections or polarity. Call finalizeModification afterwards.
     */
    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getOligomericState() {
        return oligomericState;
    }

    public void setOligomericState(int oligomericState) {
        this.oligomericState = oligomericState;
    }

    public String getAddedGroup() {
        return addedGroup;
    }

    public void setAddedGroup(String addedGroup) {
        this.addedGroup = addedGroup == null ? "" : addedGroup;
        finalizeModification();
    }

    public String getRemovedGroup() {
        return removedGroup;
    }

    public void setRemovedGroup(String removedGroup) {
        this.removedGroup = removedGroup == null ? "" : removedGroup;
        finalizeModification();
    }

    public double getMassCorrection() {
        return massCorrection;
    }

    /**
     * The nominal correction is not updated here. When groups are set, finalizeModification
     * overwrites this value.
     */
    public void setMassCorrection(double massCorrection) {
        this.massCorrection = massCorrection;
    }

    public double getAbsoluteMassCorrection() {
        return Math.abs(massCorrection);
    }

    public double getNominalMassCorrection() {
        return nominalMassCorrection;
    }

    public ModificationType getModificationType() {
        return modificationType;
    }

    public void setModificationType(ModificationType modificationType) {
        this.modificationType = modificationType;
    }

    public Polarity getPolarity() {
        return polarity;
    }

    /**
     * For a charged modification, the next finalizeModification replaces this.
     */
    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Modifications are identified by name, as in the database and the name-keyed caches.
     */
    @Override
    public int compareTo(ChemicalModification o) {
        // Both names must be non-null, or this throws NullPointerException.
        return getName().compareTo(o.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChemicalModification)) {
            return false;
        }
        // Only the name counts. Modifications with the same name but different groups are equal,
        // consistent with compareTo and hashCode.
        return Objects.equals(adductName, ((ChemicalModification) o).adductName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(adductName);
    }

    @Override
    public String toString() {
        return adductName;
    }
}
