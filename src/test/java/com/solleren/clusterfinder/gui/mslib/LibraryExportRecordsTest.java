/*
 * Builds MSP text records with LibraryExportDialog.createMspRecords from two entries that share
 * one spectrum. That spectrum has an M+H adduct pattern and one MS/MS spectrum. Header lines and
 * number formats are checked exactly, since the records carry the entry id in BinId. The two
 * boolean arguments are only varied together here.
 */
package com.solleren.clusterfinder.gui.mslib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The MSP records of a library export: one per adduct (with its precursor type) and one per
 * MS/MS spectrum (without), all carrying the entry's id so the import regroups them; inactive
 * entries and MS/MS can be left out.
 */
class LibraryExportRecordsTest {

	@Test
	void oneRecordPerAdductAndMsmsSpectrum() {
		MassSpectrum spectrum = new MassSpectrum();
		// One adduct with two points, so its record declares Num Peaks: 2.
		spectrum.addSpectrumForAdduct(new ChemicalModification("M+H", "Protonated", 1, 1, ModificationType.ADDUCT),
				List.of(new MsPoint(181.0707, 1000d), new MsPoint(182.0741, 66d)));
		// The MS/MS precursor at 181.0707 becomes the PrecursorMZ of the second record.
		spectrum.addTandemMs(new TandemMassSpectrum(2, new MsPoint(181.0707, 0d),
				List.of(new MsPoint(163.06, 100d)), Polarity.Positive));
		LibraryMsFeature glucose = new LibraryMsFeature("Glucose", spectrum, 5.25d);
		// Same spectrum under another name, marked inactive, so any record it added would change
		// the count.
		LibraryMsFeature inactive = new LibraryMsFeature("Inactive", spectrum, 1d);
		inactive.setActive(false);

		// With both flags true the result is two Glucose records, the adduct first and then the
		// MS/MS; the inactive entry adds none.
		List<String> records = LibraryExportDialog.createMspRecords(List.of(glucose, inactive), true, true);
		assertEquals(2, records.size());
		// m/z values are written with six decimals and intensities with two.
		assertTrue(records.get(0).contains("Precursor_type: M+H\nPrecursorMZ: 181.070700\nNum Peaks: 2\n181.070700 1000.00"));
		assertTrue(records.get(1).contains("PrecursorMZ: 181.070700\nNum Peaks: 1\n163.060000 100.00"));
		assertTrue(!records.get(1).contains("Precursor_type"));
		// Every record opens with the name, the entry's unique id and the retention time to four
		// decimals (5.25 → 5.2500).
		for (String record : records)
			assertTrue(record.startsWith("Name: Glucose\nBinId: " + glucose.getUniqueId() + "\nRetentionTime: 5.2500"));

		// With both flags false there are again two records; only the count is checked here.
		assertEquals(2, LibraryExportDialog.createMspRecords(List.of(glucose, inactive), false, false).size());
	}
}
