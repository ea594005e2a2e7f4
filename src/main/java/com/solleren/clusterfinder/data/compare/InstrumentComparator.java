/*
 * Orders instruments by ID, name or description text, in the chosen direction. Any other property
 * throws IllegalStateException from compare.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.Instrument;

public class InstrumentComparator extends ObjectCompatrator<Instrument>
{
	private static final long	serialVersionUID			= 5809222221449240449L;
	
	public InstrumentComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}
	public InstrumentComparator(SortProperty property) 
	{
		super(property);
	}
	
	@Override
	public int compare(Instrument object1, Instrument object2) 
	{
		switch(this.property)
		{
			case ID:
			{
				// IDs and names use their natural compareTo ordering, so the sort is
				// case-sensitive if they are Strings.
				int compare = object1.getInstrumentId( ).compareTo( object2.getInstrumentId() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case Name:
			{
				int compare = object1.getInstrumentName().compareTo(object2.getInstrumentName() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case Description:
			{
				// Description sorts on whatever text Instrument.toString produces, so changing
				// that method changes this ordering.
				int compare = object1.toString().compareTo( object2.toString() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}

}
