/*
 * Supplies a javolution Equality for MS points. Its ordering puts the most intense point first,
 * then breaks ties by scan ascending and then by m/z ascending. Equality and hashing go straight
 * to MsPoint.equals and hashCode.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.MsPoint;

import java.io.Serializable;

import javolution.util.function.Equality;

public class MsDataPointUniqueIntensityComparator  implements Serializable, Equality<MsPoint>
{

	private static final long serialVersionUID = -8434252052817566085L;

	@Override
	public int compare(MsPoint point1, MsPoint point2) 
	{
		// The arguments are passed in reverse order, point2 first, so higher intensity sorts
		// first.
		int compare = Double.compare(point2.getIntensity(), point1.getIntensity() );
		// Equal-intensity points get a nonzero result only if their scan or m/z differs, and 0
		// only when all three keys match.
		if(compare == 0) compare = Integer.compare(point1.getScan(), point2.getScan() );
		if(compare == 0) compare = Double.compare(point1.getMz(), point2.getMz() );
		return compare;
	}

	@Override
	public boolean equal(MsPoint o1, MsPoint o2) 
	{
		return o1.equals( o2 );
	}

	@Override
	public int hashOf(MsPoint object) 
	{
		return object.hashCode();
	}

}
