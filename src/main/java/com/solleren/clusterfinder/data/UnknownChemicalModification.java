/*
 * Builds a modification of UNKNOWN type with a fixed name and description, zero mass correction,
 * enabled, and polarity taken from the sign of the charge.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;

public class UnknownChemicalModification extends ChemicalModification {

    private static final long serialVersionUID = 6493808166613434783L;
    public static final String UNK_MOD_NAME = "Unknown";
    public static final String UNK_MOD_DESCRIPTION = "Unknown modification";

    public UnknownChemicalModification(int charge) {

        this.adductName = UNK_MOD_NAME;
        this.description = UNK_MOD_DESCRIPTION;
        this.charge = charge;
        this.massCorrection = 0.0D;
        this.modificationType = ModificationType.UNKNOWN;
        this.enabled = true;
        this.polarity = Polarity.Neutral;
        // Polarity follows the charge: -2 gives Negative, +1 gives Positive, and 0 stays Neutral.
        if (this.charge < 0) {
            this.polarity = Polarity.Negative;
        }
        if (this.charge > 0) {
            this.polarity = Polarity.Positive;
        }

        // Called only after every field is assigned, so anything it derives uses these final
        // values.
        finalizeModification();

    }
}
