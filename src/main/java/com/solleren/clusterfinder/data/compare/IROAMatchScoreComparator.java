/*
 * Ranks C12 orphan-bin match scores by a single scoring parameter, with the better match first and
 * no direction setting. A higher average isotope ratio score or XIC correlation sorts earlier, and
 * a smaller m/z or RT error sorts earlier.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.IROAC12OrphanBinMatchScoreObject;
import com.solleren.clusterfinder.data.enums.IROAMAtchScoringParameter;

import java.util.Comparator;

public class IROAMatchScoreComparator implements Comparator<IROAC12OrphanBinMatchScoreObject> 
{
	/**
	 * Set once at construction. If it is null, the switch in compare throws NullPointerException.
	 */
	private IROAMAtchScoringParameter field;
	public IROAMatchScoreComparator(IROAMAtchScoringParameter field)
	{
		this.field = field;
	}

	@Override
	public int compare(IROAC12OrphanBinMatchScoreObject o1, IROAC12OrphanBinMatchScoreObject o2) 
	{
		switch(field)
		{
			case AverageIroaScore:
			{
				// Multiplying by -1 gives descending order, so a score of 0.9 sorts ahead of 0.7.
				return -1 * Double.compare(o1.getAverageIsotopeRatioScore(), o2.getAverageIsotopeRatioScore() );
			}
			case MzError:
			{
				// Absolute ppm error is compared, so +1 ranks ahead of -5. The sign is not
				// considered.
				return  Double.compare(Math.abs(o1.getMzErrorPpm()),Math.abs(o2.getMzErrorPpm()) );
			}
			case RtError:
			{
				// The RT error is compared with its sign, unlike the m/z error, so -0.5 sorts
				// ahead of 0.1.
				return Double.compare(o1.getRtError(),o2.getRtError() );
			}
			case XicCorrelation:
			{
				// Descending order, so a correlation of 0.95 sorts ahead of 0.80.
				return -1 * Double.compare(o1.getXicCorrelation(), o2.getXicCorrelation() );
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}
}
