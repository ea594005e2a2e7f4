/*
 * Orders extracted ion data by m/z, the only property handled.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.raw.ExtractedIonData;

/**
 * Sorts extracted ion chromatograms by their m/z. Other properties throw when compare is called.
 */
public class ExtractedIonDataComparator extends ObjectCompatrator<ExtractedIonData>
{
	private static final long	serialVersionUID			= 6722209389021183547L;

	public ExtractedIonDataComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(ExtractedIonData object1, ExtractedIonData object2) 
	{
		switch(this.property)
		{
			case MZ:
			{
				// Double.compare treats NaN as larger than any m/z and -0.0 as below 0.0, so the
				// order stays total.
				int compare = Double.compare(object1.getMz(), object2.getMz());
				// Returning inside the case keeps the reversal local to MZ. Any direction except
				// ASC flips the sign.
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}
}
