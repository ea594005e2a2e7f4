/*
 * Orders MsPoint objects by getMz, getIntensity or getScan, as picked by the property field set
 * through the ObjectCompatrator constructors; any other SortProperty throws IllegalStateException.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.MsPoint;

public class MsPointComparator extends ObjectCompatrator<MsPoint> {
	private static final long serialVersionUID = -7104217523094908054L;

	public MsPointComparator(SortProperty property, SortDirection direction) {
		super(property, direction);
	}

	public MsPointComparator(SortProperty property) {
		super(property);
	}

	public int compare(MsPoint o1, MsPoint o2) {
		
		// A null property makes this switch throw NullPointerException.
		switch (property) {
		
		case MZ:
			int mzcp = Double.compare(o1.getMz(), o2.getMz());
			// Any direction other than ASC, null included, negates the result: mz 100.5 against
			// 200.1 is negative for ASC and positive for DESC.
			if (direction == SortDirection.ASC) {
				return mzcp;
			} else {
				return -mzcp;
			}

		case Intensity:
			int intensitycp = Double.compare(o1.getIntensity(), o2.getIntensity());
			if (direction == SortDirection.ASC) {
				return intensitycp;
			} else {
				return -intensitycp;
			}
		case scanNumber:
			int scancp = Integer.compare(o1.getScan(), o2.getScan());
			if (direction == SortDirection.ASC) {
				return scancp;
			} else {
				return -scancp;
			}
		default:
			throw new IllegalStateException();
		}


	}

}
