/*
 * Orders compound identities by the key that the property chosen at construction selects. ID is
 * the only key handled.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.CompoundIdentity;

/**
 * Sorts compound identities by primary database id. Other properties throw when compare is
 * called.
 */
public class CompoundIdentityComparator extends ObjectCompatrator<CompoundIdentity>
{
	private static final long	serialVersionUID			= -6215004964766436585L;

	public CompoundIdentityComparator(SortProperty property) 
	{
		super(property);
	}
	@Override
	public int compare(CompoundIdentity object1, CompoundIdentity object2) 
	{
		int compare;
		switch(this.property)
		{
			case ID:
				// Uses the id's own compareTo. The id of object1 must not be null, or the call
				// throws NullPointerException.
				compare = object1.getPrimaryDatabaseId().compareTo(object2.getPrimaryDatabaseId());
				break;
			default:
				throw new IllegalStateException();
		}
		return this.direction == SortDirection.ASC ? compare : -compare;
	}
}
