/*
 * Tests AddRatioPairDialog.validatePair, which returns error messages for a proposed pair given
 * the pairs already present; an empty list means the pair may be added. The entry helper builds
 * library features with or without an M+H adduct spectrum.
 */
package com.solleren.clusterfinder.gui.mslib.ratiopair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.ModificationType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A ratio pair needs two different library entries that both have an adduct, and must not exist
 * yet in either order.
 */
class RatioPairRulesTest {

	private static LibraryMsFeature entry(String name, boolean withAdduct) {
		MassSpectrum spectrum = new MassSpectrum();
		// Without an adduct the spectrum stays empty, which is the case validatePair refuses.
		if (withAdduct)
			spectrum.addSpectrumForAdduct(new ChemicalModification("M+H", "Protonated", 1, 1, ModificationType.ADDUCT),
					List.of(new MsPoint(181.07, 1000d)));
		return new LibraryMsFeature(name, spectrum, 5d);
	}

	@Test
	void pairsMustBeNewAndOfTwoEntriesWithAdducts() {
		LibraryMsFeature glucose = entry("Glucose", true);
		LibraryMsFeature lactate = entry("Lactate", true);
		LibraryMsFeature noAdduct = entry("Unknown", false);

		assertTrue(AddRatioPairDialog.validatePair(glucose, lactate, List.of()).isEmpty());
		// Pairing an entry with itself gives one message, and so does a pair where one side has no
		// adduct.
		assertEquals(1, AddRatioPairDialog.validatePair(glucose, glucose, List.of()).size());
		assertEquals(1, AddRatioPairDialog.validatePair(glucose, noAdduct, List.of()).size());

		// With glucose/lactate already present, the same order and the swapped order get different
		// messages.
		List<LibraryFeatureRatioPair> existing = List.of(new LibraryFeatureRatioPair(glucose, lactate));
		assertEquals(List.of("This ratio pair already exists."),
				AddRatioPairDialog.validatePair(glucose, lactate, existing));
		assertEquals(List.of("The inverse ratio pair already exists."),
				AddRatioPairDialog.validatePair(lactate, glucose, existing));
	}
}
