/*
 * Describes replacing one adduct on an ion with another, with an enabled flag and the nominal mass
 * shift between the two. Adducts are given either as objects or as names looked up in
 * ChemicalModificationCache.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.main.ChemicalModificationCache;

import java.io.Serializable;

public class AdductExchange implements Serializable {

    private static final long serialVersionUID = 6458193454124604207L;
    private ChemicalModification leavingAdduct;
    private ChemicalModification comingAdduct;
    private boolean enabled;
    double massDifference;

    /**
     * Leaves every field at its default: null adducts, disabled, and a massDifference of 0.
     */
    protected AdductExchange() {
    }

    public AdductExchange(ChemicalModification leavingAdduct, ChemicalModification comingAdduct) {
        this.leavingAdduct = leavingAdduct;
        this.comingAdduct = comingAdduct;
        this.enabled = true;
        // Coming minus leaving, so corrections of 23 and 1 give +22. It is computed once, and the
        // setters below do not update it.
        this.massDifference = comingAdduct.getNominalMassCorrection() - leavingAdduct.getNominalMassCorrection();
    }

    public AdductExchange(String leavingAdductName, String comingAdductName, String enabledSelector) {
        this.leavingAdduct = ChemicalModificationCache.getModificationByName(leavingAdductName);
        this.comingAdduct = ChemicalModificationCache.getModificationByName(comingAdductName);
        this.enabled = true;

        // Only the exact string "N" disables the exchange; any other value, including "n", leaves
        // it enabled.
        if (enabledSelector.equals("N")) {
            enabled = false;
        }

        this.massDifference = comingAdduct.getNominalMassCorrection() - leavingAdduct.getNominalMassCorrection();
    }

    public ChemicalModification getComingAdduct() {
        return comingAdduct;
    }

    public ChemicalModification getLeavingAdduct() {
        return leavingAdduct;
    }

    public double getMassDifference() {
        return massDifference;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setComingAdduct(ChemicalModification comingAdduct) {
        this.comingAdduct = comingAdduct;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLeavingAdduct(ChemicalModification leavingAdduct) {
        this.leavingAdduct = leavingAdduct;
    }

}
