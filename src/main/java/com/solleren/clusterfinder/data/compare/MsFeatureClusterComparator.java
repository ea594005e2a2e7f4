/*
 * Orders feature clusters by average retention time, top mass, feature count, toString text or
 * primary identity name, in the chosen direction. Any other property throws IllegalStateException.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.MsFeatureCluster;

public class MsFeatureClusterComparator extends ObjectCompatrator<MsFeatureCluster>
{
	private static final long	serialVersionUID			= -1123946453611729990L;
	
	public MsFeatureClusterComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}
	public MsFeatureClusterComparator(SortProperty property) 
	{
		super(property);
	}
	
	@Override
	public int compare(MsFeatureCluster object1, MsFeatureCluster object2) 
	{
		switch(this.property)
		{
			case RT:
			{
				// Compares the average of each cluster's RT range, not the RT of an individual
				// feature.
				int compare = Double.compare(object1.getRtRange().getAverage(), object2.getRtRange().getAverage() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case MZ:
			{
				int compare = Double.compare( object1.getTopMass(), object2.getTopMass() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case featureCount:
			{
				// Counts the features in each cluster, so a cluster with 3 features sorts before
				// one with 5 in ascending order.
				int compare = Integer.compare( object1.getFeatures().size(), object2.getFeatures().size() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case Name:
			{
				int compare = object1.toString().compareTo(object2.toString());
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case pimaryId:
			{
				// Both clusters need a non-null primary identity here; this branch has no fallback
				// to the cluster name.
				int compare = object1.getPrimaryIdentity().getIdentityName().compareTo(object2.getPrimaryIdentity().getIdentityName());
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}
	
	
}
