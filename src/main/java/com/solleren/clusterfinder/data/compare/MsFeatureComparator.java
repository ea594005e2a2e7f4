/*
 * Orders MS features by name, name with adduct, monoisotopic m/z, retention time, identity name or
 * total MS/MS intensity, in the chosen direction. Text keys compare ignoring case.
 * LCMSFeatureComparator extends this class and hands its unmatched cases here. Any other property
 * throws IllegalStateException.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.TandemMassSpectrum;

public class MsFeatureComparator extends ObjectCompatrator<MsFeature>
{
	private static final long	serialVersionUID			= -6698896890232172943L;
	
	public MsFeatureComparator(SortProperty property, SortDirection direction) 
	{
		super(property, direction);
	}
	public MsFeatureComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(MsFeature object1, MsFeature object2) 
	{
		switch(this.property)
		{
			case Name:
			{
				int compare = 0;
				compare = object1.getName( ).compareToIgnoreCase( object2.getName() );
				
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			
			case NameWithAdduct:
			{
				// Builds "name (adduct)", for example "Alanine (M+H)". Features that share a name
				// then group by adduct, and a feature without an adduct sorts ahead of its named
				// variants because it is a prefix of them.
				String object1Name  = object1.getName( );
				if(object1.getPrimaryAdduct() != null)
					object1Name += " ("+object1.getPrimaryAdduct().getName() + ")";
				
				String object2Name  = object2.getName( );
				if(object2.getPrimaryAdduct() != null)
					object2Name += " ("+object2.getPrimaryAdduct().getName() + ")";
				
				int compare = object1Name.compareToIgnoreCase( object2Name );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case MZ:
			{
				int compare = Double.compare(object1.getMonoisotopicMz(), object2.getMonoisotopicMz() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case RT:
			{
				int compare = Double.compare(object1.getRt(), object2.getRt() );
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			// Each side uses its identity name if it has a primary identity and its own name
			// otherwise. This lets identified and unidentified features interleave alphabetically.
			// At most one of the four conditions below holds.
			case pimaryId:
			{
				int compare = 0;
				if(object1.getPrimaryIdentity() != null && object2.getPrimaryIdentity() != null)
				{
					compare = object1.getPrimaryIdentity().getIdentityName().compareToIgnoreCase(object2.getPrimaryIdentity().getIdentityName());
				}
				if(object1.getPrimaryIdentity() != null && object2.getPrimaryIdentity() == null)
				{
					compare = object1.getPrimaryIdentity().getIdentityName().compareToIgnoreCase(object2.getName());
				}
				if(object1.getPrimaryIdentity() == null && object2.getPrimaryIdentity() != null)
				{
					compare = object1.getName().compareToIgnoreCase(object2.getPrimaryIdentity().getIdentityName());
				}
				if(object1.getPrimaryIdentity() == null && object2.getPrimaryIdentity() == null)
				{
					compare = object1.getName().compareToIgnoreCase(object2.getName());
					// Only when neither feature has an identity is a name tie broken by appending
					// neutral mass and RT as text. Because that comparison is textual, a mass of
					// 100.5 sorts before 99.2.
					if(compare == 0)
					{
						String object1Name = object1.getName() + Double.toString(object1.getNeutralMass()) + Double.toString(object1.getRt());
						String object2Name = object2.getName() + Double.toString(object2.getNeutralMass()) + Double.toString(object2.getRt());
						compare = object1Name.compareToIgnoreCase(object2Name);
					}
				}
				
				return this.direction == SortDirection.ASC ? compare : -compare;
			}
			case msmsIntensity:
			{
				// A feature without an MS/MS spectrum ranks below any feature with one; features
				// lacking one count as equal and keep their input order in a stable sort.
				if(	object1.getSpectrum() != null && 
					object2.getSpectrum() != null &&
					object1.getSpectrum().getTandemSpectrum() != null && 
					object2.getSpectrum().getTandemSpectrum() != null)
				{
						TandemMassSpectrum s1 = object1.getSpectrum().getTandemSpectrum();
						TandemMassSpectrum s2 = object2.getSpectrum().getTandemSpectrum();
						
						// This branch is reached only when both features have a tandem spectrum;
						// features are then ranked by total MS/MS intensity.
						int compare = Double.compare(
											s1.getTotalIntensity(),
											s2.getTotalIntensity() );
						
					 	return this.direction == SortDirection.ASC ? compare : -compare;
				}
				else
				{
					boolean has1 = object1.getSpectrum() != null && object1.getSpectrum().getTandemSpectrum() != null;
					boolean has2 = object2.getSpectrum() != null && object2.getSpectrum().getTandemSpectrum() != null;
					// Boolean.compare(false, true) is -1, so in ascending order features without
					// MS/MS come first, and in descending order they come last.
					int compare = Boolean.compare(has1, has2);
					return this.direction == SortDirection.ASC ? compare : -compare;
				}
			}
			default:
			{
				throw new IllegalStateException();
			}
		}
	}
}
