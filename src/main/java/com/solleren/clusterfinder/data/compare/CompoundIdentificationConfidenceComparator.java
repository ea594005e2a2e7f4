/*
 * Orders identification confidences by their numeric level alone.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;

/**
 * Orders identification confidences by level, most confident (level 1) first.
 */
public class CompoundIdentificationConfidenceComparator extends ObjectCompatrator<CompoundIdentificationConfidence>
{
	private static final long	serialVersionUID			= -1390716440335906361L;

	public CompoundIdentificationConfidenceComparator() 
	{
		super(SortProperty.Quality);
	}
	@Override
	public int compare(CompoundIdentificationConfidence object1, CompoundIdentificationConfidence object2) 
	{
		// The sort direction is never read here, so a lower level always sorts first: level 1
		// comes before level 2, whatever direction is set.
		return Integer.compare(object1.getLevel(), object2.getLevel());
	}
}
