/*
 * Runs the untargeted IROA workflow end to end on synthetic mzML runs: discovery and orphan
 * matching, identification, the stats, library, bin and report exports, the library and DDA
 * uploads, LTRS reference matching and reintegration. projectWithRuns writes two runs holding
 * glucose and tryptophan IROA pairs; discoveredProject runs DiscoveryIroaTask on them and keeps
 * the bins, and UntargetedBinJobsTest reuses both. Each task runs directly on the test thread and
 * must end FINISHED before its output is read. The in-memory Derby database and the MainWindow
 * task controller are process-wide: rows inserted into the database stay for later tests, and the
 * controller is swapped in before each test and restored after it.
 */
package com.solleren.clusterfinder.analysis.discovery;

import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.adduct.population.IroaLibraryExporter;
import com.solleren.clusterfinder.adduct.population.IroaLibrarySaveTask;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.DesignForStatsExportOptions;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.LTRSReferenceStatus;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.dbdump.IroaResultsExportTask;
import com.solleren.clusterfinder.dbdump.ResultsExporter;
import com.solleren.clusterfinder.dbdump.TruQuantReportWriter;
import com.solleren.clusterfinder.extraction.chromatogram.IroaChromatogramTask;
import com.solleren.clusterfinder.identification.CompoundIdentificationTask;
import com.solleren.clusterfinder.identification.LtrsIdentificationTask;
import com.solleren.clusterfinder.msms.iroa.LtrsDdaUploadTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.testdata.MzmlFiles.IroaCompound;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import umich.ms.datatypes.LCMSData;

/** Jobs of the untargeted (discovery) analysis panel, driven through the tasks its commands start. */
class UntargetedJobsTest {

	/** Runs every submitted task at once on the calling thread. */

	@TempDir
	Path dir;

	/**
	 * Whatever MainWindow held in taskRunner before the test, put back by restoreController.
	 */
	private Object savedController;

	/** What the program sets up at start: configuration and the (here in-memory) database. */
	@BeforeAll
	static void startUp() throws Exception {
		ClusterFinderConfiguration.initialize();
		// With Derby's memory: subprotocol the database lives only in this JVM and keeps its rows
		// across tests.
		DerbyDatabase.connect("memory:untargetedJobsTest", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
	}

	@BeforeEach
	void installController() throws Exception {
		// The field is static, so get(null) and set(null, ...) need no instance.
		savedController = controllerField().get(null);
		controllerField().set(null, new ImmediateTaskController());
	}

	@AfterEach
	void restoreController() throws Exception {
		controllerField().set(null, savedController);
		// projectWithRuns made its project current; clearing it keeps one test's project out of
		// the next.
		ClusterFinderCore.setCurrentProject(null);
	}

	private static Field controllerField() throws NoSuchFieldException {
		// The field is private, so it is found by name and opened by reflection; renaming
		// taskRunner in MainWindow makes this throw NoSuchFieldException.
		Field f = MainWindow.class.getDeclaredField("taskRunner");
		f.setAccessible(true);
		return f;
	}

	/**
	 * Glucose: C12 m/z 181.07066, 6 carbons, apex at 2.0 min. Its C13 partner is expected at
	 * 181.07066 + 6 × C13_C12_DIFF.
	 */
	static final IroaCompound GLUCOSE = new IroaCompound(181.07066, 6, 2.0, 2e6);
	/**
	 * Tryptophan: 11 carbons with its apex at 3.0 min, one minute after glucose.
	 */
	static final IroaCompound TRYPTOPHAN = new IroaCompound(205.09715, 11, 3.0, 1e6);

	/** A basic IROA project with one assay and two samples (a complete design), each with one mzML run of both compounds. */
	ClusterFinderProject projectWithRuns(AssayMethod assay) throws Exception {
		return projectWithRuns(assay, ControlLevel.SAMPLE_LEVEL);
	}

	ClusterFinderProject projectWithRuns(AssayMethod assay, ExperimentDesignLevel sampleType) throws Exception {
		ClusterFinderProject project = new ClusterFinderProject("study", "discovery test", ProjectType.BASIC_IROA);
		project.addAssayMethod(assay);
		project.setActiveAssay(assay);
		ExperimentDesignFactor treatment = new ExperimentDesignFactor("Treatment");
		treatment.addLevel(new ExperimentDesignLevel("Drug"));
		treatment.addLevel(new ExperimentDesignLevel("Placebo"));
		project.getExperimentDesign().addFactor(treatment);
		for (int i = 1; i <= 2; i++) {
			// run01.mzML and run02.mzML are written from the same call, so each has 150 scans and
			// both compounds.
			Path mzml = MzmlFiles.write(dir.resolve("run0" + i + ".mzML"),
					MzmlFiles.iroaScans(150, 1.0, 0.02, GLUCOSE, TRYPTOPHAN));
			DataFile file = new DataFile(mzml.getFileName().toString(), assay);
			file.setLocalPath(mzml.toAbsolutePath().toString());
			project.addDataFile(file, assay);
			// S1 gets Drug and S2 gets Placebo. Both carry sampleType, which the LTRS tests set to
			// LTRS_LEVEL to get LTRS bins.
			ExperimentalSample sample = new ExperimentalSample("S" + i, "Sample " + i);
			sample.addDataFile(file);
			sample.addDesignLevel(sampleType);
			sample.addDesignLevel(treatment.getLevelByName(i == 1 ? "Drug" : "Placebo"));
			project.getExperimentDesign().addSample(sample);
		}
		// identification without libraries, database or formula generation (no DB in tests)
		ParameterSet idParameters = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
		// Parameters are looked up by their display text, so these strings must match the compound
		// ID settings exactly.
		idParameters.getParameter("Use selected custom libraries for compound identification").setValue(false);
		idParameters.getParameter("Search compound database (accurate mass + #C)").setValue(false);
		idParameters.getParameter("Generate formulas for unidentified compounds").setValue(false);
		ClusterFinderCore.setCurrentProject(project);
		return project;
	}

	/** Runs the discovery search and keeps its bins as UntargetedAnalysisPanel.onDiscoveryFinished does. */
	ClusterFinderProject discoveredProject(AssayMethod assay) throws Exception {
		return discoveredProject(assay, ControlLevel.SAMPLE_LEVEL);
	}

	ClusterFinderProject discoveredProject(AssayMethod assay, ExperimentDesignLevel sampleType) throws Exception {
		ClusterFinderProject project = projectWithRuns(assay, sampleType);
		DiscoveryIroaTask task = new DiscoveryIroaTask(project, assay);
		task.run();
		// Paired and orphan bins both go into the assay's results, as the panel keeps them.
		project.getUntargetedResultsMap().get(assay).addAll(task.getBins());
		project.getUntargetedResultsMap().get(assay).addAll(task.getOrphanBins());
		return project;
	}

	/** CLEAR_RESULTS_AND_RUN_IROA_SEARCH starts DiscoveryIroaTask: a BatchTask per file, binning, then ID. */
	@Test
	void discoverySearchBinsTheIroaPairsOfEveryRun() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = projectWithRuns(assay);

		// Reads one run back to check that the writer produced all 150 scans before discovery
		// relies on them.
		DataFile first = project.getDataFilesForMethod(assay).iterator().next();
		Map<DataFile, LCMSData> loaded = RawDataReader.loadLcmsData(List.of(first), 1, this);
		assertEquals(150, loaded.get(first).getScans().getMapNum2scan().size());
		loaded.get(first).releaseMemory();

		DiscoveryIroaTask task = new DiscoveryIroaTask(project, assay);
		task.run();

		assertEquals(TaskState.FINISHED, task.getState());
		List<IROAFeatureBin> bins = List.copyOf(task.getBins());
		// Exactly one bin per compound.
		assertEquals(2, bins.size(), bins.toString());
		for (IroaCompound compound : List.of(GLUCOSE, TRYPTOPHAN)) {
			IROAFeatureBin bin = bins.stream()
					.filter(b -> Math.abs(b.getMonoisotopicMz() - compound.c12Mz()) < 0.005).findFirst().orElseThrow();
			assertTrue(bin.getBinIdentifier().startsWith(DataPrefix.IROA_BIN.getName()), bin.getBinIdentifier());
			assertEquals(compound.apexRt(), bin.getRetentionTime(), 0.05);
			// Each bin gathers features from both runs.
			assertEquals(2, bin.getDistinctDataFiles().size());
			assertEquals(compound.c12Mz() + compound.carbons() * MzmlFiles.C13_C12_DIFF, bin.getC13MonoisotopicMz(), 0.005);
		}
		// The orphan collection must be set even when discovery leaves no orphans.
		assertFalse(task.getOrphanBins() == null);
	}

	/**
	 * RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION pairs the orphan bins (IroaBinMatchingTask): of two C12 partners of a
	 * C13 orphan, the one whose m/z is that of a charged database compound is taken.
	 */
	@Test
	void orphanMatchingTakesThePartnerOfAChargedDatabaseCompound() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = projectWithRuns(assay);
		DataFile file = project.getDataFilesForMethod(assay).iterator().next();
		// a cation of 6 carbons: its exact mass is the ion's m/z plus the electron it lacks
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, "
				+ "SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, NUM_CARBONS, CHARGE) VALUES ('TEST_ION', 'HMDB', "
				+ "'test cation', 'C6H8NO3', ?, 6, 1)")) {
			// Stored as 150.05 plus the electron mass, so an ion of m/z 150.05 with charge 1
			// matches it.
			insert.setDouble(1, 150.05 + SpectrumUtils.ELECTRON_MASS);
			insert.executeUpdate();
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
		// The C13 orphan has 6 carbons at 0.95 13C, so its largest peaks sit 6 and 5 carbon
		// differences above 150.05.
		IROAFeatureBin c13 = orphanBin(file, 150.05, 6, 0.95);
		// The same m/z and carbon count at 0.05 label: the C12 partner whose m/z is the database
		// cation's.
		IROAFeatureBin c12Ion = orphanBin(file, 150.05, 6, 0.05);
		// a C12 envelope 4 carbons below the C13 one, which the isotope ratio scores rank first
		IROAFeatureBin c12 = orphanBin(file, 150.05 + 2 * SpectrumUtils.C13_MASS_DIFFERENCE, 4, 0.05);
		// The 4-carbon envelope starts 2 differences up, so fully labelled it would top out at
		// 150.05 + 6 differences, the same top as the C13 orphan. Both C12 bins are therefore
		// candidates, and only one result bin, the one at 150.05 with 6 carbons, may come out.
		IroaBinMatchingTask task = new IroaBinMatchingTask(project, assay, List.of(c13, c12, c12Ion), false);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		assertEquals(1, task.getResultBins().size());
		IROAFeatureBin bin = task.getResultBins().iterator().next();
		assertEquals(150.05, bin.getMonoisotopicMz(), 0.001);
		assertEquals(6, bin.getNumberOfCarbons());
	}

	/** An orphan bin of one file: the C12 (13C fraction 0.05) or C13 (0.95) envelope of a compound eluting at 2 min. */
	private static IROAFeatureBin orphanBin(DataFile file, double c12Mz, int carbons, double label) {
		// One feature of the given file, with RT range 1.9 to 2.1 min.
		IROAFeature feature = new IROAFeature(file, new Range(1.9, 2.1));
		feature.setCharge(1);
		// Isotopologue k carries k heavy carbons, with binomial probability. For example, 6
		// carbons at 0.95 give p(6) ≈ 0.735, p(5) ≈ 0.232, p(4) ≈ 0.031 and p(3) ≈ 0.002.
		BinomialDistribution isotopologues = new BinomialDistribution(carbons, label);
		// Eleven scans at 1.9, 1.92, … 2.1 min.
		for (int scan = 0; scan <= 10; scan++) {
			double rt = 1.9 + scan * 0.02;
			for (int k = 0; k <= carbons; k++) {
				// Isotopologues under 1% are left out; in the example above, that is p(3) and
				// below.
				if (isotopologues.probability(k) < 0.01)
					continue;
				// The intensity is 1e6 × p(k) times a Gaussian in RT peaking at 2.0. At 1.9 or 2.1
				// the factor is exp(-0.01/0.005) = exp(-2) ≈ 0.135.
				MsPoint point = new MsPoint(c12Mz + k * SpectrumUtils.C13_MASS_DIFFERENCE,
						1e6 * isotopologues.probability(k) * Math.exp(-Math.pow(rt - 2.0, 2) / 0.005), scan);
				// The label alone picks the side: below 0.5 every point is C12, otherwise C13.
				if (label < 0.5)
					feature.addC12MsPoint(point, rt);
				else
					feature.addC13MsPoint(point, rt);
			}
		}
		// The peak is finalized after all points are added and before the bin is made from it.
		feature.finalizePeak();
		return new IROAFeatureBin(feature);
	}

	/** EXPORT_ALL_FOR_STATS, Regular view: one tab-separated row per bin and sample file. */
	@Test
	void statsExportWritesARowPerBinAndFile() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		File out = dir.resolve("Results/stats.tsv").toFile();
		out.getParentFile().mkdirs();
		ResultsExporter task = new ResultsExporter(project, assay,
				DesignForStatsExportOptions.CONCAT_FACTORS.getName(), SearchType.UNTARGETED_IROA,
				IROABinExportCategory.ALL_BINS, 0.0, false, out);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		List<String> lines = Files.readAllLines(out.toPath());
		List<String> header = List.of(lines.get(0).split("\t"));
		assertEquals(StatResultsField.BIN_ID.getName(), header.get(0));
		// Header plus 2 bins × 2 sample files = 5 lines.
		assertEquals(5, lines.size(), String.join("\n", lines));
		// The sample ID column is found by its header name, not by position.
		int sampleColumn = header.indexOf(StatResultsField.SAMPLE_ID.getName());
		// Sorting makes the check independent of the order the rows are written in.
		assertEquals(List.of("S1", "S1", "S2", "S2"), lines.subList(1, 5).stream()
				.map(l -> l.split("\t")[sampleColumn]).sorted().toList());
	}

	/** EXPORT_LIBRARY as an MSP (NIST) file: one entry per exported bin. */
	@Test
	void libraryExportWritesAnMspEntryPerBin() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		// Each compound's C12 m/z prefix must appear; exportMsp has already checked the entry
		// count.
		String msp = exportMsp(project, assay, "library");
		assertTrue(msp.contains("181.07"), msp);
		assertTrue(msp.contains("205.09"), msp);
	}

	/** An MSP export also writes the bins that carry no identity. */
	@Test
	void libraryExportWritesBinsWithoutIdentity() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		// With no primary identity on any representative feature, the export must still give two
		// entries.
		project.getUntargetedResultsMap().get(assay).forEach(b -> b.getRepresentativeFeature().setPrimaryIdentity(null));
		exportMsp(project, assay, "unknowns");
	}

	/** Runs an MSP export of all bins; it must finish with one entry per bin. Returns the file's text. */
	private String exportMsp(ClusterFinderProject project, AssayMethod assay, String name) throws Exception {
		File out = dir.resolve(name + "." + MsLibraryFormat.MSP.getFileExtension()).toFile();
		IroaLibraryExporter task = new IroaLibraryExporter(project, assay, SearchType.UNTARGETED_IROA, MsLibraryFormat.MSP,
				IROABinExportCategory.ALL_BINS, 0.0, false, out, false);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		String msp = Files.readString(out.toPath());
		// Counts entry starts regardless of case; two bins give two entries.
		assertEquals(2, msp.lines().filter(l -> l.toLowerCase().startsWith("name:")).count(), msp);
		return msp;
	}

	/** SAVE_LIBRARY_TO_DATABASE: the library and one IROA component per bin are stored. */
	@Test
	void librarySaveStoresTheBinsInTheDatabase() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		// nanoTime keeps the name new, because the in-memory database keeps libraries saved by
		// earlier tests.
		String name = "discovery library " + System.nanoTime();
		assertTrue(LibraryDao.isLibraryNameAvailable(name));
		CompoundLibrary library = new CompoundLibrary(name, "from the discovery search");
		library.setLibraryType(MsLibraryType.IROA);
		library.setPolarity(assay.getPolarity());
		// Only IROA_BIN bins are saved; orphan bins are left out.
		List<IROAFeatureBin> bins = project.getUntargetedResultsMap().get(assay).stream()
				.filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_BIN.getName())).toList();
		IroaLibrarySaveTask task = new IroaLibrarySaveTask(library, bins, 95.0, 5.0);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		assertFalse(LibraryDao.isLibraryNameAvailable(name));
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT COUNT(*) FROM CLUSTERFINDER.IROA_LIBRARY_COMPONENT WHERE LIBRARY_ID = ?")) {
			ps.setString(1, library.getLibraryId());
			ResultSet rs = ps.executeQuery();
			rs.next();
			// One component row each for the glucose and tryptophan bins.
			assertEquals(2, rs.getInt(1));
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
	}

	/** RUN_ID_WORKFLOW with formula generation: each unidentified bin gets its formula from m/z and #C. */
	@Test
	void identificationWorkflowGeneratesTheFormulaOfEachBin() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		// Turns formula generation back on after projectWithRuns switched it off; libraries and
		// the database search stay off.
		project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.COMPOUND_ID)
				.getParameter("Generate formulas for unidentified compounds").setValue(true);
		List<IROAFeatureBin> bins = project.getUntargetedResultsMap().get(assay).stream()
				.filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_BIN.getName())).toList();
		CompoundIdentificationTask task = new CompoundIdentificationTask(project, assay, bins);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		// Sorted as text, so tryptophan's C11H12N2O2 comes before glucose's C6H12O6. Glucose's m/z
		// 181.07066 less a proton (about 1.00728) is 180.06338, the mass of C6H12O6.
		assertEquals(List.of("C11H12N2O2", "C6H12O6"), bins.stream()
				.map(b -> b.getPrimaryIdentity().getCompoundIdentity().getFormula()).sorted().toList());
	}

	/** CREATE_TRUQUANT_REPORT writes the Excel report with the found compounds. */
	@Test
	void truQuantReportIsWrittenToExcel() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		File out = dir.resolve("report.xlsx").toFile();
		TruQuantReportWriter task = new TruQuantReportWriter(project, assay, SearchType.UNTARGETED_IROA,
				IROABinExportCategory.ALL_BINS, 0.0, out);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		try (XSSFWorkbook workbook = new XSSFWorkbook(out)) {
			assertTrue(workbook.getSheet("Detailed report") != null);
			// getLastRowNum is 0-based, so this asks for at least three rows, header included.
			assertTrue(workbook.getSheet("Detailed report").getLastRowNum() >= 2);
		}
	}

	/** A C12 point of twice the C12 base peak in the apex scan of each paired bin's features: base peak and apex area ratios part. */
	static void spikeC12Apex(ClusterFinderProject project, AssayMethod assay) {
		for (IROAFeatureBin bin : project.getUntargetedResultsMap().get(assay))
			for (IROAFeature f : bin.getBinIdentifier().startsWith(DataPrefix.IROA_BIN.getName()) ? bin.getFeatures() : List.<IROAFeature>of()) {
				MsPoint apex = f.getC12basePeak();
				// The new point lies 0.1 above the base peak's m/z, in the same scan and at its
				// RT, with twice its intensity, so it becomes the C12 base peak.
				f.addC12MsPoint(new MsPoint(apex.getMz() + 0.1, 2 * apex.getIntensity(), apex.getScan()), f.getRtForDataPoint(apex));
			}
	}

	/** The Detailed report's base peak ratio column holds the C12/C13 base peak ratio, not the apex area ratio. */
	@Test
	void truQuantReportGivesTheBasePeakRatio() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		spikeC12Apex(project, assay);
		File out = dir.resolve("report.xlsx").toFile();
		TruQuantReportWriter task = new TruQuantReportWriter(project, assay, SearchType.UNTARGETED_IROA,
				IROABinExportCategory.ALL_BINS, 0.0, out);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		try (XSSFWorkbook workbook = new XSSFWorkbook(out)) {
			XSSFSheet sheet = workbook.getSheet("Detailed report");
			// Column 14 must carry the base peak ratio header; the loop below reads the same
			// column.
			assertEquals(StatResultsField.C12_TO_C13_BASE_PEAK_RATIO.getName(), sheet.getRow(0).getCell(14).getStringCellValue());
			List<Double> ratios = new ArrayList<>();
			for (int r = 1; r <= sheet.getLastRowNum(); r++)
				if (sheet.getRow(r).getCell(0).getStringCellValue().startsWith(DataPrefix.IROA_BIN.getName()))
					ratios.add(sheet.getRow(r).getCell(14).getNumericCellValue());
			// Two IROA_BIN bins × two runs give four rows, each 2.0.
			assertEquals(List.of(2.0, 2.0, 2.0, 2.0), ratios);
		}
	}

	/** The bin export's base peak ratio column holds the C12/C13 base peak ratio, not the apex area ratio. */
	@Test
	void binExportGivesTheBasePeakRatio() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		spikeC12Apex(project, assay);
		File out = dir.resolve("bins.txt").toFile();
		IroaResultsExportTask task = new IroaResultsExportTask(project, assay, SearchType.UNTARGETED_IROA,
				IROABinExportCategory.ALL_BINS, 0.0, out);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		List<String> ratios = new ArrayList<>();
		// Blocks are separated by a blank line; only those starting with the IROA bin prefix are
		// read.
		for (String block : Files.readString(out.toPath()).split("\n\n")) {
			// bin, identity, m/z and RT lines, the column header, a row per feature
			List<String> lines = List.of(block.split("\n"));
			// The column is found by name in the block's fifth line, its column header.
			int column = List.of(lines.get(4).split("\t")).indexOf(StatResultsField.C12_TO_C13_BASE_PEAK_RATIO.getName());
			if (block.startsWith(DataPrefix.IROA_BIN.getName()))
				lines.subList(5, lines.size()).forEach(l -> ratios.add(l.split("\t")[column]));
		}
		// The ratio is written as text without decimals, here "2", with four rows as in the report
		// test.
		assertEquals(List.of("2", "2", "2", "2"), ratios);
	}

	/**
	 * Makes sure the reference rows are inserted only once; the in-memory database keeps them for
	 * later calls.
	 */
	private static boolean ltrsReferenceStored;

	/** A project whose two LTRS runs were searched; glucose is in the LTRS reference library. */
	ClusterFinderProject ltrsProject(AssayMethod assay) throws Exception {
		if (!ltrsReferenceStored) {
			// Glucose's neutral exact mass with 6 carbons; its M+H ion is the glucose bin's m/z
			// 181.07066.
			DerbyDatabase.update("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, "
					+ "EXACT_MASS, NUM_CARBONS) VALUES ('TEST_GLC', 'HMDB', 'D-Glucose', 'C6H12O6', 180.06339, 6)");
			// Reference feature LTRS_00001 points at the glucose compound as M+H.
			DerbyDatabase.update("INSERT INTO CLUSTERFINDER.LTRS_REFERENCE_FEATURES VALUES ('LTRS_00001', 'TEST_GLC', 'M+H')");
			ltrsReferenceStored = true;
		}
		// LTRS_LEVEL samples make discovery produce IROA_LTRS_BIN bins.
		return discoveredProject(assay, ControlLevel.LTRS_LEVEL);
	}

	static List<IROAFeatureBin> ltrsBins(ClusterFinderProject project, AssayMethod assay) {
		return project.getUntargetedResultsMap().get(assay).stream()
				.filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_LTRS_BIN.getName())).toList();
	}

	/** FIND_REFERENCE_LTRS_FEATURES_COMMAND matches LTRS bins to the LTRS reference features by m/z, #C and charge. */
	@Test
	void ltrsReferenceSearchConfirmsTheMatchingBin() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = ltrsProject(assay);
		List<IROAFeatureBin> ltrsBins = ltrsBins(project, assay);
		// Glucose and tryptophan each give one LTRS bin.
		assertEquals(2, ltrsBins.size());

		// Matching within 10 ppm.
		LtrsIdentificationTask task = new LtrsIdentificationTask(project, assay, ltrsBins, 10.0, MassErrorType.ppm);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		for (IROAFeatureBin bin : ltrsBins) {
			boolean glucose = Math.abs(bin.getMonoisotopicMz() - GLUCOSE.c12Mz()) < 0.005;
			// Only glucose is in the reference, so tryptophan's bin must stay NONE.
			assertEquals(glucose ? LTRSReferenceStatus.CONFIRMED : LTRSReferenceStatus.NONE, bin.getLtrsReferenceStatus());
			if (glucose)
				assertEquals("LTRS_00001", bin.getPrimaryIdentity().getLtrsReferenceId());
		}
	}

	/** SAVE_DDA_DATA_TO_DATABASE uploads an injection per LTRS file and the DDA coordinates of every LTRS bin. */
	@Test
	void ltrsDdaUploadStoresTheBinCoordinates() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay, ControlLevel.LTRS_LEVEL);
		// what the injection time and volume dialogs assign
		for (DataFile file : project.getDataFilesForMethod(assay)) {
			file.setInjectionTime(new Date());
			file.setInjectionVolume(2.0);
		}
		// Its own instrument ID keeps these injections apart from those of other tests in the
		// shared database.
		LtrsDdaUploadTask task = new LtrsDdaUploadTask(project, assay, ltrsBins(project, assay),
				new Instrument("INS_DDA", "Test instrument", "", null, "", ""));
		task.run();
		assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
		Connection connection = DerbyDatabase.getConnection();
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT D.NUM_CARBONS, COUNT(*) FROM CLUSTERFINDER.LTRS_FORDDA_DATA D JOIN CLUSTERFINDER.INJECTION I "
						+ "ON D.INJECTION_ID = I.INJECTION_ID WHERE I.INSTRUMENT_ID = ? AND I.INJECTION_TYPE = 'DDA' "
						+ "GROUP BY D.NUM_CARBONS ORDER BY D.NUM_CARBONS")) {
			ps.setString(1, "INS_DDA");
			ResultSet rs = ps.executeQuery();
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getInt(1) + ":" + rs.getInt(2));
			// Two LTRS bins, with 6 and 11 carbons, each stored once for each of the two
			// injections, give 6:2 and 11:2.
			assertEquals(List.of("6:2", "11:2"), rows);
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
	}

	/** REINTEGRATE_ACTIVE_BIN re-extracts the bin's pattern in every file around the Shift-dragged RT range. */
	@Test
	void reintegrationExtractsThePatternWithinTheSelectedRange() throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = discoveredProject(assay);
		IROAFeatureBin glucose = project.getUntargetedResultsMap().get(assay).stream()
				.filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_BIN.getName()))
				.filter(b -> Math.abs(b.getMonoisotopicMz() - GLUCOSE.c12Mz()) < 0.005).findFirst().orElseThrow();
		// 1.9 to 2.1 min around glucose's 2.0 min apex, set for the feature of each run.
		Range range = new Range(1.9, 2.1);
		Map<IROAFeature, Range> regions = new HashMap<>();
		glucose.getFeatures().forEach(f -> regions.put(f, range));
		IroaChromatogramTask task = new IroaChromatogramTask(glucose, regions, 10.0, MassErrorType.ppm, true, 5,
				SearchType.UNTARGETED_IROA, 0.2);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		// One chromatogram per feature, and so one per run.
		assertEquals(2, task.getChromatograms().size());
		// 181.07066 + 6 × C13_C12_DIFF.
		double c13Mz = GLUCOSE.c12Mz() + GLUCOSE.carbons() * MzmlFiles.C13_C12_DIFF;
		for (ExtractedIROAPeakChromatogram xic : task.getChromatograms()) {
			assertFalse(xic.getPointRtMap().isEmpty());
			// the extraction reads the range widened by its own size on each side (smoothing, peak borders)
			assertTrue(xic.getPointRtMap().values().stream().allMatch(new Range(1.7, 2.3)::contains));
			// At least one point lies inside the selected range itself.
			assertTrue(xic.getPointRtMap().values().stream().anyMatch(range::contains));
			// Both the C12 and the C13 trace must be present, each within 0.002 of its m/z.
			assertTrue(xic.getPointRtMap().keySet().stream().anyMatch(p -> Math.abs(p.getMz() - GLUCOSE.c12Mz()) < 0.002));
			assertTrue(xic.getPointRtMap().keySet().stream().anyMatch(p -> Math.abs(p.getMz() - c13Mz) < 0.002));
		}
	}
}
