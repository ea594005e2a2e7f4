package com.solleren.clusterfinder.data.compare;

import java.io.File;

import org.apache.commons.compress.utils.FileNameUtils;

/**
 * Orders files by their base name (file name without folder and extension), as
 * FileBaseNameFormat shows them.
 */
public class FileBaseNameComparator extends ObjectCompatrator<File>
{
	private static final long	serialVersionUID			= -2581366707733622396L;

	public FileBaseNameComparator() 
	{
		super(SortProperty.Name);
	}
	@Override
	public int compare(File object1, File object2) 
	{
		// getName drops the folder first. Files sharing a base name, such as "a.txt" and "a.csv",
		// compare equal. The compare is case-sensitive and ignores the sort direction.
		return FileNameUtils.getBaseName(object1.getName()).compareTo(FileNameUtils.getBaseName(object2.getName()));
	}
}
