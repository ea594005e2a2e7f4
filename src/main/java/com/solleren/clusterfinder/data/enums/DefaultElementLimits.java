/*
 * Default count ranges per element, each constant's name serving as the element symbol returned by
 * getElement, with a min, a max and an enabled flag.
 */
package com.solleren.clusterfinder.data.enums;

public enum DefaultElementLimits {

    H(0, 126, true),
    C(0, 78, true),
    N(0, 20, true),
    S(0, 14, true),
    P(0, 9, true),
    O(0, 27, true),
    /**
     * These four metals start disabled with small maxima; every other element is enabled.
     */
    Na(0, 1, false),
    K(0, 1, false),
    Ca(0, 2, false),
    Mg(0, 2, false),
    Cl(0, 3, true),
    I(0, 3, true);

    private final int min;
    private final int max;
    private final boolean enabled;

    private DefaultElementLimits(int min, int max, boolean enabled) {
        this.min = min;
        this.max = max;
        this.enabled = enabled;
    }

    public String getElement() {
        return name();
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
