package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.ScorecardCriterion;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable representation of a scorecard element
 *
 */
public class ScorecardElement implements Serializable {

    /**
     * Set to 1, so any change to the fields must keep serialization compatible or change this
     * value.
     */
    private static final long serialVersionUID = 1L;

    private ScorecardCriterion criterion;

    /**
     * This text is for reporting only and does not affect scoring.
     */
    private String observedValue;   //text qualitative representation of what was found during application for reporting

    private double pointsEarned;

    private boolean notApplicable;

    /**
     * Empty constructor
     */
    public ScorecardElement() {
    }

    /**
     * @param criterion the criterion for scoring
     * @param observedValue the string representation of the observed value to
     * express the quality of a match
     * @param pointsEarned the quality score for the criterion
     */
    public ScorecardElement(ScorecardCriterion criterion, String observedValue, double pointsEarned) {
        // The scoring constructors reject a null criterion because getAvailablePoints() and
        // getMaxPoints() dereference it. The empty constructor and setCriterion can still leave it
        // null.
        this.criterion = Objects.requireNonNull(criterion, "criterion");
        this.observedValue = observedValue;
        this.pointsEarned = pointsEarned;
    }

    /**
     * Create a not applicable element
     *
     * @param criterion the criterion that should be specified in the scoring
     * @param observedValue the string representation of the observed value to
     * explain the scoring
     * @return a new element with no points, marked as not applicable
     */
    public static ScorecardElement notApplicable(
            ScorecardCriterion criterion, String observedValue) {

        // A not-applicable element earns 0 points and offers 0 available points, so it drops out
        // of both the numerator and the denominator of a score.
        ScorecardElement element = new ScorecardElement(criterion, observedValue, 0.0);
        element.notApplicable = true;

        return element;

    }

    /**
     *
     * @return true if a criterion should be considered for the scoring
     */
    public boolean isApplicable() {
        return !notApplicable;
    }

    /**
     *
     * @return true if a criterion should not be considered for the scoring.
     * This is the opposite of {@link ScorecardElement#isApplicable()}
     */
    public boolean isNotApplicable() {
        return notApplicable;
    }

    /**
     *
     * @param notApplicable whether a criterion should not be considered for the
     * scoring
     */
    public void setNotApplicable(boolean notApplicable) {
        this.notApplicable = notApplicable;
    }

    /**
     * @return the max potential points available for this element, depending on whether
     * the criterion is applicable
     */
    public double getAvailablePoints() {
        // If the criterion is worth 10, this returns 10 when applicable and 0 when not.
        return this.notApplicable ? 0.0 : this.criterion.getMaxPoints();
    }

    /**
     * @return the criterion
     */
    public ScorecardCriterion getCriterion() {
        return criterion;
    }

    /**
     * @param criterion the criterion to set
     */
    public void setCriterion(ScorecardCriterion criterion) {
        this.criterion = criterion;
    }

    /**
     * @return the observedValue
     */
    public String getObservedValue() {
        return observedValue;
    }

    /**
     * @param observedValue the observedValue to set
     */
    public void setObservedValue(String observedValue) {
        this.observedValue = observedValue;
    }

    /**
     * @return the pointsEarned
     */
    public double getPointsEarned() {
        return pointsEarned;
    }

    /**
     * @param pointsEarned the points to set
     */
    public void setPointsEarned(double pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    /**
     * @return the max points for the criterion
     */
    public int getMaxPoints() {
        // Unlike getAvailablePoints(), this ignores the not-applicable flag and always returns the
        // criterion maximum.
        return this.criterion.getMaxPoints();
    }

}
