/*
 * Builds an adduct label string from the ion polarity, an optional modification name and a
 * trailing label.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.Polarity;

public final class AdductLabels {
    private AdductLabels() {
    }

    public static String buildAdductName(Polarity polarity, ChemicalModification modification, String label) {
        String name = (modification != null) ? modification.getName() : HYDROGEN;
        // Any polarity other than Negative, null included, yields "+"; e.g. Positive, no
        // modification, label "a" gives "M+H -a".
        return "M" + (polarity == Polarity.Negative ? "-" : "+") + name + " -" + label;
    }

    private static final String HYDROGEN = "H";
}
