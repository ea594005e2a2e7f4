/*
 * Orders Renamable objects ascending by getName with case-sensitive String.compareTo, with no
 * direction setting.
 */
package com.solleren.clusterfinder.data.compare;

import com.solleren.clusterfinder.data.Renamable;

import java.util.Comparator;

public class NameComparator implements Comparator<Renamable> {

	@Override
	public int compare(Renamable o1, Renamable o2) {
		return o1.getName().compareTo(o2.getName());
	}

}
