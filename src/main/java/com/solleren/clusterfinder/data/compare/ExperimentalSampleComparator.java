/*
 * Orders experimental samples by one of two keys picked at construction. ID compares sample ids
 * and Name compares names, each with its own compareTo.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.ExperimentalSample;

/**
 * Sorts samples by sample id or name. Other properties throw when compare is called.
 */
public class ExperimentalSampleComparator extends ObjectCompatrator<ExperimentalSample>
{
	private static final long	serialVersionUID			= 2964915513962727093L;

	public ExperimentalSampleComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(ExperimentalSample object1, ExperimentalSample object2) 
	{
		int compare;
		switch(this.property)
		{
			case ID:
				compare = object1.getSampleId().compareTo(object2.getSampleId());
				break;
			case Name:
				compare = object1.getName().compareTo(object2.getName());
				break;
			default:
				// Any other property fails only when compare runs, not when the comparator is
				// built.
				throw new IllegalStateException();
		}
		// Every direction except ASC negates the result, which turns the order around.
		return this.direction == SortDirection.ASC ? compare : -compare;
	}
}
