/*
 * Scorecard criteria, each with a label and the most points it can award. The maxima add up to 100
 * (10+25+10+15+20+20+0), with SHAPE worth 0.
 */
package com.solleren.clusterfinder.data.enums;

public enum ScorecardCriterion {

    C_NUMBER("C# match", 10),
    SOURCE("Source", 25),
    MOLECULAR_FORMULA("MF", 10),
    MASS_ACCURACY("Mass accuracy (ppm)", 15),
    RETENTION_TIME("RT match", 20),
    MSMS("MS/MS match", 20),
    SHAPE("Shape quality (display only)", 0);
    private final String label;
    /**
     * The upper bound of points for this criterion; SHAPE's 0 adds nothing to the total.
     */
    private final int maxPoints;

    private ScorecardCriterion(String label, int maxPoints) {

        this.label = label;
        this.maxPoints = maxPoints;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxPoints() {
        return maxPoints;
    }
}
