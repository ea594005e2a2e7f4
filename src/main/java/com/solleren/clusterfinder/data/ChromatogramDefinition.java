package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What to extract ion chromatograms for: the target m/z values with their mass window, the MS
 * level, polarity and retention time range of the scans to read, and whether the traces of all
 * m/z values are summed into one. A null RT range or polarity means no restriction.
 */
public class ChromatogramDefinition {

    private Polarity polarity;
    private final int msLevel;
    private final Collection<Double> mzList;
    private final boolean sumAllMassChromatograms;
    private final Double mzWindowValue;
    private final MassErrorType massErrorType;
    private Range rtRange;

    public ChromatogramDefinition(Polarity polarity, int msLevel, Collection<Double> mzList,
            boolean sumAllMassChromatograms, Double mzWindowValue, MassErrorType massErrorType, Range rtRange) {
        this.polarity = polarity;
        this.msLevel = msLevel;
        // The list passed in is copied, so later changes to the caller's collection do not reach
        // this definition. A null list throws.
        this.mzList = new ArrayList<>(mzList);
        this.sumAllMassChromatograms = sumAllMassChromatograms;
        this.mzWindowValue = mzWindowValue;
        this.massErrorType = massErrorType;
        this.rtRange = rtRange;
    }

    public Polarity getPolarity() {
        return polarity;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    public int getMsLevel() {
        return msLevel;
    }

    /**
     * The live list; callers add the target m/z values of a cloned template to it.
     */
    public Collection<Double> getMzList() {
        return mzList;
    }

    public boolean getSumAllMassChromatograms() {
        return sumAllMassChromatograms;
    }

    public Double getMzWindowValue() {
        return mzWindowValue;
    }

    public MassErrorType getMassErrorType() {
        return massErrorType;
    }

    public Range getRtRange() {
        return rtRange;
    }

    /**
     * Moves the RT range so that it is centred on rt, keeping its width: 10-12 recentred on 15
     * gives 14-16. Without an RT range there is nothing to move.
     */
    public void recenterRtRange(double rt) {
        if (rtRange != null) {
            double halfWidth = rtRange.getSize() / 2;
            // The start can go below 0. Range 0-4 recentred on 1 gives -1 to 3.
            rtRange = new Range(rt - halfWidth, rt + halfWidth);
        }
    }

    /**
     * A copy with its own m/z list and RT range, so filling or recentring the copy leaves this
     * definition unchanged.
     */
    @Override
    public ChromatogramDefinition clone() {
        // The constructor copies the m/z list. The range is copied here. Polarity and window
        // values are shared.
        return new ChromatogramDefinition(polarity, msLevel, mzList, sumAllMassChromatograms, mzWindowValue,
                massErrorType, rtRange == null ? null : new Range(rtRange));
    }
}
