package com.solleren.clusterfinder.data.enums;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Where a compound identification came from. The database and project files store name(); text
 * exports write getName() for unidentified bins, so getIdSourceByName accepts both. Rank orders
 * sources of equal confidence, best (1) first.
 */
public enum CompoundIdSource {

	LIBRARY_MS2("Library (MS2)", 1),
	LIBRARY("Library", 2),
	LIBRARY_MS_ONLY("Library (MS only)", 3),
	LTRS_REFERENCE_LIBRARY("LTRS reference library", 4),
	LTRS_VERIFIED_FRAGMENT("LTRS verified fragment", 5),
	DATABASE("Database", 6),
	FORMULA_GENERATOR("Formula generator", 7),
	UNKNOWN("Unknown", 8);

	private final String name;
	private final int rank;

	private CompoundIdSource(String name, int rank) {
		this.name = name;
		this.rank = rank;
	}

	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}

	/**
	 * Matches name() or getName(). Callers use the result without a null check, so an unknown or
	 * null name gives UNKNOWN.
	 */
	public static CompoundIdSource getIdSourceByName(String name) {

		for (CompoundIdSource source : CompoundIdSource.values()) {
			// equals is called on the constant's own strings, so a null argument cannot throw
			// here.
			if (source.name().equals(name) || source.getName().equals(name)) {
				return source;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Sources of identifications matched against a user MS library.
	 */
	public static Collection<CompoundIdSource> getLibraryIdSources() {
		// A new EnumSet on each call, so callers may change it. It iterates in declaration order,
		// LIBRARY_MS2 first, whatever the argument order.
		return EnumSet.of(LIBRARY, LIBRARY_MS2, LIBRARY_MS_ONLY);
	}
}
