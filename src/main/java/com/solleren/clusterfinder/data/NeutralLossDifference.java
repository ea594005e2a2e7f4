package com.solleren.clusterfinder.data;

/**
 * represents the difference of 2 chromatogram peaks based on their m/z
 * 
 */
public class NeutralLossDifference {
    
    private final MsPoint fromPeak;
    private final MsPoint toPeak;
    /**
     * The mass difference and ppm error are stored exactly as given and are never recomputed from
     * the two peaks.
     */
    private final double massDifference;
    private final ChemicalModification matchedLoss;
    private final double ppmError;
    private final boolean fromPrecursor;
    
    
    
    /////////////////////////////////////////////////////////////////////////
    /**
     * 
     *
     * @param fromPeak the first peak
     * @param toPeak the second peak
     * @param massDifference the mass difference between the peaks
     * @param matchedLoss (may be null)
     * @param ppmError the ppm error of the match
     * @param fromPrecursor true if the difference is taken from the precursor
     */
    public NeutralLossDifference(MsPoint fromPeak, MsPoint toPeak, double massDifference,
            ChemicalModification matchedLoss, double ppmError,
            boolean fromPrecursor) {
        
        this.fromPeak = fromPeak;
        this.toPeak = toPeak;
        this.massDifference = massDifference;
        this.matchedLoss = matchedLoss;
        this.ppmError = ppmError;
        this.fromPrecursor = fromPrecursor;
    }

    

    /**
     * @return the fromPeak
     */
    public MsPoint getFromPeak() {
        return fromPeak;
    }

    /**
     * @return the toPeak
     */
    public MsPoint getToPeak() {
        return toPeak;
    }

    /**
     * @return the massDifference
     */
    public double getMassDifference() {
        return massDifference;
    }

    /**
     * @return the matchedLoss
     */
    public ChemicalModification getMatchedLoss() {
        return matchedLoss;
    }

    /**
     * @return the ppmError
     */
    public double getPpmError() {
        return ppmError;
    }

    /**
     * @return the fromPrecursor
     */
    public boolean isFromPrecursor() {
        return fromPrecursor;
    }

    
    
    ///////////////////////////////////////////////////////////////
            
    /**
     * @return true if this difference has a matching library neutral loss
     */
    public boolean isMatched() {
        // An unmatched difference is still kept, with a null matchedLoss, so unmatched losses can
        // be reported too.
        return matchedLoss != null;
    }
    
    
    
}
