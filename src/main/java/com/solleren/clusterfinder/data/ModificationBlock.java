package com.solleren.clusterfinder.data;

import java.io.Serializable;

/**
 * A chemical modification that leads from the first feature of a cluster to the second; the pair
 * is directional.
 */
public class ModificationBlock implements Serializable {

    private static final long serialVersionUID = 5410651736617425113L;

    private LCMSFeature featureOne;
    private LCMSFeature featureTwo;
    private ChemicalModification modification;

    /**
     * Used by deserialization.
     */
    protected ModificationBlock() {
    }

    /**
     * Swapping the two features describes the reverse step. There is no equals here, so two blocks
     * with the same content are still different objects.
     */
    public ModificationBlock(LCMSFeature featureOne, LCMSFeature featureTwo, ChemicalModification modification) {
        this.featureOne = featureOne;
        this.featureTwo = featureTwo;
        this.modification = modification;
    }

    public LCMSFeature getFeatureOne() {
        return featureOne;
    }

    public LCMSFeature getFeatureTwo() {
        return featureTwo;
    }

    public ChemicalModification getModification() {
        return modification;
    }
}
