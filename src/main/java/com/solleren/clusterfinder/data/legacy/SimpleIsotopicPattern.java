package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.MsPoint;

/**
 * An isotope pattern given as its points, with whether it was detected or predicted and a text
 * description.
 */
public class SimpleIsotopicPattern implements IsotopicPattern {

    /**
     * Kept and returned without copying, so changes made through getDataPoints show in this
     * pattern.
     */
    protected MsPoint[] dataPoints;
    private final IsotopePatternStatus status;
    private final String description;

    public SimpleIsotopicPattern(MsPoint[] dataPoints, IsotopePatternStatus status, String description) {
        this.dataPoints = dataPoints;
        this.status = status;
        this.description = description;
    }

    @Override
    public IsotopePatternStatus getStatus() {
        return status;
    }

    @Override
    public int getNumberOfIsotopes() {
        // Counts every point, whatever its intensity; an empty array gives zero.
        return dataPoints.length;
    }

    @Override
    public MsPoint[] getDataPoints() {
        return dataPoints;
    }

    /**
     * The most intense point, or null for an empty pattern.
     */
    @Override
    public MsPoint getHighestIsotope() {
        MsPoint highest = null;
        for (MsPoint point : dataPoints) {
            // The strict > keeps the first of several equally intense points.
            if (highest == null || point.getIntensity() > highest.getIntensity()) {
                highest = point;
            }
        }
        return highest;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
