/*
 * The direction chosen at construction is applied by negating the ascending result. A SortProperty
 * constant not handled in the switch reaches the IllegalStateException at the end.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.util.Comparator;

/**
 * Sorts patterns by mz, intensity or total area. Intensity sorting takes into
 * account both first and last point in the pattern.
 * 
 */
public class IroaIsotopicPatternComparator implements Comparator<IroaIsotopicPattern> {

    private SortProperty property;
    private SortDirection direction;

    public IroaIsotopicPatternComparator(SortProperty property, SortDirection direction) {
        this.property = property;
        this.direction = direction;
    }

    @Override
    public int compare(IroaIsotopicPattern o1, IroaIsotopicPattern o2) {
        switch (property) {
            case MZ:
                // MZ compares only the first point's m/z; the last point is not considered.
                int res = Double.compare(o1.getFirstPoint().getMz(), o2.getFirstPoint().getMz());
                return direction == SortDirection.ASC ? res : -res;
            case Intensity:
                res = Double.compare(o1.getFirstPoint().getIntensity(), o2.getFirstPoint().getIntensity());
                if (res == 0) {
                    // When first intensities tie, last intensities decide; for example, 500/300
                    // against 500/200 gives a positive result, so ascending order puts the second
                    // pattern first.
                    res = Double.compare(o1.getLastPoint().getIntensity(), o2.getLastPoint().getIntensity());
                }
                // DESC flips the sign, so the same pair ends up in the opposite order.
                return direction == SortDirection.ASC ? res : -res;
            case Area:
                res = Double.compare(o1.getTotalArea(), o2.getTotalArea());
                return direction == SortDirection.ASC ? res : -res;
        }

        // Only reached when property is none of MZ, Intensity or Area.
        throw new IllegalStateException();
    }
}
