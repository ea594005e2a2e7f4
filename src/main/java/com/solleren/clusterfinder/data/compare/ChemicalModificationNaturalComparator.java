package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.ChemicalModification;

/**
 * Orders modifications by name in natural order: runs of digits compare by their numeric value,
 * everything else ignoring case, so "2M+H" comes before "10M+H" and "-C5H8O4" before "-C10H..".
 */
public class ChemicalModificationNaturalComparator extends ObjectCompatrator<ChemicalModification>
{
	private static final long	serialVersionUID			= -8087208843722117463L;

	public ChemicalModificationNaturalComparator() 
	{
		super(SortProperty.Name);
	}
	@Override
	public int compare(ChemicalModification object1, ChemicalModification object2) 
	{
		String s1 = object1.getName();
		String s2 = object2.getName();
		int i = 0, j = 0;
		// An empty name skips the loop. Chunks are never empty, so charAt(0) is safe.
		while (i < s1.length() && j < s2.length())
		{
			int end1 = chunkEnd(s1, i);
			int end2 = chunkEnd(s2, j);
			String chunk1 = s1.substring(i, end1);
			String chunk2 = s2.substring(j, end2);
			int compare;
			if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0)))
			{
				// Leading zeros are stripped but the last digit is kept, so "000" becomes "0".
				// Length then decides, which avoids overflow on long digit runs. For example "007"
				// against "10" compares "7" with "10", so 7 comes first.
				String n1 = chunk1.replaceFirst("^0+(?=.)", "");
				String n2 = chunk2.replaceFirst("^0+(?=.)", "");
				compare = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
			}
			else
			{
				compare = chunk1.compareToIgnoreCase(chunk2);
			}
			if (compare != 0)
				return compare;
			i = end1;
			j = end2;
		}
		// When every chunk matched, the name with less left over sorts first.
		int compare = Integer.compare(s1.length() - i, s2.length() - j);
		// A final case-sensitive compare keeps "m+h" and "M+H", or "02" and "2", from comparing
		// equal and being merged in sorted sets.
		return compare != 0 ? compare : s1.compareTo(s2);
	}

	/**
	 * End of the run of digits or of non-digits that starts at the index.
	 */
	private static int chunkEnd(String s, int start)
	{
		boolean digits = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits)
			end++;
		return end;
	}
}
