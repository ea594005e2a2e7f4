/*
 * Orders CompoundDatabase constants for sorting. The property chosen at construction picks the
 * sort key, and rank is the only key handled.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.enums.CompoundDatabase;

/**
 * Sorts compound databases by rank, 1 first. Other properties throw when compare is called.
 */
public class CompoundDatabaseCompatrator extends ObjectCompatrator<CompoundDatabase>
{
	private static final long	serialVersionUID			= 4155718920371593325L;

	public CompoundDatabaseCompatrator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(CompoundDatabase object1, CompoundDatabase object2) 
	{
		int compare;
		switch(this.property)
		{
			case rank:
				// Lower rank comes first in ascending order, so PUBCHEM (1) sorts before HMDB (2).
				compare = Integer.compare(object1.getRank(), object2.getRank());
				break;
			default:
				throw new IllegalStateException();
		}
		return this.direction == SortDirection.ASC ? compare : -compare;
	}
}
