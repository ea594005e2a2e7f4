package com.solleren.clusterfinder.data;

import java.util.Collection;

/**
 * Keeps the caller's collection by reference, not a copy, so changes made by the caller show
 * through getPatternPoints.
 */
public class ClassifiedIroaPattern {
    private Collection<MsPoint> patternPoints;
	/**
	 * Package-private, so classes in this package can change it without using the setter.
	 */
	String patternType;
    public ClassifiedIroaPattern (Collection<MsPoint> points, String patternType)
    {
        this.patternPoints = points;
        this.patternType = patternType;
    }

    /**
	 * @return the patternPoints
	 */
	public Collection<MsPoint> getPatternPoints() {
		return patternPoints;
	}
	/**
	 * @param patternPoints the patternPoints to set
	 */
	public void setPatternPoints(Collection<MsPoint> patternPoints) {
		this.patternPoints = patternPoints;
	}
	/**
	 * @return the patternType
	 */
	public String getPatternType() {
		return patternType;
	}
	/**
	 * @param patternType the patternType to set
	 */
	public void setPatternType(String patternType) {
		this.patternType = patternType;
	}
}
