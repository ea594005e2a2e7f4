/*
 * Runs the targeted IROA jobs end to end on generated mzML runs. A discovery search over two
 * identical runs gives untargeted bins, and the targeted search, reintegration, library search and
 * orphan search are then checked against those bins. MainWindow's static taskRunner is swapped by
 * reflection for ImmediateController, so tasks handed to the runner run on the test thread and
 * results can be checked right after submitting. Each test that swaps the runner restores it and
 * clears the current project in finally. The setup dialog tests run on the event thread with the
 * dialog's preferences node cleared, and the portal test posts to a local HTTP server.
 */
package com.solleren.clusterfinder.iroa.targeted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.analysis.discovery.DiscoveryIroaTask;
import com.solleren.clusterfinder.analysis.targeted.TargetedOrphanSearch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.enums.C13LabelType;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.TargetedSearchSetupDialog;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.modules.TargetedIROAParameterSet;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.reintegration.ReintegrationTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskQueue;
import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.tasks.TaskPriority;
import com.solleren.clusterfinder.targeted.TargetedLibrarySearch;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.testdata.MzmlFiles.IroaCompound;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.PortalProperties;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.tasks.impl.portal.PortalSubmission;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the targeted analysis panel. */
class TargetedJobsTest {

	/**
	 * Runs the submitted tasks on the calling thread in the order submitted, like a controller
	 * with one thread: a task submitted by a running task runs after that one returns.
	 */
	static final class ImmediateController implements TaskController {
		/**
		 * Tasks waiting to run. A task submitted while another one runs is appended here and
		 * picked up by the outer loop.
		 */
		private final Deque<Task> queue = new ArrayDeque<>();
		/**
		 * True while addTaskWithPriority is draining the queue. It keeps a nested submission from
		 * running its task inside the task that submitted it.
		 */
		private boolean running;

		/**
		 * Priority is ignored and tasks run strictly in the order submitted. Only the outermost
		 * call drains the queue; nested calls enqueue and return. For example, a parent that
		 * submits two children sees them run one after the other, after its own run() has
		 * returned.
		 */
		@Override
		public void addTaskWithPriority(Task task, TaskPriority priority) {
			queue.add(task);
			if (running)
				return;
			running = true;
			try {
				while (!queue.isEmpty())
					queue.poll().run();
			} finally {
				// Reset in finally so that a task that throws does not leave later calls merely
				// enqueuing. The exception still reaches the submitter, and any tasks left in the
				// queue wait for the next call.
				running = false;
			}
		}

		@Override
		public void cancelAllTasks() {
		}

		@Override
		public TaskQueue getTaskQueue() {
			// Returns a new empty queue on each call, so nothing submitted through this controller
			// shows up in it.
			return new TaskQueue();
		}

		@Override
		public void setMaxThreads(int threads) {
		}

		@Override
		public void addListener(TaskListener listener) {
		}

		@Override
		public TaskProgressPanel getProgressPanel() {
			return null;
		}
	}

	/**
	 * The two compounds lie far apart in m/z, about 181 and 205. assertOneBinPerCompoundInBothRuns
	 * tells their bins apart by c12Mz within 0.005.
	 */
	static final IroaCompound GLUCOSE = new IroaCompound(181.07066, 6, 2.0, 2e6);
	static final IroaCompound TRYPTOPHAN = new IroaCompound(205.09715, 11, 3.0, 1e6);

	/**
	 * A project with two runs of GLUCOSE and TRYPTOPHAN whose discovery bins are the untargeted
	 * results; tasks submitted meanwhile run at once; the current project is reset afterwards.
	 */
	private static ClusterFinderProject discoveredProject(Path dir) throws Exception {
		return discoveredProject(dir, List.of());
	}

	/** As above, with the given scans' peaks added to each run. */
	private static ClusterFinderProject discoveredProject(Path dir, List<MzmlFiles.Scan> extra) throws Exception {
		// Configuration, an in-memory Derby database and the chemical modification lists are set
		// up before any project object is built.
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:targetedJobsTest", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = new ClusterFinderProject("study", "targeted test", ProjectType.BASIC_IROA);
		project.setProjectFile(dir.resolve("study.cfp").toFile());
		Files.createDirectories(dir.resolve("Results"));
		Files.createDirectories(dir.resolve("Libraries"));
		project.addAssayMethod(assay);
		project.setActiveAssay(assay);
		// Both runs get the same generated scans, so each compound can have a feature in both
		// files, which the bin assertions require.
		for (int i = 1; i <= 2; i++) {
			// Extra scan s is merged into generated scan s, so only the first extra.size() scans
			// change, and each keeps its own retention time.
			List<MzmlFiles.Scan> scans = new ArrayList<>(MzmlFiles.iroaScans(600, 1.0, 0.005, GLUCOSE, TRYPTOPHAN));
			for (int s = 0; s < extra.size(); s++)
				scans.set(s, merge(scans.get(s), extra.get(s)));
			Path mzml = MzmlFiles.write(dir.resolve("run0" + i + ".mzML"), scans);
			DataFile file = new DataFile(mzml.getFileName().toString(), assay);
			file.setLocalPath(mzml.toAbsolutePath().toString());
			project.addDataFile(file, assay);
			ExperimentalSample sample = new ExperimentalSample("S" + i, "Sample " + i);
			sample.addDataFile(file);
			project.getExperimentDesign().addSample(sample);
		}
		// All three compound identification routes are switched off, so discovery only bins
		// patterns and searches no library, database or formula generator.
		ParameterSet idParameters = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
		idParameters.getParameter("Use selected custom libraries for compound identification").setValue(false);
		idParameters.getParameter("Search compound database (accurate mass + #C)").setValue(false);
		idParameters.getParameter("Generate formulas for unidentified compounds").setValue(false);
		// the runs are made with 5% 13C in the sample, as the untargeted defaults
		project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.TARGETED_IROA)
				.getParameter("% [13C] incorporation in sample").setValue(5.0);
		// Set before discovery runs; callers clear it again in their finally blocks.
		ClusterFinderCore.setCurrentProject(project);
		DiscoveryIroaTask discovery = new DiscoveryIroaTask(project, assay);
		discovery.run();
		// Both the regular bins and the orphan bins from discovery become the untargeted results
		// that the later searches use as targets.
		project.getUntargetedResultsMap().get(assay).addAll(discovery.getBins());
		project.getUntargetedResultsMap().get(assay).addAll(discovery.getOrphanBins());
		return project;
	}

	/**
	 * Sums the intensities of peaks whose m/z values are exactly equal, and the TreeMap returns
	 * them in ascending m/z. For example, 150.05 at 100 in a and 150.05 at 50 in b become 150.05
	 * at 150. The retention time of a is kept.
	 */
	private static MzmlFiles.Scan merge(MzmlFiles.Scan a, MzmlFiles.Scan b) {
		TreeMap<Double, Double> peaks = new TreeMap<>();
		for (MzmlFiles.Scan scan : List.of(a, b))
			for (int k = 0; k < scan.mzs().length; k++)
				peaks.merge(scan.mzs()[k], scan.intensities()[k], Double::sum);
		return new MzmlFiles.Scan(a.rtMinutes(), peaks.keySet().stream().mapToDouble(Double::doubleValue).toArray(),
				peaks.values().stream().mapToDouble(Double::doubleValue).toArray());
	}

	/** The complete-pattern bins that a targeted search over the discovery bins finds. */
	private static List<IROAFeatureBin> completeTargetedBins(ClusterFinderProject project, AssayMethod assay) {
		// Runs a full targeted search through the task manager and keeps only the complete-pattern
		// bins, which the reintegration tests take as their input.
		TargetedIroaSearch search = new TargetedIroaSearch(project, assay, IROABinExportCategory.ALL_BINS, 0.0, false,
				false);
		MainWindow.getTaskManager().submitTask(search);
		return search.getBins().stream()
				.filter(b -> b.getIroaPatternClass() == IROAPatternClass.COMPLETE_PATTERN).collect(Collectors.toList());
	}

	/**
	 * The field is static, hence the null owner. The previous runner is returned so the caller can
	 * put it back in finally.
	 */
	private static Object replaceTaskRunner(Object controller) throws ReflectiveOperationException {
		Field runner = MainWindow.class.getDeclaredField("taskRunner");
		runner.setAccessible(true);
		Object saved = runner.get(null);
		runner.set(null, controller);
		return saved;
	}

	/** Each compound has one bin, at its m/z and RT, holding a feature of both runs. */
	private static void assertOneBinPerCompoundInBothRuns(Collection<IROAFeatureBin> found) {
		// Exactly two bins are expected. A third bin, such as one compound split in two, fails
		// here with the list of bins as the message.
		List<IROAFeatureBin> bins = List.copyOf(found);
		assertEquals(2, bins.size(), bins.toString());
		for (IroaCompound compound : List.of(GLUCOSE, TRYPTOPHAN)) {
			IROAFeatureBin bin = bins.stream()
					.filter(b -> Math.abs(b.getMonoisotopicMz() - compound.c12Mz()) < 0.005).findFirst().orElseThrow();
			assertEquals(compound.apexRt(), bin.getRetentionTime(), 0.05);
			assertEquals(2, bin.getDistinctDataFiles().size());
		}
	}

	/**
	 * RUN_TARGETED_SEARCH with untargeted results as the target source: the bins of the
	 * discovery search become targets that TargetedIroaSearch looks up in every run again; the
	 * result is one targeted bin per compound, found in both files.
	 */
	@Test
	void targetedSearchFindsTheUntargetedBinsInEveryRun(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			ClusterFinderProject project = discoveredProject(dir);
			TargetedIroaSearch task = new TargetedIroaSearch(project, project.getActiveAssay(),
					IROABinExportCategory.ALL_BINS, 0.0, false, false);
			MainWindow.getTaskManager().submitTask(task);

			// The task's error message is the failure text, so a task that ends in ERROR shows
			// why.
			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
			assertOneBinPerCompoundInBothRuns(task.getBins());
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * With "Include peak reintegration step" on, every target the XIC search finds is
	 * reintegrated before it is stored.
	 */
	@Test
	void includedReintegrationStepReintegratesTheFoundTarget(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			ClusterFinderProject project = discoveredProject(dir);
			AssayMethod assay = project.getActiveAssay();
			// The first complete-pattern discovery bin is the single target.
			IROAFeatureBin bin = project.getUntargetedResultsMap().get(assay).stream()
					.filter(b -> b.getIroaPatternClass() == IROAPatternClass.COMPLETE_PATTERN).findFirst().orElseThrow();
			// the target as the untargeted-results loader builds it
			IROALibraryFeature target = new IROALibraryFeature(bin.getBinIdentifier(), bin.getName(), bin.getMonoisotopicMz(),
					bin.getRetentionTime(), bin.getNumberOfCarbons(), 95.0, 5.0, bin.getPrimaryAdduct(), bin.getIroaPatternClass());
			target.setIdentity(new MsFeatureIdentity(bin.getPrimaryIdentity()));
			target.setPeakPattern(SpectrumUtils.libraryFeaturePeaks(target, 95.0, 5.0));
			ParameterSet parameters = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
			parameters.getParameter(TargetedIROAParameterSet.REINTEGRATE_PEAKS).setValue(true);
			List<IROALibraryFeature> reintegrated = new ArrayList<>();
			// The override only records which library feature it was called with and then
			// delegates, so the real reintegrated feature still reaches getResults.
			IroaTargetedSearch search = new IroaTargetedSearch(project.getActiveDataFilesForMethod(assay).iterator().next(),
					parameters, List.of(target)) {
				@Override
				protected IROAFeature reintegrateFeature(IROAFeature feature, IROALibraryFeature lf, boolean allowMissingC12,
						SearchLogObject log) {
					reintegrated.add(lf);
					return super.reintegrateFeature(feature, lf, allowMissingC12, log);
				}
			};
			search.run();

			// A list with exactly one entry shows reintegration ran once, for the one target that
			// was found.
			assertEquals(List.of(target), reintegrated);
			// The feature errors become the failure text when the target has no result.
			assertTrue(search.getResults().containsKey(target), search.getFeatureErrors().toString());
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * RUN_TARGETED_SEARCH augmented with a compound library: the library entries become search
	 * targets with shortened adduct spectra, but the loaded library keeps its full spectra.
	 */
	@Test
	void augmentedSearchLeavesTheLoadedLibrarySpectraWhole(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		// Created before try so that finally can remove it from the global library list even if
		// setup fails.
		CompoundLibrary library = new CompoundLibrary("Augment", "");
		try {
			ClusterFinderProject project = discoveredProject(dir);
			ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
			// The entry has five M+H peaks starting at m/z 300.1 and is registered in the global
			// library list.
			LibraryMsFeature entry = loadedFivePeakEntry(library, mh);

			// Written with its full name because this TargetedIroaSearch is the one from the
			// reintegration package, not this package's class. It takes the library list as an
			// extra argument.
			com.solleren.clusterfinder.reintegration.TargetedIroaSearch task = new com.solleren.clusterfinder.reintegration.TargetedIroaSearch(
					project, project.getActiveAssay(), IROABinExportCategory.ALL_BINS, 0.0, false, false, List.of(library));
			MainWindow.getTaskManager().submitTask(task);

			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
			// All five M+H peaks must still be on the loaded entry after the search, so the loaded
			// library's spectrum is left whole.
			assertEquals(5, entry.getSpectrum().getMsForAdduct(mh).length);
		} finally {
			ClusterFinderCore.getCompoundLibraries().remove(library);
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * Untargeted results as the target source, with IS-only results of the current experiment:
	 * a target whose bin has an IS-only bin takes that bin's median C13 area.
	 */
	@Test
	void untargetedTargetsTakeTheCurrentExperimentIsOnlyValue(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			ClusterFinderProject project = discoveredProject(dir);
			AssayMethod assay = project.getActiveAssay();
			List<IROAFeatureBin> complete = project.getUntargetedResultsMap().get(assay).stream()
					.filter(b -> b.getIroaPatternClass() == IROAPatternClass.COMPLETE_PATTERN).collect(Collectors.toList());
			// The second complete bin plays the part of the IS-only result and is linked to the
			// first by its LTRS bin identifier, so the first bin's target should take its values.
			IROAFeatureBin isOnly = complete.get(1);
			isOnly.setLtrsBinIdentifier(complete.get(0).getBinIdentifier());
			project.getIsOnlyResultsMap().put(assay, List.of(isOnly));
			// The anonymous subclass exposes the protected prepareFeatures and features, so the
			// targets can be checked without running the search.
			var search = new TargetedIroaSearch(project, assay, IROABinExportCategory.ALL_BINS, 0.0, false, false) {
				Collection<IROALibraryFeature> loaded() {
					prepareFeatures();
					return features;
				}
			};

			// Each target's unique id is the bin identifier, which is how the target built from
			// complete.get(0) is found.
			IROALibraryFeature target = search.loaded().stream()
					.filter(f -> f.getUniqueId().equals(complete.get(0).getBinIdentifier())).findFirst().orElseThrow();

			assertEquals(SuppressionCorrectionValueSource.CURRENT_EXPERIMENT_IS, target.getSuppressionCorrectionValueSource());
			// The minimally suppressed value must equal the IS-only bin's median C13 area.
			assertEquals(isOnly.getMedianC13Area(), target.getMinimallySuppressedValue(), 1e-6);
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * Targeted reintegration with a missing C12 side allowed (C13 first), on runs where the
	 * target has only its C13 envelope: the C12 placeholders leave the library pattern as it was.
	 */
	@Test
	void c13FirstReintegrationLeavesTheLibraryPatternWhole(@TempDir Path dir) throws Exception {
		IroaCompound labelledOnly = new IroaCompound(150.05, 8, 2.5, 1e6);
		List<MzmlFiles.Scan> c13Only = MzmlFiles.iroaScans(600, 1.0, 0.005, labelledOnly).stream()
				.map(scan -> {
					// Counts the peaks below m/z 154 and cuts that many from the front of both
					// arrays. This keeps only the C13 envelope as long as the low peaks lead each
					// generated scan.
					int first = (int) Arrays.stream(scan.mzs()).filter(mz -> mz < 154).count();
					return new MzmlFiles.Scan(scan.rtMinutes(), Arrays.copyOfRange(scan.mzs(), first, scan.mzs().length),
							Arrays.copyOfRange(scan.intensities(), first, scan.intensities().length));
				}).collect(Collectors.toList());
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			// The C13-only scans are merged into the first scans of both runs, next to glucose and
			// tryptophan.
			ClusterFinderProject project = discoveredProject(dir, c13Only);
			AssayMethod assay = project.getActiveAssay();
			IROALibraryFeature target = new IROALibraryFeature("target", "labelled only", labelledOnly.c12Mz(),
					labelledOnly.apexRt(), labelledOnly.carbons(), 95.0, 5.0,
					ChemicalModificationCache.getModificationByName("M+H"), IROAPatternClass.COMPLETE_PATTERN);
			target.setRtRange(new Range(2.4, 2.6));
			target.setIdentity(new MsFeatureIdentity(new CompoundIdentity(), CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT));
			target.setPeakPattern(SpectrumUtils.libraryFeaturePeaks(target, 95.0, 5.0));
			// The pattern is captured as intensity@scan strings, in order, so the later comparison
			// catches any change to a point's intensity or scan, or to the number of points.
			List<String> before = Arrays.stream(target.getPeakPattern())
					.map(p -> p.getIntensity() + "@" + p.getScan()).collect(Collectors.toList());
			ParameterSet parameters = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
			// Turns on the path in which reintegration may go ahead without the C12 side.
			parameters.getParameter(TargetedIROAParameterSet.ALLOW_MISSING_C12).setValue(true);

			// Reintegrates the single target in the first data file of the assay only.
			new TargetedIroaReintegrator(project.getActiveDataFilesForMethod(assay).iterator().next(), parameters,
					List.of(target)).run();

			assertEquals(before, Arrays.stream(target.getPeakPattern())
					.map(p -> p.getIntensity() + "@" + p.getScan()).collect(Collectors.toList()));
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * RUN_TARGETED_LIBRARY_SEARCH on a library already loaded in the library manager: the entries
	 * are searched with shortened patterns, but the loaded library keeps its full spectra.
	 */
	@Test
	void librarySearchLeavesTheLoadedLibrarySpectraWhole(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		CompoundLibrary library = new CompoundLibrary("Loaded", "");
		try {
			ClusterFinderProject project = discoveredProject(dir);
			ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
			LibraryMsFeature entry = loadedFivePeakEntry(library, mh);

			TargetedLibrarySearch task = new TargetedLibrarySearch(project, project.getActiveAssay(), List.of(library),
					C13LabelType.NATURAL);
			MainWindow.getTaskManager().submitTask(task);

			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
			// All five peaks must still be on the loaded entry after the search.
			assertEquals(5, entry.getSpectrum().getMsForAdduct(mh).length);
		} finally {
			ClusterFinderCore.getCompoundLibraries().remove(library);
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/** A five-peak M+H entry not in the runs, in a library loaded in the library manager. */
	private static LibraryMsFeature loadedFivePeakEntry(CompoundLibrary library, ChemicalModification mh) {
		MassSpectrum spectrum = new MassSpectrum();
		spectrum.addSpectrumForAdduct(mh, List.of(new MsPoint(300.1, 100), new MsPoint(301.1, 50),
				new MsPoint(302.1, 20), new MsPoint(303.1, 10), new MsPoint(304.1, 5)));
		LibraryMsFeature entry = new LibraryMsFeature("Not in the runs", spectrum, 4.0);
		library.addFeature(entry);
		ClusterFinderCore.getCompoundLibraries().add(library);
		return entry;
	}

	/**
	 * Reads a private field by reflection. getDeclaredField finds only fields declared on the
	 * object's own class, not inherited ones.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Opens the setup dialog on the event thread with no stored settings, runs the steps, closes it. */
	private static void inSetupDialog(DialogSteps steps) throws Exception {
		// The dialog's preferences node is cleared so the dialog opens with its defaults, and
		// cleared again in finally so the test's settings do not stay in the user's preferences.
		ClusterFinderConfiguration.initialize();
		Preferences stored = Preferences.userRoot().node(TargetedSearchSetupDialog.PREFERENCES_NODE_NAME);
		stored.clear();
		try {
			// The dialog is built and used on the event thread, and invokeAndWait blocks until the
			// steps end. A failure inside is rethrown as AssertionError, which invokeAndWait
			// passes on wrapped in an InvocationTargetException, so the test fails.
			SwingUtilities.invokeAndWait(() -> {
				TargetedSearchSetupDialog dialog = new TargetedSearchSetupDialog(e -> { }, SearchType.TARGETED_IROA);
				try {
					steps.run(dialog, stored);
				} catch (Exception e) {
					throw new AssertionError(e);
				} finally {
					// Disposed here only if a step left it open.
					if (dialog.isDisplayable())
						dialog.dispose();
				}
			});
		} finally {
			stored.clear();
		}
	}

	interface DialogSteps {
		void run(TargetedSearchSetupDialog dialog, Preferences stored) throws Exception;
	}

	/** Cancel (dispose) with text in the score cutoff field still closes the dialog and saves its settings. */
	@Test
	void setupDialogClosesWithNonNumericScoreCutoff() throws Exception {
		inSetupDialog((dialog, stored) -> {
			((JTextField) field(dialog, "scoreCutoffTextField")).setText("abc");
			dialog.dispose();

			assertFalse(dialog.isDisplayable());
			// A stored target source of FILE shows that the settings were written when the dialog
			// closed.
			assertEquals("FILE", stored.get(TargetedSearchSetupDialog.TARGET_SOURCE_KEY, null));
		});
	}

	/** Opened with augmentation off, ticking it lets the library table take double-clicks. */
	@Test
	void tickingAugmentationEnablesTheLibraryTable() throws Exception {
		inSetupDialog((dialog, stored) -> {
			JTable table = (JTable) field(dialog, "librarySelectorTable");
			// The preferences were cleared, so augmentation starts off and the table starts
			// disabled.
			assertFalse(table.isEnabled());

			((JCheckBox) field(dialog, "useCompoundLibsCheckBox")).setSelected(true);

			assertTrue(table.isEnabled());
		});
	}

	/**
	 * REINTEGRATE_TARGETED_BINS: the complete-pattern targeted bins go through
	 * ReintegrationTask (targeted reintegration in every run) and come back as the same bins.
	 */
	@Test
	void reintegrationRedoesEveryCompleteTargetedBin(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			ClusterFinderProject project = discoveredProject(dir);
			AssayMethod assay = project.getActiveAssay();
			// The input bins come from a full targeted search, not straight from discovery.
			List<IROAFeatureBin> complete = completeTargetedBins(project, assay);

			ReintegrationTask task = new ReintegrationTask(project, assay, complete, List.of());
			MainWindow.getTaskManager().submitTask(task);

			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
			assertOneBinPerCompoundInBothRuns(task.getCombinedBins());
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * REINTEGRATE_TARGETED_BINS when the targeted child ends before ReintegrationTask.run() returns (run here outside a
	 * running task, so the child runs within addTask): the task still merges and finishes.
	 */
	@Test
	void reintegrationFinishesWhenItsChildEndsDuringRun(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			ClusterFinderProject project = discoveredProject(dir);
			AssayMethod assay = project.getActiveAssay();
			List<IROAFeatureBin> complete = completeTargetedBins(project, assay);

			ReintegrationTask task = new ReintegrationTask(project, assay, complete, List.of());
			// Called directly rather than through the task manager, so ImmediateController's
			// running flag is false. The child task that run() submits therefore runs and ends
			// inside that call, before run() returns.
			task.run();

			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
			assertOneBinPerCompoundInBothRuns(task.getCombinedBins());
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * TargetedReintegrationTask given only orphan bins and no search bins has no usable target;
	 * it finishes with no bins instead of staying in PROCESSING.
	 */
	@Test
	void targetedReintegrationWithoutUsableTargetsFinishes(@TempDir Path dir) throws Exception {
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			ClusterFinderProject project = discoveredProject(dir);
			AssayMethod assay = project.getActiveAssay();
			// Only C12 and C13 orphan bins are passed, with no complete-pattern bins.
			List<IROAFeatureBin> orphans = project.getUntargetedResultsMap().get(assay).stream()
					.filter(b -> b.getIroaPatternClass() == IROAPatternClass.C12_ORPHAN
							|| b.getIroaPatternClass() == IROAPatternClass.C13_ORPHAN)
					.collect(Collectors.toList());

			TargetedReintegrationTask task = new TargetedReintegrationTask(project, assay, orphans, List.of());
			MainWindow.getTaskManager().submitTask(task);

			// Only the end state is checked, so a task left in PROCESSING fails here.
			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * T3 (RUN_TARGETED_C12_ORPHAN_SEARCH): a compound seen only with its C12 envelope is a C12
	 * orphan bin of the discovery search; TargetedOrphanSearch looks it up in every run again.
	 */
	@Test
	void orphanSearchFindsTheC12OrphanInEveryRun(@TempDir Path dir) throws Exception {
		IroaCompound unlabelled = new IroaCompound(150.05, 8, 2.5, 1e6);
		List<MzmlFiles.Scan> c12Only = MzmlFiles.iroaScans(600, 1.0, 0.005, unlabelled).stream()
				.map(scan -> {
					// Keeps the peaks below m/z 154. copyOf keeps the first mzs.length
					// intensities, which pair with those m/z values as long as the low peaks lead
					// each scan.
					double[] mzs = Arrays.stream(scan.mzs()).filter(mz -> mz < 154).toArray();
					return new MzmlFiles.Scan(scan.rtMinutes(), mzs, Arrays.copyOf(scan.intensities(), mzs.length));
				}).collect(Collectors.toList());
		Object savedRunner = replaceTaskRunner(new ImmediateController());
		try {
			ClusterFinderProject project = discoveredProject(dir, c12Only);
			AssayMethod assay = project.getActiveAssay();
			// Precondition: discovery must already have classed the compound as a C12 orphan
			// within 0.005 of its m/z, or the orphan search has nothing to look up.
			assertTrue(project.getUntargetedResultsMap().get(assay).stream()
					.anyMatch(b -> b.getIroaPatternClass() == IROAPatternClass.C12_ORPHAN
							&& Math.abs(b.getMonoisotopicMz() - unlabelled.c12Mz()) < 0.005));

			TargetedOrphanSearch task = new TargetedOrphanSearch(project, assay, false);
			MainWindow.getTaskManager().submitTask(task);

			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
			IROAFeatureBin bin = task.getBins().stream()
					.filter(b -> Math.abs(b.getMonoisotopicMz() - unlabelled.c12Mz()) < 0.005).findFirst()
					.orElseThrow(() -> new AssertionError(task.getBins().toString()));
			assertEquals(IROAPatternClass.C12_ORPHAN, bin.getIroaPatternClass());
			assertEquals(unlabelled.apexRt(), bin.getRetentionTime(), 0.05);
			assertEquals(2, bin.getDistinctDataFiles().size());
		} finally {
			replaceTaskRunner(savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}

	/**
	 * A result table with every StatResultsField column is zipped and posted to the portal URL
	 * of PortalProperties (a server on this machine here) with the user's e-mail, the assay name
	 * and a one-time code of the configured length.
	 */
	@Test
	void portalSubmissionPostsTheZippedResultTable(@TempDir Path dir) throws Exception {
		// The header line holds every StatResultsField name, separated by tabs; the file contains
		// only this line.
		String header = Arrays.stream(StatResultsField.values()).map(StatResultsField::getName)
				.collect(Collectors.joining("\t"));
		File results = dir.resolve("results.tsv").toFile();
		Files.writeString(results.toPath(), header + "\n");

		Map<String, Object> received = new ConcurrentHashMap<>();
		// Port 0 on the loopback address lets the system choose a free port, which is read back
		// through getAddress to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/upload", exchange -> {
			// Header names are lowercased because HttpServer normalizes the case of header keys.
			// Only the first value of each header is kept, and the map is concurrent because the
			// handler runs on the server's thread.
			exchange.getRequestHeaders().forEach((k, v) -> received.put(k.toLowerCase(), v.get(0)));
			received.put("body", exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().add("email", "user@example.org");
			// Answers 200 with a length of -1, meaning no response body; the e-mail header is
			// added to the reply before it.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The user's e-mail setting is saved and put back afterwards, but only if one was set.
		String oldEmail = ClusterFinderConfiguration.getUserEmail();
		try {
			ClusterFinderConfiguration.setUserEmail("user@example.org");
			PortalProperties properties = new PortalProperties(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/upload", "", 6, 0L);
			PortalSubmission task = new PortalSubmission(results, "MyAssay", properties);
			boolean headless = GraphicsEnvironment.isHeadless();
			// The task runs on its own thread so the test thread can close the modal success
			// dialog. Without a display, showing that dialog throws HeadlessException, which is
			// ignored.
			Thread runner = new Thread(() -> {
				try {
					task.run();
				} catch (HeadlessException e) {
					// the success message cannot be shown without a display
				}
			});
			runner.start();
			// the success message is a modal dialog: close it so the task can end
			for (int i = 0; i < 300 && runner.isAlive(); i++) {
				Thread.sleep(50);
				SwingUtilities.invokeLater(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
							w.dispose();
				});
			}
			runner.join(1000);
			// Without a display the task's run ends in HeadlessException, so its state is checked
			// only when a display exists.
			if (!headless)
				assertEquals(TaskState.FINISHED, task.getState());
		} finally {
			server.stop(0);
			if (oldEmail != null)
				ClusterFinderConfiguration.setUserEmail(oldEmail);
		}
		// The request is checked after the server stops, using the header values and body captured
		// by the handler.
		assertEquals("user@example.org", received.get("email"));
		assertEquals("MyAssay", received.get("assayname"));
		assertEquals("results.zip", received.get("filename"));
		assertTrue(((String) received.get("auth")).matches("\\d{6}"), "auth " + received.get("auth"));
		// The temporary zip would sit next to results.tsv, and it must be gone after the upload.
		assertTrue(Files.notExists(dir.resolve("results.zip")), "temporary archive removed");
		// The body is the raw zip bytes. Its first entry must be results.tsv, with the header line
		// unchanged.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) received.get("body")))) {
			ZipEntry entry = zip.getNextEntry();
			assertNotNull(entry);
			assertEquals("results.tsv", entry.getName());
			assertEquals(header + "\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
