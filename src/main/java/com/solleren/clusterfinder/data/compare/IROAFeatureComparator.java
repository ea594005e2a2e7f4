/*
 * Orders IROA features by one chosen property (name, m/z, retention time, total area, quality
 * score or carbon count) in ascending or descending order. Each constructor first lets the
 * superclass store the property and direction, then replaces any property outside the allowed set
 * with Name. Because of that, compare's switch has a branch for every property the constructors
 * leave in place.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.IROAFeature;

import java.util.Arrays;
import java.util.Collection;

public class IROAFeatureComparator extends ObjectCompatrator<IROAFeature>
{
	private static final long	serialVersionUID			= -4523431783422102300L;
	/**
	 * Instance field initializers run after super() returns but before the rest of the constructor
	 * body, so this collection is already filled when the constructors check it.
	 */
	private Collection<SortProperty> allowedSortingProperties = Arrays.asList(SortProperty.Name, SortProperty.MZ,SortProperty.RT, SortProperty.Area, SortProperty.Quality, SortProperty.numberOfCarbons );

	public IROAFeatureComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
		// This runs after the superclass has stored the property and overwrites it. For example,
		// passing ID leaves the comparator sorting by Name.
		if(!allowedSortingProperties.contains(property))
			this.property = SortProperty.Name;
	}
	public IROAFeatureComparator(SortProperty property) 
	{
		super(property);
		if(!allowedSortingProperties.contains(property))
			this.property = SortProperty.Name;
	}
	@Override
	public int compare(IROAFeature object1, IROAFeature object2) 
	{
		switch(this.property)
		{
			case Name:
			{
				int compare = object1.getName( ).compareTo( object2.getName() );
				// Every branch negates the ascending result for any direction other than ASC, so
				// ties (0) stay ties in both directions.
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case MZ:
			{
				// Each feature's m/z comes from its C12 monoisotopic peak if present, else from its
				// C13 peak, else from its base peak m/z.
				int compare = Double.compare(sortMz(object1), sortMz(object2) );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case RT:
			{
				int compare = Double.compare(object1.getRt(),object2.getRt() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case Area:
			{
				int compare = Double.compare(object1.getTotalArea(),object2.getTotalArea() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case Quality:
			{
				int compare = Double.compare(object1.getQualityScore(),object2.getQualityScore() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case numberOfCarbons:
			{
				// Carbon counts are ints, so Integer.compare is used here rather than
				// Double.compare.
				int compare = Integer.compare(object1.getNumberOfCarbons(),object2.getNumberOfCarbons() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Each feature chooses its m/z source on its own, so a feature keyed by its C12 peak m/z can
	 * be compared against one keyed by its base peak m/z.
	 */
	private static double sortMz(IROAFeature feature)
	{
		if(feature.getC12monoisotopicPeak() != null)
			return feature.getC12monoisotopicPeak().getMz();
		if(feature.getC13monoisotopicPeak() != null)
			return feature.getC13monoisotopicPeak().getMz();
		return feature.getBasePeakMz();
	}
}
