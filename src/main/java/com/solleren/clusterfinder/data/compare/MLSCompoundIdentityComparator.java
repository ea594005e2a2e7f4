/*
 * Orders MLS compound identities by a key built from name, plate set ID, plate ID, row and column
 * joined with hyphens, compared as text. Numbers compare as characters, so plate 10 sorts before
 * plate 9 when the earlier parts match.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.MLSCompoundIdentity;

import java.util.Comparator;

public class MLSCompoundIdentityComparator implements Comparator<MLSCompoundIdentity>
{

	@Override
	public int compare(MLSCompoundIdentity o1, MLSCompoundIdentity o2) 
	{
		String o1Name = o1.getName()+"-"+Integer.toString( o1.getMlsPlatesetId() ) + "-" + Integer.toString(o1.getPlateId())+"-"+o1.getRow() + "-" +Integer.toString(o1.getColumn());
		String o2Name = o2.getName()+"-"+Integer.toString( o2.getMlsPlatesetId() ) + "-" + Integer.toString(o2.getPlateId())+"-"+o2.getRow() + "-" +Integer.toString(o2.getColumn());
		return o1Name.compareTo(o2Name);
	}

}
