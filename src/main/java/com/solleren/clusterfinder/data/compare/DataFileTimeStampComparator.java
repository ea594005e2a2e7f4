package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.DataFile;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders data files by injection time, files without one first. Files injected at the same time
 * compare as equal, so a sorted set keeps one of them.
 */
public class DataFileTimeStampComparator extends ObjectCompatrator<DataFile>
{
	private static final long	serialVersionUID			= 7079418633911342049L;
	private static final Comparator<Date> TIME_ORDER = Comparator.nullsFirst(Comparator.naturalOrder());

	public DataFileTimeStampComparator() 
	{
		super(SortProperty.injectionTime);
	}
	@Override
	public int compare(DataFile object1, DataFile object2) 
	{
		// The sort direction is ignored, so the order is always ascending. nullsFirst keeps a
		// missing injection time from throwing.
		return TIME_ORDER.compare(object1.getInjectionTime(), object2.getInjectionTime());
	}
}
