/*
 * Builds an isotope series of MsPoints kept in m/z order, starting from a monoisotopic point with
 * charge 1. The second point is accepted only near the expected spacing of 1/charge above the
 * first, and that charge becomes fixed. Every later point must use the same charge and lie near
 * one spacing above some point already held.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.utils.Range;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class BasicIsotopicPattern implements Serializable {

    private static final long serialVersionUID = 5115121614811353875L;
    private Set<MsPoint> dataPoints;

    public int getCharge() {
        return charge;
    }

    private int charge;

    protected BasicIsotopicPattern() {
    }

    public BasicIsotopicPattern(MsPoint monoisotopicPoint) {
        // The TreeSet treats points that the MZ comparator ranks equal as duplicates, so such a
        // point is not stored twice.
        this.dataPoints = new TreeSet<>(new MsPointComparator(SortProperty.MZ));
        this.dataPoints.add(monoisotopicPoint);
        charge = 1;
    }

    public boolean addDataPoint(MsPoint point, final int charge) {
        boolean added = false;
        if (this.dataPoints.size() == 1) {
            Iterator<MsPoint> it = this.dataPoints.iterator();
            MsPoint parent = it.next();
            // Window is ±0.1 around parent m/z + 1/charge. For example, a parent at 300.0 with
            // charge 2 gives 300.4 to 300.6.
            Range exp = new Range(parent.getMz() + 1.0 / charge - 0.1, parent.getMz() + 1.0 / charge + 0.1);
            if (exp.contains(point.getMz())) {
                dataPoints.add(point);
                added = true;
                // The charge is fixed only when the second point fits; a rejected point leaves the
                // charge at 1.
                this.charge = charge;
            }
        } else {
            //the charge should be the same
            if (charge != this.charge) {
                return false;
            }
            // Adds at the first existing point whose spacing window holds the new m/z; if none
            // matches, falls through and returns false.
            for (MsPoint point1 : dataPoints) {
                if ((new Range(point1.getMz() + 1.0/this.charge - 0.1, point1.getMz() + 1.0/this.charge + 0.1)).contains(point.getMz())) {
                    dataPoints.add(point);
                    return true;
                }
            }
        }
        return added;
    }

    public Set<MsPoint> getDataPoints() {
        return dataPoints;
    }
}
