/*
 * Scores how well a C12 orphan bin and a C13 orphan bin pair up as one compound with a given
 * carbon count. The constructor computes every score except the XIC correlation, which stays 0.0
 * until setXicCorrelation is called.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.utils.SpectrumUtils;

public class IROAC12OrphanBinMatchScoreObject {

    private IROAFeatureBin c12bin;
    private IROAFeatureBin c13bin;
    private int numCarbons;

    private double mzErrorPpm;
    private double rtError;
    private double xicCorrelation;
    private double c12iroaScore;
    private double c13iroaScore;

    public IROAC12OrphanBinMatchScoreObject(IROAFeatureBin c12bin, IROAFeatureBin c13bin, int numCarbons, double c12minNumberOfPeaks, double c13minNumberOfPeaks) {
        this.c12bin = c12bin;
        this.c13bin = c13bin;
        this.numCarbons = numCarbons;
        // Uses the absolute difference, so the order of the bins does not change the error.
        this.rtError = Math.abs(c13bin.getRetentionTime() - c12bin.getRetentionTime());
        this.c12iroaScore = SpectrumUtils.computeRatioScore(c12bin.getIsotopicPattern(), numCarbons, c12minNumberOfPeaks, IROAPatternClass.C12_ORPHAN);
        this.c13iroaScore = SpectrumUtils.computeRatioScore(c13bin.getIsotopicPattern(), numCarbons, c13minNumberOfPeaks, IROAPatternClass.C13_ORPHAN);
        // Each labelled carbon adds C13_MASS_DIFFERENCE, so the expected C13 m/z is the C12 m/z
        // plus that shift once per carbon.
        double theoreticalMz = c12bin.getMonoisotopicMz() + (SpectrumUtils.C13_MASS_DIFFERENCE * numCarbons);
        // The error is relative to the observed C13 m/z; for example, observed 200.0010 against
        // theoretical 200.0000 gives 0.001 / 200.001 × 1e6, about 5 ppm.
        this.mzErrorPpm = Math.abs(c13bin.getMonoisotopicMz() - theoreticalMz) / c13bin.getMonoisotopicMz() * 1000000.0d;
    }

    public int getNumCarbons() {
        return numCarbons;
    }

    public double getMzErrorPpm() {
        return mzErrorPpm;
    }

    public void setMzError(double mzErrorPpm) {
        this.mzErrorPpm = mzErrorPpm;
    }

    public double getRtError() {
        return rtError;
    }

    public double getXicCorrelation() {
        return xicCorrelation;
    }

    public IROAFeatureBin getC12bin() {
        return c12bin;
    }

    public IROAFeatureBin getC13bin() {
        return c13bin;
    }

    public double getC12RatioScore() {
        return c12iroaScore;
    }

    public double getC13RatioScore() {
        return c13iroaScore;
    }

    public double getAverageIsotopeRatioScore() {
        // Plain mean, so both ratio scores carry equal weight.
        return (c12iroaScore + c13iroaScore) / 2;
    }

    public void setXicCorrelation(double xicCorrelation) {
        this.xicCorrelation = xicCorrelation;
    }

}
