package com.solleren.clusterfinder.data.raw;

import com.solleren.clusterfinder.data.ChromatogramDefinition;
import com.solleren.clusterfinder.data.enums.MsFeatureChromatogramExtractionTarget;

/**
 * Settings for extracting MS/MS features from raw data: the chromatogram definition every feature
 * chromatogram is cloned from and the ion the chromatograms are extracted for.
 */
public class MSMSExtractionParameterSet {

    private final String id;
    /**
     * Held by reference, not copied, so changes made to the definition after construction show
     * through the getter.
     */
    private final ChromatogramDefinition commonChromatogramDefinition;
    private final MsFeatureChromatogramExtractionTarget xicTarget;

    public MSMSExtractionParameterSet(String id, ChromatogramDefinition commonChromatogramDefinition,
            MsFeatureChromatogramExtractionTarget xicTarget) {
        // The fields are final and unchecked; a null id or target is stored as is.
        this.id = id;
        this.commonChromatogramDefinition = commonChromatogramDefinition;
        this.xicTarget = xicTarget;
    }

    public String getId() {
        return id;
    }

    public ChromatogramDefinition getCommonChromatogramDefinition() {
        return commonChromatogramDefinition;
    }

    public MsFeatureChromatogramExtractionTarget getXicTarget() {
        return xicTarget;
    }
}
