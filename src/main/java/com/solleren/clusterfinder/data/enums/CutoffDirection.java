/*
 * Above or below choice whose getName and toString both return the capitalized label.
 */
package com.solleren.clusterfinder.data.enums;

public enum CutoffDirection {

    ABOVE("Above"), 
    BELOW("Below");

    private final String direction;

    private CutoffDirection(final String direction) {
        this.direction = direction;
    }

    public String getName(){
        return this.direction;
    }

    public String toString() {
        return direction;
    }

    /**
     * Matches the constant identifier, so "ABOVE" finds ABOVE, but the label "Above" returns null.
     */
    public static CutoffDirection getDirectionByName(final String name) {
        for (CutoffDirection direction : values()) {
            if (direction.name().equals(name)) {
                return direction;
            }
        }
        return null;
    }

}
