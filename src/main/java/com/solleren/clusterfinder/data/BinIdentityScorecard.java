package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.ScorecardCriterion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Identity scorecard for one metabolite bin. Holds the scoring elements as well as
 * the final score and the shape quality score.
 */
public class BinIdentityScorecard implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final double MIN_SCORE = 0.0;
    private static final double MAX_SCORE = 100.0;

    private List<ScorecardElement> elements;
    /**
     * Set by the constructor and setElements, but setFinalScore can overwrite it with any value.
     */
    private double finalScore;              // 0–100, earned / max_available * 100
    private double shapeQualityScore;       // shape component

    public BinIdentityScorecard() {
        this.elements = new ArrayList<>();
    }

    /**
     * Elements are copied, so later changes to the caller's list do not affect the score; null
     * throws.
     */
    public BinIdentityScorecard(List<ScorecardElement> elements, double shapeQualityScore) {
        this.elements = new ArrayList<>(Objects.requireNonNull(elements, "elements"));
        this.shapeQualityScore = shapeQualityScore;
        this.finalScore = computeFinalScore(this.elements);
    }

    /**
     * Compute the final score as: (sum of points earned by applicable elements) / (sum of points available) * 100,
     * clamped to 0–100. The shape criterion is excluded from both sums.
     */
    private static double computeFinalScore(List<ScorecardElement> elements) {
        // Points available count for every non-shape element, applicable or not, while points
        // earned count only applicable ones. Inapplicable elements therefore lower the score.
        List<ScorecardElement> nonShape = elements.stream()
                .filter(e -> e.getCriterion() != ScorecardCriterion.SHAPE)
                .toList();
        double maxAvailable = nonShape.stream().mapToDouble(ScorecardElement::getAvailablePoints).sum();
        // Empty lists, or lists with only shape elements, score 0 instead of dividing by zero.
        if (maxAvailable <= 0.0) {
            return MIN_SCORE;
        }
        double earned = nonShape.stream()
                .filter(ScorecardElement::isApplicable)
                .mapToDouble(ScorecardElement::getPointsEarned)
                .sum();
        // For example, 30 earned out of 40 available gives 75. Clamping keeps out-of-range sums in
        // 0–100.
        double raw = (earned / maxAvailable) * MAX_SCORE;
        return Math.max(MIN_SCORE, Math.min(MAX_SCORE, raw));
    }

    /**
     * Read-only view; change elements through setElements so the final score is recomputed.
     */
    public List<ScorecardElement> getElements() {
        return Collections.unmodifiableList(elements);
    }

    public void setElements(List<ScorecardElement> elements) {
        this.elements = new ArrayList<>(Objects.requireNonNull(elements, "elements"));
        this.finalScore = computeFinalScore(this.elements);
    }

    public double getFinalScore() {
        return finalScore;
    }

    public void setFinalScore(double finalScore) {
        this.finalScore = finalScore;
    }

    public double getShapeQualityScore() {
        return shapeQualityScore;
    }

    public void setShapeQualityScore(double shapeQualityScore) {
        this.shapeQualityScore = shapeQualityScore;
    }
}
