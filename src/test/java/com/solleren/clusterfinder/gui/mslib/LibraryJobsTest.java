/*
 * Sets up one in-memory Derby database for the class, seeded with a glucose compound row and a
 * stored regular library. The tests run the library tasks and DAO calls directly, then reload
 * through LibraryLoadTask to see what was stored. The setup library and feature are shared, so
 * database state carries over between tests; tests that need their own data build a new library
 * with glucoseLibrary or msmsLibrary. Panel tests select rows on the event thread and fire
 * commands, and dump tests export to and import from temporary folders. Error dialogs still
 * showing are disposed after all tests.
 */
package com.solleren.clusterfinder.gui.mslib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.adduct.population.DuplicateLibraryTask;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.adduct.population.PopulateMsmsAdductsTask;
import com.solleren.clusterfinder.adduct.population.SaveLibraryTask;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.LibraryAdductsCopyOption;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.dbdump.DatabaseExportTask;
import com.solleren.clusterfinder.dbdump.DatabaseImportTask;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ApplicationPaths;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library jobs through the tasks the library panel starts: a library saved with a feature is
 * loaded back, duplicated with a default adduct, gains the adduct its MS/MS precursor shows, and
 * survives a database dump export and import.
 */
class LibraryJobsTest {

	/**
	 * Static, so one folder serves the whole class; the dump test requires the export archive to
	 * be the only file in it.
	 */
	@TempDir
	static Path dir;

	/**
	 * Stored in setup and read by the load, duplicate, dump and save tests.
	 */
	private static CompoundLibrary library;
	private static LibraryMsFeature feature;

	@BeforeAll
	static void createLibrary() throws Exception {
		DerbyDatabase.connect("memory:libraryJobsTest", "clusterfinder", "clustfind", false);
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, "
				+ "CHEMICAL_FORMULA, EXACT_MASS, NUM_CARBONS) VALUES ('5793', 'PUBCHEM', 'D-Glucose', 'C6H12O6', 180.06339, 6)");
		library = new CompoundLibrary("Sugars", "test library");
		library.setPolarity(Polarity.Positive);
		library.setLibraryType(MsLibraryType.Regular);
		LibraryDao.insertLibrary(library);

		ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
		// The feature's M+H spectrum is the filtered pattern for C6H12O6, and its identity is the
		// compound row inserted above, read back by accession.
		MassSpectrum spectrum = new MassSpectrum();
		spectrum.addSpectrumForAdduct(mh, Arrays.asList(SpectrumUtils.filteredPatternForFormula("C6H12O6", mh)));
		feature = new LibraryMsFeature("Glucose", spectrum, 2.5);
		Connection conn = DerbyDatabase.getConnection();
		feature.setPrimaryIdentity(new MsFeatureIdentity(CompoundDao.loadByAccession("5793", conn),
				CompoundIdentificationConfidence.ACCURATE_MASS_RT));
		// The borrowed connection is handed back once the compound is read.
		DerbyDatabase.releaseConnection(conn);
		library.addFeature(feature);
		LibraryDao.saveFeature(feature);
	}

	/**
	 * Without a main window LibraryLoadTask cannot refresh the library panel and reports that in
	 * an error dialog; close those so no modal dialog stays open on a display.
	 */
	@AfterAll
	static void closeErrorDialogs() throws Exception {
		// Sixty rounds 50 ms apart, about three seconds, so dialogs that appear late are still
		// caught; each dispose runs on the event thread through invokeLater.
		for (int i = 0; i < 60; i++) {
			SwingUtilities.invokeLater(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						w.dispose();
					}
				}
			});
			Thread.sleep(50);
		}
	}

	/** Selects on the event thread, which also refreshes the panel's tables. */
	private static boolean selectFirstFeature(LibraryManagementPanel panel, CompoundLibrary shown) throws Exception {
		// A one-element array carries the result out of the lambda, which can only use effectively
		// final locals.
		boolean[] selected = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			panel.selectLibrary(shown);
			selected[0] = panel.selectFeatureRow(shown.getFeatures().iterator().next());
		});
		return selected[0];
	}

	/**
	 * Runs the load on the calling thread and returns the library it read; checks of stored state
	 * go through this fresh load instead of the in-memory objects.
	 */
	private static CompoundLibrary load(String libraryId) {
		LibraryLoadTask load = new LibraryLoadTask(libraryId);
		load.run();
		return load.getLibrary();
	}

	@Test
	void openAndDuplicateLibrary() throws Exception {
		CompoundLibrary loaded = load(library.getLibraryId());
		assertEquals("Sugars", loaded.getLibraryName());
		LibraryMsFeature back = loaded.getFeatures().iterator().next();
		assertEquals(feature.getUniqueId(), back.getUniqueId());
		assertEquals(2.5, back.getRt(), 1e-9);
		assertEquals("M+H", back.getLibrarySpectrum().getPrimaryAdduct().getName());
		assertEquals("5793", back.getPrimaryIdentity().getCompoundIdentity().getPrimaryDatabaseId());

		// Copies the library under a new name with every adduct set to M-H; the copy is then found
		// among all stored libraries by that name.
		DuplicateLibraryTask copy = new DuplicateLibraryTask(loaded, "Sugars negative", true,
				LibraryAdductsCopyOption.SET_ALL_TO_M_MINUS_H, true);
		copy.run();
		CompoundLibrary negative = LibraryDao.getAllLibraries().stream()
				.filter(l -> l.getLibraryName().equals("Sugars negative")).findFirst().orElseThrow();
		assertEquals(Polarity.Negative, negative.getPolarity());
		LibraryMsFeature copied = load(negative.getLibraryId()).getFeatures().iterator().next();
		// The copied feature gets a new id and RT 0.0, and its primary adduct has charge -1.
		assertTrue(!copied.getUniqueId().equals(feature.getUniqueId()));
		assertEquals(0.0, copied.getRt(), 1e-9);
		assertEquals(-1, copied.getLibrarySpectrum().getPrimaryAdduct().getCharge());
		// the source library is unchanged
		assertEquals(1, load(library.getLibraryId()).getFeatures().size());
	}

	@Test
	void populateAdductsFromMsms() throws Exception {
		// the MS/MS scan was taken on the sodium adduct
		double precursor = SpectrumUtils.toMz(180.06339, ChemicalModificationCache.getModificationByName("M+Na"));
		// The library spectrum holds M+H only, and the precursor at glucose's M+Na m/z is the only
		// sign of a second adduct; after populating, M+Na must appear beside M+H.
		CompoundLibrary msms = msmsLibrary("MSMS", "Glucose MSMS", 3.0, precursor,
				List.of(new MsPoint(185.04, 500), new MsPoint(precursor, 1000)),
				CompoundIdentificationConfidence.ACCURATE_MASS_RT_MSMS);

		// The task works on a freshly loaded copy and the result is checked on a second load, so
		// the change must reach the database.
		PopulateMsmsAdductsTask populate = new PopulateMsmsAdductsTask(load(msms.getLibraryId()), 5.0);
		populate.run();

		LibraryMsFeature back = load(msms.getLibraryId()).getFeatures().iterator().next();
		assertEquals(Set.of("M+H", "M+Na"), back.getLibrarySpectrum().getAdducts().stream()
				.map(ChemicalModification::getName).collect(Collectors.toSet()));
	}

	/** A fragment beside a point of zero intensity keeps its m/z when the populate task stores the MS/MS. */
	@Test
	void populateAdductsKeepsFragmentBesideZeroPoint() throws Exception {
		double precursor = SpectrumUtils.toMz(180.06339, ChemicalModificationCache.getModificationByName("M+Na"));
		// The 185.04 fragment sits between a zero-intensity point 0.0001 below it and a weaker
		// point 0.0001 above it; after storing, a point within 0.001 of 185.04 must remain.
		CompoundLibrary msms = msmsLibrary("MSMS zero point", "Glucose zero point", 3.0, precursor,
				List.of(new MsPoint(185.0399, 0), new MsPoint(185.04, 500), new MsPoint(185.0401, 100),
						new MsPoint(precursor, 1000)),
				CompoundIdentificationConfidence.ACCURATE_MASS_RT_MSMS);

		new PopulateMsmsAdductsTask(load(msms.getLibraryId()), 5.0).run();

		LibraryMsFeature back = load(msms.getLibraryId()).getFeatures().iterator().next();
		assertTrue(back.getLibrarySpectrum().getAdducts().stream().anyMatch(a -> a.getName().equals("M+Na")));
		assertTrue(back.getLibrarySpectrum().getTandemSpectra().iterator().next().getSpectrum().stream()
				.anyMatch(p -> Math.abs(p.getMz() - 185.04) < 0.001));
	}

	/** A saved MS/MS spectrum comes back with its fragments only, also after the feature is replaced. */
	@Test
	void msmsSurvivesReplace() throws Exception {
		// The precursor 181.0707 is not among the two fragments, so a size of 2 on load shows the
		// precursor point is not stored as a fragment.
		CompoundLibrary msmsLib = msmsLibrary("MSMS replace", "Glucose replaced", 2.5, 181.0707,
				List.of(new MsPoint(163.06, 500), new MsPoint(145.05, 200)),
				CompoundIdentificationConfidence.ACCURATE_MASS_RT);

		LibraryMsFeature back = load(msmsLib.getLibraryId()).getFeatures().iterator().next();
		assertEquals(2, back.getLibrarySpectrum().getTandemSpectra().iterator().next().getSpectrum().size());
		// replaceFeature rewrites the stored feature, and the second load must still find both
		// fragments.
		LibraryDao.replaceFeature(back);
		back = load(msmsLib.getLibraryId()).getFeatures().iterator().next();
		assertEquals(2, back.getLibrarySpectrum().getTandemSpectra().iterator().next().getSpectrum().size());
	}

	/** An IROA library row stored without accession and database still loads, and so do the rows after it. */
	@Test
	void iroaLibraryLoadsRowsWithoutAccession() throws Exception {
		CompoundLibrary iroa = new CompoundLibrary("IROA rows", "");
		iroa.setPolarity(Polarity.Positive);
		iroa.setLibraryType(MsLibraryType.IROA);
		LibraryDao.insertLibrary(iroa);
		// Rows go in through raw SQL so ACCESSION and SOURCE_DATABASE can be NULL. B1 lacks them
		// and B2 after it has them, and both must load.
		String insert = "INSERT INTO CLUSTERFINDER.IROA_LIBRARY_COMPONENT (LIBRARY_ID, BIN_ID, MONOISOTOPIC_MZ, "
				+ "RETENTION_TIME, NUM_CARBONS, C13_PERCENT_CONTROL, C13_PERCENT_SAMPLE, ACCESSION, SOURCE_DATABASE, NAME, "
				+ "ADDUCT, PATTERN_CLASS, ID_SOURCE, ID_CONFIDENCE, RT_MIN, RT_MAX) VALUES ('" + iroa.getLibraryId() + "', ";
		DerbyDatabase.update(insert + "'B1', 181.0707, 2.5, 6, 95, 5, NULL, NULL, 'Unknown 1', 'M+H', 'COMPLETE_PATTERN', 'UNKNOWN', 0, 2.4, 2.6)");
		DerbyDatabase.update(insert + "'B2', 166.0863, 4.0, 9, 95, 5, '5793', 'PUBCHEM', 'Unknown 2', 'M+H', 'COMPLETE_PATTERN', 'UNKNOWN', 0, 3.9, 4.1)");

		assertEquals(2, load(iroa.getLibraryId()).getFeatures().size());
	}

	@Test
	void databaseDumpExportAndImport() throws Exception {
		// The check below requires the archive to be the only file in the shared folder, so no
		// working files may stay beside it.
		new DatabaseExportTask(dir).run();
		List<Path> dumps;
		try (Stream<Path> s = Files.list(dir)) {
			dumps = s.collect(Collectors.toList());
		}
		assertEquals(1, dumps.size(), "only the archive stays: " + dumps);
		File dump = dumps.get(0).toFile();
		assertTrue(dump.getName().endsWith(".dbf4te"));

		// Library tables are emptied from peaks up to the libraries themselves. CHEM_MOD, counted
		// after this, must match after import, so the import neither drops nor duplicates
		// modifications.
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.MS_LIBRARY_PEAK");
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT_ADDUCT");
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT");
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.MS_LIBRARY");
		int modifications = count("CHEM_MOD");

		new DatabaseImportTask(dump, dir).run();
		assertEquals(modifications, count("CHEM_MOD"));
		// Library rows and adducts come back from the archive, and glucose loads again under the
		// setup library's id.
		assertTrue(count("MS_LIBRARY") >= 1);
		assertTrue(count("MS_LIBRARY_COMPONENT_ADDUCT") > 0);
		assertEquals("Glucose", load(library.getLibraryId()).getFeatures().iterator().next().getName());
	}

	/** The panel's QC and disable commands store the flags of the shown features in the database. */
	@Test
	void editLibraryFeatureFlags(@TempDir Path panelHome) throws Exception {
		// A separate library, so flag changes leave the shared one alone.
		CompoundLibrary qc = glucoseLibrary("QC lib", "Glucose QC");

		ClusterFinderConfiguration.initialize();
		// The panel is built after configuration is initialized, with the test's own folder for
		// every path argument.
		LibraryManagementPanel panel = new LibraryManagementPanel(panelHome, new ApplicationPaths(panelHome, panelHome));
		CompoundLibrary shown = load(qc.getLibraryId());
		// the commands act on the selected rows only
		assertTrue(selectFirstFeature(panel, shown));
		// each command runs its task in a modal progress dialog that closes itself when done
		fire(panel, ClusterFinderCommand.ENABLE_SELECTED_FEATURES_AS_QC_COMMAND);
		LibraryMsFeature back = load(qc.getLibraryId()).getFeatures().iterator().next();
		// Enabling as QC sets both flags; disabling then clears active but leaves QC set.
		assertTrue(back.isActive() && back.isQcStandard());

		fire(panel, ClusterFinderCommand.DISABLE_SELECTED_FEATURES_COMMAND);
		back = load(qc.getLibraryId()).getFeatures().iterator().next();
		assertTrue(!back.isActive() && back.isQcStandard());
	}

	/** The disable command acts on the selected row only; the other feature stays enabled. */
	@Test
	void disableActsOnSelectedFeatureOnly(@TempDir Path panelHome) throws Exception {
		// Two features, Alpha and Beta; only the first is selected, so exactly one stays active
		// after disable.
		CompoundLibrary two = glucoseLibrary("Two lib", "Alpha", "Beta");
		ClusterFinderConfiguration.initialize();
		LibraryManagementPanel panel = new LibraryManagementPanel(panelHome, new ApplicationPaths(panelHome, panelHome));
		CompoundLibrary shown = load(two.getLibraryId());
		assertTrue(selectFirstFeature(panel, shown));
		fire(panel, ClusterFinderCommand.DISABLE_SELECTED_FEATURES_COMMAND);
		assertEquals(1, load(two.getLibraryId()).getFeatures().stream().filter(LibraryMsFeature::isActive).count());
	}

	/** An archive without the export's directory leaves every table as it was, and the import ends in ERROR. */
	@Test
	void databaseImportOfAnArchiveWithoutTheExportKeepsTheData(@TempDir Path own) throws Exception {
		int modifications = count("CHEM_MOD");
		// A valid zip holding only notes.txt, without the export folder; the task must end in
		// ERROR and CHEM_MOD keeps its count.
		File dump = own.resolve("ClusterFinder4DBExport-other.dbf4te").toFile();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(dump))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("notes.txt"));
			zip.closeEntry();
		}
		DatabaseImportTask task = new DatabaseImportTask(dump, own);
		task.run();
		assertEquals(com.solleren.clusterfinder.task.TaskState.ERROR, task.getState());
		assertEquals(modifications, count("CHEM_MOD"));
	}

	/** Saving a library whose row is already stored (as in a repeated dump import) ends in ERROR. */
	@Test
	void saveOfAnAlreadyStoredLibraryEndsInError() {
		// The shared library was inserted in setup, so saving it again meets an existing row.
		SaveLibraryTask save = new SaveLibraryTask(library);
		save.run();
		assertEquals(com.solleren.clusterfinder.task.TaskState.ERROR, save.getState());
	}

	/** A feature renamed while in a library (the editor renames in place) can still be removed. */
	@Test
	void renamedFeatureIsRemovedFromLibrary() {
		CompoundLibrary lib = new CompoundLibrary("Rename lib", "");
		LibraryMsFeature entry = new LibraryMsFeature("Before", new MassSpectrum(), 1.0);
		lib.addFeature(entry);
		// Renamed after it was added; removeFeature must still find it, so removal does not depend
		// on the name it had when added.
		entry.setName("After");
		lib.removeFeature(entry);
		assertTrue(lib.getFeatures().isEmpty());
	}

	/** Targets built without a spectrum: from name, RT and mass, from an IROA feature, from a file search. */
	@Test
	void targetsWithoutSpectrumKeepMassAndFragments() {
		// Built from name, RT and neutral mass with no spectrum, so it has no primary adduct.
		LibraryMsFeature byMass = new LibraryMsFeature("Glucose", 2.5, 180.06339);
		assertEquals(180.06339, byMass.getNeutralMass(), 1e-9);
		assertEquals(2.5, byMass.getRt(), 1e-9);
		assertNull(byMass.getPrimaryAdduct());
		// A target built from an IROA library feature at 181.0707 with M+H is expected to report a
		// neutral mass of 0.0.
		assertEquals(0.0, new LibraryMsFeature(new IROALibraryFeature("B1", "Unknown", 181.0707, 2.5, 6, 95, 5,
				ChemicalModificationCache.getModificationByName("M+H"), IROAPatternClass.COMPLETE_PATTERN)).getNeutralMass());

		// as FileLibrarySearchTask builds its hits
		LibraryMsFeature hit = new LibraryMsFeature(new DataFile("sample.mzML", null), new CompoundIdentity("Glucose", "C6H12O6"));
		hit.setLibrarySpectrum(new MassSpectrum());
		// One IROA fragment pair is added, and the copy constructor must carry it over.
		hit.addIroaMsmsFragment(new IROAmsmsFragment(new MsPoint(85.0284, 100), new MsPoint(89.0418, 100)));
		assertEquals(1, new LibraryMsFeature(hit).getIroaFragments().size());
	}

	/** A target built on another adduct than its feature's spectrum leaves that spectrum as it was. */
	@Test
	void targetOnOtherAdductKeepsFeatureSpectrum() {
		ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
		ChemicalModification mna = ChemicalModificationCache.getModificationByName("M+Na");
		MassSpectrum observed = new MassSpectrum();
		observed.addSpectrumForAdduct(mh, List.of(new MsPoint(181.0707, 1000)));
		observed.addSpectrumForAdduct(mna, List.of(new MsPoint(203.0526, 500)));
		MsFeature source = new MsFeature("Glucose", 2.5);
		source.setObservedSpectrum(observed);
		source.setDefaultChemicalModification(mna);

		// The target built from a feature whose default adduct is M+Na holds only M+Na, while the
		// source spectrum keeps M+H and M+Na in insertion order, untouched.
		assertEquals(Set.of(mna), new LibraryMsFeature(source).getLibrarySpectrum().getAdducts());
		assertEquals(List.of(mh, mna), List.copyOf(observed.getAdducts()));
	}

	/** A feature with an adduct whose spectrum has loose points only becomes a target on that adduct. */
	@Test
	void targetFromSpectrumWithoutAdduct() {
		MassSpectrum observed = new MassSpectrum();
		// The point is added without an adduct. With M+H as the default, the neutral mass is
		// 181.0707 minus a proton mass of about 1.00728, giving 180.0634.
		observed.addDataPoints(List.of(new MsPoint(181.0707, 1000)));
		MsFeature source = new MsFeature("Glucose", 2.5);
		source.setObservedSpectrum(observed);
		source.setDefaultChemicalModification(ChemicalModificationCache.getModificationByName("M+H"));

		assertEquals(180.0634, new LibraryMsFeature(source).getNeutralMass(), 0.001);
	}

	/** An archive that stops at an entry outside the target folder ends in ERROR before any table is emptied. */
	@Test
	void databaseImportOfAnArchiveWithAnUnsafeEntryKeepsTheData(@TempDir Path own) throws Exception {
		int modifications = count("CHEM_MOD");
		int libraries = count("MS_LIBRARY");
		// The archive holds an export-style folder entry, then ../outside.txt, whose path leaves
		// the target folder; the import must end in ERROR with the CHEM_MOD and MS_LIBRARY counts
		// unchanged.
		File dump = own.resolve("ClusterFinder4DBExport-unsafe.dbf4te").toFile();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(dump))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("ClusterFinder4DBExport-unsafe/"));
			zip.closeEntry();
			zip.putNextEntry(new java.util.zip.ZipEntry("../outside.txt"));
			zip.closeEntry();
		}
		DatabaseImportTask task = new DatabaseImportTask(dump, own);
		task.run();
		assertEquals(com.solleren.clusterfinder.task.TaskState.ERROR, task.getState());
		assertEquals(modifications, count("CHEM_MOD"));
		assertEquals(libraries, count("MS_LIBRARY"));
	}

	/** A stored regular library holding one glucose M+H feature under each name. */
	private static CompoundLibrary glucoseLibrary(String libraryName, String... featureNames) throws Exception {
		CompoundLibrary lib = new CompoundLibrary(libraryName, "");
		lib.setPolarity(Polarity.Positive);
		lib.setLibraryType(MsLibraryType.Regular);
		LibraryDao.insertLibrary(lib);
		ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
		for (String name : featureNames) {
			MassSpectrum spectrum = new MassSpectrum();
			spectrum.addSpectrumForAdduct(mh, Arrays.asList(SpectrumUtils.filteredPatternForFormula("C6H12O6", mh)));
			LibraryMsFeature entry = new LibraryMsFeature(name, spectrum, 4.0);
			// A connection is taken and released for each feature, only to read the glucose
			// compound row by accession.
			Connection conn = DerbyDatabase.getConnection();
			entry.setPrimaryIdentity(new MsFeatureIdentity(CompoundDao.loadByAccession("5793", conn),
					CompoundIdentificationConfidence.ACCURATE_MASS_RT));
			DerbyDatabase.releaseConnection(conn);
			lib.addFeature(entry);
			LibraryDao.saveFeature(entry);
		}
		return lib;
	}

	/** A stored regular library holding one glucose M+H feature with one MS/MS scan of the precursor. */
	private static CompoundLibrary msmsLibrary(String libraryName, String featureName, double rt, double precursor,
			List<MsPoint> fragments, CompoundIdentificationConfidence confidence) throws Exception {
		CompoundLibrary lib = new CompoundLibrary(libraryName, "");
		lib.setPolarity(Polarity.Positive);
		lib.setLibraryType(MsLibraryType.Regular);
		LibraryDao.insertLibrary(lib);
		ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
		MassSpectrum spectrum = new MassSpectrum();
		spectrum.addSpectrumForAdduct(mh, Arrays.asList(SpectrumUtils.filteredPatternForFormula("C6H12O6", mh)));
		// The MS/MS scan is added to the same spectrum object as the M+H pattern, with a precursor
		// point of intensity 1000 and the given fragments.
		spectrum.addTandemMs(new TandemMassSpectrum(2, new MsPoint(precursor, 1000), fragments, Polarity.Positive));
		LibraryMsFeature withMsms = new LibraryMsFeature(featureName, spectrum, rt);
		Connection conn = DerbyDatabase.getConnection();
		withMsms.setPrimaryIdentity(new MsFeatureIdentity(CompoundDao.loadByAccession("5793", conn), confidence));
		DerbyDatabase.releaseConnection(conn);
		lib.addFeature(withMsms);
		LibraryDao.saveFeature(withMsms);
		return lib;
	}

	private static void fire(LibraryManagementPanel panel, ClusterFinderCommand command) {
		// Sends the command name to the panel's actionPerformed on the calling thread.
		panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, command.getName()));
	}

	/**
	 * Counts the rows of a CLUSTERFINDER table. The name is joined into the SQL, and callers here
	 * pass only fixed table names. The result set closes with the try, and the connection is
	 * released in finally, also when the query fails.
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
}
