package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.ChemicalModification;

import java.util.Comparator;

/**
 * Ranks modifications from the most to the least likely ion form: plain adducts before other
 * types, then by charge magnitude, oligomeric state and size of the mass correction, then by name.
 * For positive mode this gives M+H, M+Na, M+2H; for negative mode M-H, M+Cl, M-2H.
 */
public class ChemicalModificationRankComparator extends ObjectCompatrator<ChemicalModification>
{
	private static final long	serialVersionUID			= 1369262542917434009L;
	/**
	 * Types compare by their natural order. The sign of the charge is ignored, so +1 and -1 tie.
	 * The name comes last so that distinct modifications do not compare equal.
	 */
	private static final Comparator<ChemicalModification> RANK = Comparator
			.comparing(ChemicalModification::getModificationType)
			.thenComparingInt(m -> Math.abs(m.getCharge()))
			.thenComparingInt(ChemicalModification::getOligomericState)
			.thenComparingDouble(ChemicalModification::getAbsoluteMassCorrection)
			.thenComparing(ChemicalModification::getName);

	public ChemicalModificationRankComparator() 
	{
		super(SortProperty.rank);
	}
	@Override
	public int compare(ChemicalModification object1, ChemicalModification object2) 
	{
		return RANK.compare(object1, object2);
	}
}
