/*
 * Runs the MSP import, reload and MS/MS adduct population against an in-memory Derby database, and
 * checks the results by loading the library back. importInto creates a positive regular library,
 * stores it and runs LibraryImporter on it. features reloads through LibraryLoadTask and keys the
 * entries by name, and count reads a table's row count directly. The connection is opened and the
 * modification cache filled before any import. A second import of the same file must find the
 * stored compounds rather than add them again.
 */
package com.solleren.clusterfinder.gui.mslib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.adduct.population.LibraryImporter;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.adduct.population.PopulateMsmsAdductsTask;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.enums.LibraryImportRules;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.main.ChemicalModificationCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An MSP import keeps each compound's formula, mass and adduct pattern after the library is
 * loaded again, and populating from MS/MS then adds the precursor adducts.
 */
class LibraryImportJobsTest {

	/**
	 * Three records separated by blank lines: two for Caffeine (an M+Na adduct pattern, then MS/MS
	 * with precursor 195.0877) and one MS/MS-only record for L-Phenylalanine.
	 */
	private static final String MSP = "Name: Caffeine\nFormula: C8H10N4O2\nSMILES: CN1C=NC2=C1C(=O)N(C(=O)N2C)C\n"
			+ "Precursor_type: M+Na\nNum Peaks: 2\n217.0696 100\n218.0729 9.6\n\n"
			+ "Name: Caffeine\nFormula: C8H10N4O2\nPrecursorMZ: 195.0877\nNum Peaks: 2\n138.0662 100\n110.0713 20\n\n"
			+ "Name: L-Phenylalanine\nFormula: C9H11NO2\nPrecursorMZ: 166.0863\nNum Peaks: 2\n120.0808 100\n103.0542 15\n";

	@Test
	void importedCompoundsSurviveReload(@TempDir Path dir) throws Exception {
		DerbyDatabase.connect("memory:libraryImportJobsTest", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
		Path msp = Files.writeString(dir.resolve("lib.msp"), MSP);
		// All tasks here are run with run() on the test thread, so each has finished before the
		// next line.
		CompoundLibrary first = importInto("Imported", msp);

		// The two Caffeine records must end up as one entry, because features() uses
		// Collectors.toMap, which throws on a duplicate name.
		Map<String, LibraryMsFeature> back = features(first);
		CompoundIdentity caffeine = back.get("Caffeine").getPrimaryIdentity().getCompoundIdentity();
		assertEquals("C8H10N4O2", caffeine.getFormula());
		// 194.0804 is the monoisotopic mass of C8H10N4O2, checked to within 0.001.
		assertEquals(194.0804, caffeine.getExactMass(), 1e-3);
		// The Precursor_type line of the first Caffeine record sets the primary adduct.
		assertEquals("M+Na", back.get("Caffeine").getLibrarySpectrum().getPrimaryAdduct().getName());
		assertEquals("C9H11NO2", back.get("L-Phenylalanine").getPrimaryIdentity().getCompoundIdentity().getFormula());

		// Population runs on a freshly loaded library with 20.0 as its tolerance argument; the
		// outcome is then read by loading again.
		new PopulateMsmsAdductsTask(load(first), 20.0).run();
		back = features(first);
		// Caffeine keeps M+Na and gains M+H, which fits its precursor 195.0877, that is 194.0804
		// plus a proton of about 1.0073.
		assertEquals(Set.of("M+Na", "M+H"), adducts(back.get("Caffeine")));
		// an entry with MS/MS only searches the adducts of the library's polarity
		assertEquals(Set.of("M+H"), adducts(back.get("L-Phenylalanine")));

		// a second import finds the stored compounds instead of adding them again
		importInto("Imported again", msp);
		// COMPOUND_DATA still holds two rows, one per compound, after the second import.
		assertEquals(2, count("COMPOUND_DATA"));
	}

	/**
	 * Creates a positive, regular library, inserts it through LibraryDao, and then imports the MSP
	 * file into it with APPEND rules.
	 */
	private static CompoundLibrary importInto(String name, Path msp) throws Exception {
		CompoundLibrary library = new CompoundLibrary(name, "");
		library.setPolarity(Polarity.Positive);
		library.setLibraryType(MsLibraryType.Regular);
		LibraryDao.insertLibrary(library);
		new LibraryImporter(msp.toFile(), library, LibraryImportRules.APPEND, true, true).run();
		return library;
	}

	/**
	 * Loads the library by its id through LibraryLoadTask and returns the library the task built.
	 */
	private static CompoundLibrary load(CompoundLibrary library) {
		LibraryLoadTask load = new LibraryLoadTask(library.getLibraryId());
		load.run();
		return load.getLibrary();
	}

	/**
	 * Keys features by name; a repeated name makes toMap throw and fails the test.
	 */
	private static Map<String, LibraryMsFeature> features(CompoundLibrary library) {
		return load(library).getFeatures().stream().collect(Collectors.toMap(LibraryMsFeature::getName, f -> f));
	}

	/**
	 * Adduct names of the entry's library spectrum as a set, so order does not matter.
	 */
	private static Set<String> adducts(LibraryMsFeature feature) {
		return feature.getLibrarySpectrum().getAdducts().stream().map(ChemicalModification::getName).collect(Collectors.toSet());
	}

	/**
	 * The connection is released in finally, so it goes back even when the query or rs.next()
	 * fails.
	 */
	private static int count(String table) throws Exception {
		Connection conn = DerbyDatabase.getConnection();
		try (ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM CLUSTERFINDER." + table)) {
			rs.next();
			return rs.getInt(1);
		} finally {
			DerbyDatabase.releaseConnection(conn);
		}
	}

	/** Without a main window LibraryLoadTask reports it cannot refresh the panel in a dialog; close those. */
	@AfterAll
	static void closeErrorDialogs() throws Exception {
		// Reuses the dialog cleanup of LibraryJobsTest.
		LibraryJobsTest.closeErrorDialogs();
	}
}
