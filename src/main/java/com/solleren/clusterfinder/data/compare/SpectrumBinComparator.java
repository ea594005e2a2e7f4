/*
 * Orders IROAFeatureBin objects by primary identity name, monoisotopic m/z, retention time,
 * quality score, carbon count or feature count, as picked by the inherited property; any other
 * SortProperty throws IllegalStateException, and any direction but ASC negates the result.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.IROAFeatureBin;

public class SpectrumBinComparator extends ObjectCompatrator<IROAFeatureBin> {
	private static final long serialVersionUID = -8803088035118266110L;

	public SpectrumBinComparator(SortProperty property, SortDirection direction) {
		super(property, direction);
	}

	public SpectrumBinComparator(SortProperty property) {
		super(property);
	}

	@Override
	public int compare(IROAFeatureBin o1, IROAFeatureBin o2) {
		
		switch (property) {
		case Name:
			// String.compareTo is case-sensitive, so uppercase letters sort before lowercase; a
			// null primary identity or null name throws NullPointerException.
			int np = o1.getPrimaryIdentity().getIdentityName()
					.compareTo(o2.getPrimaryIdentity().getIdentityName());
			if (direction == SortDirection.ASC) {
				return np;
			} else {
				return -np;
			}
		case MZ:
			// Double.compare puts NaN above every number and -0.0 below 0.0.
			int mzcp = Double.compare(o1.getMonoisotopicMz(), o2.getMonoisotopicMz());
			if (direction == SortDirection.ASC) {
				return mzcp;
			} else {
				return -mzcp;
			}

		case RT:
			int rtcp = Double.compare(o1.getRetentionTime(), o2.getRetentionTime());
			if (direction == SortDirection.ASC) {
				return rtcp;
			} else {
				return -rtcp;
			}

		case Quality:
			int scorecp = Double.compare(o1.getQualityScore(), o2.getQualityScore());
			if (direction == SortDirection.ASC) {
				return scorecp;
			} else {
				return -scorecp;
			}

		case numberOfCarbons:
			int numberOfCarbonscp = Integer.compare(o1.getNumberOfCarbons(), o2.getNumberOfCarbons());
			if (direction == SortDirection.ASC) {
				return numberOfCarbonscp;
			} else {
				return -numberOfCarbonscp;
			}

		case featureCount:
			// Compares the sizes of the feature collections: a bin with 3 features sorts before
			// one with 5 in ASC order.
			int featureCountcp = Integer.compare(o1.getFeatures().size(), o2.getFeatures().size());
			if (direction == SortDirection.ASC) {
				return featureCountcp;
			} else {
				return -featureCountcp;
			}

		default:
			throw new IllegalStateException();
		}

	}

}
