/*
 * Checks Range containment, overlap and extension on small hand-worked intervals; each assertion
 * fixes one rule, such as inclusive ends, overlap measured as a fraction of the shorter range, and
 * a copy that stays independent of its source.
 */
package com.solleren.clusterfinder.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RangeTest {

    @Test
    void containmentIncludesBothEnds() {
        Range r = new Range(10.0, 12.0);
        assertTrue(r.contains(10.0) && r.contains(12.0) && r.contains(11.0));
        assertFalse(r.contains(9.999) || r.contains(12.001));
        assertTrue(new Range(10.5, 12.0).isWithin(r));
        // isWithin needs both ends inside, and 9.5 lies below the minimum of 10.
        assertFalse(new Range(9.5, 11.0).isWithin(r));
        // A one-argument Range is a single point and still contains that value.
        assertTrue(new Range(5.0).contains(5.0));
    }

    @Test
    void overlapIsMeasuredAgainstTheShorterRange() {
        Range a = new Range(10.0, 12.0);
        Range b = new Range(11.0, 15.0);
        assertEquals(new Range(11.0, 12.0), a.getOverlap(b));
        assertNull(a.getOverlap(new Range(12.5, 13.0)));
        // shared 1 of the shorter 2
        assertTrue(a.overlapsWith(b, 0.5));
        assertFalse(a.overlapsWith(b, 0.7));
        // a short range inside a long one overlaps fully
        assertTrue(new Range(0.0, 100.0).overlapsWith(new Range(50.0, 51.0), 0.7));
        // touching ranges meet at fraction 0, disjoint ones never
        assertTrue(a.overlapsWith(new Range(12.0, 13.0), 0.0));
        assertFalse(a.overlapsWith(new Range(12.5, 13.0), 0.0));
        // A point inside a has zero length but counts as fully overlapped, even at fraction 0.7.
        assertTrue(a.overlapsWith(new Range(11.0), 0.7));
    }

    @Test
    void extensionCoversValuesRangesAndGapsButNotTheCopySource() {
        Range source = new Range(10.0, 12.0);
        // The copy is extended, and the last assertion shows the source still spans 10 to 12.
        Range r = new Range(source);
        r.extendRange(new Range(14.0, 15.0));
        // Extending with 14 to 15 also covers the gap from 12 to 14.
        assertEquals(new Range(10.0, 15.0), r);
        r.extendRange(8.0);
        assertEquals(8.0, r.getMin());
        // After the minimum moves to 8, the size is 15 - 8 = 7 and the average is (8 + 15) / 2 =
        // 11.5.
        assertEquals(7.0, r.getSize());
        assertEquals(11.5, r.getAverage());
        assertEquals(new Range(10.0, 12.0), source);
    }
}
