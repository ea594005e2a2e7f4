/*
 * Holds two point collections that SpectrumSimilarity fills side by side, so the i-th point of
 * each belongs together; the constructor and setters keep the given collections themselves, not
 * copies.
 */
package com.solleren.clusterfinder.similarity;

import com.solleren.clusterfinder.data.MsPoint;

import java.util.Collection;

public class MsPointPair {

    private Collection<MsPoint> firstPoints;

    private Collection<MsPoint> secondPoints;

    public MsPointPair(Collection<MsPoint> p1, Collection<MsPoint> p2) {
        this.firstPoints = p1;
        this.secondPoints = p2;
    }

    public Collection<MsPoint> getFirstPoints() {
        return firstPoints;
    }

    public void setFirstPoints(Collection<MsPoint> firstPoints) {
        this.firstPoints = firstPoints;
    }

    public Collection<MsPoint> getSecondPoints() {
        return secondPoints;
    }

    public void setSecondPoints(Collection<MsPoint> secondPoints) {
        this.secondPoints = secondPoints;
    }
}
