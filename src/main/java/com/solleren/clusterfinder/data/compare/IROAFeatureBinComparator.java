/*
 * Orders IROA feature bins by one key chosen at construction, with an optional explicit direction.
 * Each case reduces its key to a signed int, and the shared last step reverses it for any
 * direction other than ASC.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.IROAFeatureBin;

/**
 * Sorts IROA feature bins by name, bin id, m/z, RT, carbon number, quality, feature count or total
 * area. Other properties throw when compare is called.
 */
public class IROAFeatureBinComparator extends ObjectCompatrator<IROAFeatureBin>
{
	private static final long	serialVersionUID			= -3056346361436958426L;

	/**
	 * Sets both the property and the direction. The one-argument form leaves the direction to
	 * ObjectCompatrator.
	 */
	public IROAFeatureBinComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}
	public IROAFeatureBinComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(IROAFeatureBin object1, IROAFeatureBin object2) 
	{
		int compare;
		switch(this.property)
		{
			case Name:
				compare = object1.getName().compareTo(object2.getName());
				break;
			case ID:
				compare = object1.getBinIdentifier().compareTo(object2.getBinIdentifier());
				break;
			case MZ:
				compare = Double.compare(object1.getMonoisotopicMz(), object2.getMonoisotopicMz());
				break;
			case RT:
				compare = Double.compare(object1.getRetentionTime(), object2.getRetentionTime());
				break;
			case numberOfCarbons:
				compare = Integer.compare(object1.getNumberOfCarbons(), object2.getNumberOfCarbons());
				break;
			case Quality:
				// Ascending order puts the lowest quality score first.
				compare = Double.compare(object1.getQualityScore(), object2.getQualityScore());
				break;
			case featureCount:
				// Counts the features in each bin, so a bin with 3 features sorts before one with
				// 5 in ascending order.
				compare = Integer.compare(object1.getFeatures().size(), object2.getFeatures().size());
				break;
			case Area:
				compare = Double.compare(object1.getTotalArea(), object2.getTotalArea());
				break;
			default:
				// Unhandled properties throw only when compare is called.
				throw new IllegalStateException();
		}
		return this.direction == SortDirection.ASC ? compare : -compare;
	}
}
