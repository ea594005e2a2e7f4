/*
 * Carries the settings for chromatogram correlation analysis: a retention time range, an apex
 * retention time window, a correlation cutoff, a mass error, an mda mass error, a mass error type
 * switch cutoff, a mass error type, a thread limit and a maximum cluster size for interpretation.
 * Each public constructor fills a different subset and leaves the rest at zero or null, so callers
 * must build with the constructor that sets the fields they later read. The setters change values
 * in place without any range checks.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.utils.Range;

/**
 * Data class storing various expected peak parameters used for chromatogram
 * correlation analysis
 */
public class CorrelationAnalysisParameterSet implements Cloneable {

    private Range rtRange;
    private double apexRtWindow;
    private double correlationCutoff;
    private double massError;
    private double mdaMassError;
    private double massErrorTypeSwitchCutoff;
    private MassErrorType massErrorType;
    private int maxThreads;
    private int maxClusterSizeForInterpretation;

    /**
     * Leaves every number at zero and both references null.
     */
    protected CorrelationAnalysisParameterSet() {
    }

    /**
     * Sets every field except massErrorType, which stays null.
     */
    public CorrelationAnalysisParameterSet(Range rtRange, double apexRtWindow,
                                           double correlationCutoff, double massError, double mdaMassError, double massErrorTypeSwitchCutoff,
                                           int maxThreads, int maxClusterSizeForInterpretation) {
        this.rtRange = rtRange;
        this.apexRtWindow = apexRtWindow;
        this.correlationCutoff = correlationCutoff;
        this.massError = massError;
        this.mdaMassError = mdaMassError;
        this.massErrorTypeSwitchCutoff = massErrorTypeSwitchCutoff;
        this.maxThreads = maxThreads;
        this.maxClusterSizeForInterpretation = maxClusterSizeForInterpretation;
    }

    /**
     * Rebuilds through the eight-argument constructor, then copies massErrorType, which that
     * constructor does not take. rtRange is passed by reference, so the copy and the original
     * share one Range object.
     */
    @Override
    public CorrelationAnalysisParameterSet clone() {
        CorrelationAnalysisParameterSet copy = new CorrelationAnalysisParameterSet(rtRange, apexRtWindow, correlationCutoff, massError, mdaMassError,
                                                   massErrorTypeSwitchCutoff, maxThreads, maxClusterSizeForInterpretation);
        copy.massErrorType = massErrorType;
        return copy;
    }

    /**
     * Leaves maxThreads and maxClusterSizeForInterpretation at 0 and massErrorType null.
     */
    public CorrelationAnalysisParameterSet(Range rtRange, double apexRtWindow,
                                           double correlationCutoff, double massError, double mdaMassError, double massErrorTypeSwitchCutoff) {
        this.rtRange = rtRange;
        this.apexRtWindow = apexRtWindow;
        this.correlationCutoff = correlationCutoff;
        this.massError = massError;
        this.mdaMassError = mdaMassError;
        this.massErrorTypeSwitchCutoff = massErrorTypeSwitchCutoff;
    }

    /**
     * Leaves mdaMassError and massErrorTypeSwitchCutoff at 0.0, and maxThreads and
     * maxClusterSizeForInterpretation at 0. This is the only constructor that sets massErrorType,
     * and the field has no setter.
     */
    public CorrelationAnalysisParameterSet(Range rtRange, double apexRtWindow,
                                           double correlationCutoff, double massError, MassErrorType massErrorType) {
        this.rtRange = rtRange;
        this.apexRtWindow = apexRtWindow;
        this.correlationCutoff = correlationCutoff;
        this.massError = massError;
        this.massErrorType = massErrorType;
    }

    public Range getRtRange() {
        return rtRange;
    }

    public double getCorrelationCutoff() {
        return correlationCutoff;
    }

    /**
     * Returns the same field as getMassError, so the two getters are interchangeable.
     */
    public double getPpmMassError() {
        return massError;
    }

    public double getApexRtWindow() {
        return apexRtWindow;
    }

    public MassErrorType getMassErrorType() {
        return massErrorType;
    }

    public double getMdaMassError() {
        return mdaMassError;
    }

    public double getMassErrorTypeSwitchCutoff() {
        return massErrorTypeSwitchCutoff;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public int getMaxClusterSizeForInterpretation() {
        return maxClusterSizeForInterpretation;
    }

    public double getMassError() {
        return massError;
    }

    /**
     * Writes the field that both getPpmMassError and getMassError read.
     */
    public void setPpmMassError(double massaccuracy) {
        this.massError = massaccuracy;
    }

    public void setRtRange(Range rtRange) {
        this.rtRange = rtRange;
    }

    public void setApexRtWindow(double apexRtWindow) {
        this.apexRtWindow = apexRtWindow;
    }

    public void setCorrelationCutoff(double correlationCutoff) {
        this.correlationCutoff = correlationCutoff;
    }

    public void setMdaMassError(double mdaMassError) {
        this.mdaMassError = mdaMassError;
    }

    public void setMassErrorTypeSwitchCutoff(double massErrorTypeSwitchCutoff) {
        this.massErrorTypeSwitchCutoff = massErrorTypeSwitchCutoff;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public void setMaxClusterSizeForInterpretation(int maxClusterSizeForInterpretation) {
        this.maxClusterSizeForInterpretation = maxClusterSizeForInterpretation;
    }
}
