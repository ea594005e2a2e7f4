/*
 * Orders IROA library features by name, unique ID, retention time or monoisotopic m/z, in the
 * chosen direction. Any other property is accepted at construction but reaches the default branch
 * and throws IllegalStateException on the first compare.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.IROALibraryFeature;

public class IROALibraryFeatureComparator extends ObjectCompatrator<IROALibraryFeature>
{
	private static final long	serialVersionUID			= 4840239084824401007L;

	public IROALibraryFeatureComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}
	public IROALibraryFeatureComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(IROALibraryFeature object1, IROALibraryFeature object2) 
	{
		switch(this.property)
		{
			case Name:
			{
				// Name and ID use the natural compareTo ordering of the returned values, so any
				// case-folding depends on those types.
				int compare = object1.getName( ).compareTo( object2.getName() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case ID:
			{
				int compare = object1.getUniqueId( ).compareTo( object2.getUniqueId() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case RT:
			{
				int compare = Double.compare(object1.getRt(), object2.getRt() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case MZ:
			{
				// Uses the stored monoisotopic m/z directly and has no peak-based fallback.
				int compare = Double.compare(object1.getMonoisotopicMz() , object2.getMonoisotopicMz() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}
}
