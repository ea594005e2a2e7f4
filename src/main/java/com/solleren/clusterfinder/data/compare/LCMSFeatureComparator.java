/*
 * Adds LC-MS-specific orderings to the MsFeature ordering: by data file, by data file then m/z,
 * and by total area. These apply only when both arguments are LCMSFeature. For mixed pairs, and
 * for every other property, the call is handed to MsFeatureComparator.compare, which throws
 * IllegalStateException for properties it does not handle.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeature;

public class LCMSFeatureComparator extends MsFeatureComparator
{
	private static final long serialVersionUID = -2821937490205480848L;

	public LCMSFeatureComparator(SortProperty property) 
	{
		super(property);
	}


	public LCMSFeatureComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}

	@Override
	public int compare(MsFeature object1, MsFeature object2) 
	{
		
		// When both objects are LCMSFeature, any property other than dataFile, dataFileAndMz or
		// Area falls through to the base-class ordering.
		if(object1 instanceof LCMSFeature && object2 instanceof LCMSFeature)
		{
			LCMSFeature f1 = (LCMSFeature) object1;
			LCMSFeature f2 = (LCMSFeature) object2;
			
			int compare=0;
			
			if(this.property.equals(SortProperty.dataFile))
				compare = f1.getDataFile().compareTo(f2.getDataFile());
			
			else if(this.property.equals(SortProperty.dataFileAndMz))
			{
				compare = f1.getDataFile().compareTo(f2.getDataFile());
				// Ties on data file are broken by monoisotopic m/z. For example, within the same
				// file, 300.1 sorts before 450.2 in ascending order.
				if(compare == 0) compare = Double.compare(object1.getMonoisotopicMz(), object2.getMonoisotopicMz());
			}
			
			else if(this.property.equals(SortProperty.Area))
				compare = Double.compare(f1.getTotalArea(), f2.getTotalArea());
			
			else
				return super.compare(object1, object2);
			
			// The direction is applied once to the combined result, so descending reverses both
			// the file order and the m/z order inside each file.
			return this.direction.equals(SortDirection.ASC) ? compare : -compare;
		}
		else
		{
			// MsFeatureComparator has no dataFile, dataFileAndMz or Area case, so sorting a mixed
			// collection by one of those properties throws on any non-LCMSFeature pair.
			return super.compare(object1, object2);
		}

	}
	
	
}
