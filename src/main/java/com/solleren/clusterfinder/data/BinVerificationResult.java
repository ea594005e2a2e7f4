/*
 * Holds the outcome of verifying one bin: a status, the identifier of the parent bin found (or
 * null), the starting adduct and lost formula, a confidence and the number of supporting files out
 * of the total. Every field is final and set once by the constructor, and hasParent is derived
 * from whether the parent identifier is null.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.BinVerificationStatus;

import java.io.Serializable;

/**
 * Immutable verification record for a bin.
 */
public class BinVerificationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String       trueParentBinIdentifier;
    private final BinVerificationStatus status;
    private final ChemicalModification  startingAdduct;
    private final String       lostFormula;
    private final double       confidence;
    private final int          supportingFileCount;
    private final int          totalFileCount;
    private final String       displayName;

    /**
     * Arguments are stored unchanged, with no null or range checks, so supportingFileCount is not
     * checked against totalFileCount and confidence has no enforced bounds.
     */
    public BinVerificationResult(String trueParentBinIdentifier,
                                 BinVerificationStatus status,
                                 ChemicalModification startingAdduct,
                                 String lostFormula,
                                 double confidence,
                                 int supportingFileCount,
                                 int totalFileCount,
                                 String displayName) {
        this.trueParentBinIdentifier = trueParentBinIdentifier;
        this.status              = status;
        this.startingAdduct      = startingAdduct;
        this.lostFormula         = lostFormula;
        this.confidence          = confidence;
        this.supportingFileCount = supportingFileCount;
        this.totalFileCount      = totalFileCount;
        this.displayName         = displayName;
    }

    public String getTrueParentBinIdentifier() { return trueParentBinIdentifier; }
    public BinVerificationStatus getStatus()            { return status; }
    /**
     * Returns the same ChemicalModification object passed to the constructor, so this record fixes
     * the reference but not that object's state.
     */
    public ChemicalModification getStartingAdduct()     { return startingAdduct; }
    public String getLostFormula()                      { return lostFormula; }
    public double getConfidence()                       { return confidence; }
    public int    getSupportingFileCount()              { return supportingFileCount; }
    public int    getTotalFileCount()                   { return totalFileCount; }
    public String getDisplayName()                      { return displayName; }

    /** Convenience: true if a parent bin was found. */
    public boolean hasParent() { return trueParentBinIdentifier != null; }
}
