/*
 * Base comparator holding the sort property and direction that subclasses switch on; its own
 * compare returns 0, so every pair counts as equal.
 */
package com.solleren.clusterfinder.data.compare;

import java.io.Serializable;
import java.util.Comparator;

public class ObjectCompatrator<T> implements Serializable, Comparator<T> {

	private static final long serialVersionUID = -5511197150298292092L;
	protected SortProperty property;
	protected SortDirection direction;

	@Override
	public int compare(T o1, T o2) {
		return 0;
	}

	public ObjectCompatrator(SortProperty property, SortDirection direction) {
		this.property = property;
		this.direction = direction;
	}

	/**
	 * Defaults to ascending order.
	 */
	public ObjectCompatrator(SortProperty property) {
		this.property = property;
		this.direction = SortDirection.ASC;
	}

}
