/*
 * Pairs a composite spectrum with its bin id, retention time and compound identity, and builds a
 * one-line label for display.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class CompositeTandemMsInfoBundle {
    @Getter
    private CompositeTandemMs compositeSpectrum;

    @Getter
    private String binId;

    @Getter
    private double retentionTime;

    @Getter
    private CompoundIdentity cid;

    @Override
    public String toString() {
        String s = "";
        if (cid != null) {
            s += cid.getName();
        }

        // The formula is appended only when it differs from the name. The mass and retention time
        // are appended only when positive, so a value of 0 hides them.
        if (cid != null && cid.getFormula() != null && !cid.getName().equals(cid.getFormula())) {
            s += " | " + cid.getFormula();
        }

        if (cid != null && cid.getExactMass() > 0) {
            s += " | MW " + ClusterFinderConfiguration.getMzFormat().format(cid.getExactMass());
        }

        if (retentionTime > 0) {
            s += " | RT " + ClusterFinderConfiguration.getRtFormat().format(retentionTime);
        }
        return s;
    }
}
