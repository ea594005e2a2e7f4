package com.solleren.clusterfinder.gui.corr.clustertree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.utils.Range;

import org.junit.jupiter.api.Test;

/**
 * The cluster filter criteria the correlation panel applies: blank criteria are off, a range
 * with one bound is open on the other side, reversed bounds still give the range meant.
 */
class ClusterFilterDialogTest {

	@Test
	void rangeCriteria() {
		// Blank or whitespace-only fields give null, which turns the criterion off.
		assertNull(ClusterFilterDialog.parseRange(" ", ""));

		Range fromOnly = ClusterFilterDialog.parseRange("2.5", "");
		// The lower bound is inclusive and the range has no upper limit; 1.0e6 is just a large
		// value.
		assertTrue(fromOnly.contains(2.5) && fromOnly.contains(1.0e6));
		assertFalse(fromOnly.contains(2.4));

		Range toOnly = ClusterFilterDialog.parseRange("", "300");
		// The upper bound is inclusive and the range has no lower limit.
		assertTrue(toOnly.contains(0.0) && toOnly.contains(300.0));
		assertFalse(toOnly.contains(300.1));

		// Reversed bounds are swapped, not refused.
		Range reversed = ClusterFilterDialog.parseRange("7", "3");
		assertEquals(3.0, reversed.getMin());
		assertEquals(7.0, reversed.getMax());
	}

	@Test
	void nameCriterion() {
		assertNull(ClusterFilterDialog.parseNameFilter("   "));
		// Surrounding whitespace is trimmed.
		assertEquals("glucose", ClusterFilterDialog.parseNameFilter("  glucose "));
	}
}
