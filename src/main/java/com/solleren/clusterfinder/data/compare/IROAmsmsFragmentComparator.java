/*
 * Orders MS/MS fragments in ascending order of their C12 peak m/z. Each fragment must have a
 * non-null C12 peak, or compare throws NullPointerException.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.IROAmsmsFragment;

import java.util.Comparator;

public class IROAmsmsFragmentComparator 	implements Comparator<IROAmsmsFragment> 
{
	@Override
	public int compare(IROAmsmsFragment o1, IROAmsmsFragment o2) 
	{
		return Double.compare(o1.getC12peak().getMz(), o2.getC12peak().getMz() );
	}
}
