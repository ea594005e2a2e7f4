/*
 * Orders IROA XIC groups by total area or average retention time, in the chosen direction. Every
 * other property throws IllegalStateException from compare.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.IROAXicGroup;

public class IROAXicGroupComparator extends ObjectCompatrator<IROAXicGroup>
{
	private static final long	serialVersionUID			= -6698896890232172943L;
	
	public IROAXicGroupComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}
	public IROAXicGroupComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(IROAXicGroup object1, IROAXicGroup object2) 
	{
		switch(this.property)
		{
			case Area:
			{
				int compare = Double.compare( object1.getTotalArea(), object2.getTotalArea() );
				// Equal areas return 0 in both directions, so a stable sort keeps such groups in
				// their input order.
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case RT:
			{
				int compare = Double.compare( object1.getAverageRt(), object2.getAverageRt() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}

}
