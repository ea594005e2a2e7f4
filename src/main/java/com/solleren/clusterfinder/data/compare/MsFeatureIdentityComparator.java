/*
 * Orders feature identities by name, primary link label, compound exact mass or a layered quality
 * ranking, in the chosen direction. The quality ranking runs through a chain of keys, and each
 * later key is used only while every earlier one ties: confidence level, ID source rank, absolute
 * RT error, adduct rank, top database ID and finally score. The direction negates only the final
 * result.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;

import java.util.Collection;
import java.util.Map;

public class MsFeatureIdentityComparator extends ObjectCompatrator<MsFeatureIdentity>
{
	private static final long	serialVersionUID			= 1L;
	/**
	 * Static and shared by every instance. One ranks the adduct of each identity's top library
	 * match; the other holds the ID sources treated as library sources for the adduct step.
	 */
	private final static ChemicalModificationRankComparator adductComparator = new ChemicalModificationRankComparator();
	private final static Collection<CompoundIdSource> libraryIdSources = CompoundIdSource.getLibraryIdSources();

	public MsFeatureIdentityComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}
	public MsFeatureIdentityComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(MsFeatureIdentity object1, MsFeatureIdentity object2) 
	{
		switch(this.property)
		{
			case Name:
			{
				// Identity names compare ignoring case, so "glucose" and "Glucose" tie.
				int compare = object1.getIdentityName().compareToIgnoreCase(object2.getIdentityName() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}		
			case ID:
			{
				int compare = object1.getPrimaryLinkLabel( ).compareTo( object2.getPrimaryLinkLabel() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case MZ:
			{
				// MZ actually compares the compound's exact mass.
				int compare = Double.compare(object1.getCompoundIdentity().getExactMass(), object2.getCompoundIdentity().getExactMass() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case Quality:
			{
				//confidence level, then ID source rank
				int compare = Integer.compare(object1.getConfidenceLevel().getLevel(),object2.getConfidenceLevel().getLevel() );
				// The source rank is compared only when both sources are non-null. If either
				// source is null, the result stays 0 and the later steps decide.
				if(compare == 0 && object1.getIdSource() != null && object2.getIdSource() != null)
					compare =  Integer.compare(object1.getIdSource().getRank(),object2.getIdSource().getRank() );
				
				//library hits: absolute RT error
				if(compare == 0 && CompoundIdSource.LIBRARY.equals(object1.getIdSource()) && CompoundIdSource.LIBRARY.equals(object2.getIdSource()) && object1.getRtError() != null && object2.getRtError() != null)
					compare =  Double.compare( Math.abs( object1.getRtError() ), Math.abs( object2.getRtError() ) );
				
				//library hits: adduct of the top match
				if(compare == 0 && libraryIdSources.contains(object1.getIdSource()) && libraryIdSources.contains(object2.getIdSource())
						&& object1.getTopAdductMatch() != null && object2.getTopAdductMatch() != null)
					compare =  adductComparator.compare( object1.getTopAdductMatch().getLibraryMatch(), object2.getTopAdductMatch().getLibraryMatch() );
					
				//top ranking database id
				if(compare == 0)
				{
					Map.Entry<CompoundDatabase, String> topId1 = object1.getCompoundIdentity().getTopRankingDatabaseId();
					Map.Entry<CompoundDatabase, String> topId2 = object2.getCompoundIdentity().getTopRankingDatabaseId();
				
					// In ascending order, an identity with a top-ranking database ID sorts ahead
					// of one without; descending order flips this.
					if(topId1 != null && topId2 == null)
						compare =  -1;
					if(topId1 == null && topId2 != null)
						compare =  1;
					if(topId1 != null && topId2 != null)
					{
						//rank
						compare =  Integer.compare( topId1.getKey().getRank(), topId2.getKey().getRank() );
						
						//id
						if(compare == 0)
							compare =  topId1.getValue().compareToIgnoreCase( topId2.getValue() );
					}
				}
				
				//sort if everything else is not distinguishing
				if(compare == 0)
					compare = Double.compare(object1.getScore(),object2.getScore() );
				
				
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}
	
}
