/*
 * Exercises a new project's files end to end: synthetic glucose mzML runs are written with MS2
 * scans spliced into the XML, added through the add-samples dialog, then saved, closed, reopened
 * or saved as a template through main window commands. A Swing timer answers the modal dialogs
 * those commands open. MainWindow's static task runner is swapped by reflection for the test
 * controller before each test and cleared after, so a task's state can be checked right after it
 * is added. The tests share static state (the in-memory Derby database, ClusterFinderCore's
 * current project and its LC-MS data map), so reset clears the project after each test. Other
 * tests run discovery, fragment analysis and extraction tasks directly, and check the MS/MS tree's
 * rows after bundles change.
 */
package com.solleren.clusterfinder.projectload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solleren.clusterfinder.analysis.discovery.DiscoveryIroaTask;
import com.solleren.clusterfinder.analysis.discovery.IroaDiscoveryTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompositeTandemMsInfoBundle;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.MsFeatureChromatogramExtractionTarget;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.cf.mpproj.SaveResultsDialog;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.StartupWindow;
import com.solleren.clusterfinder.gui.msmsinterpretation.DataTreeModel;
import com.solleren.clusterfinder.gui.msmsinterpretation.ProjectTree;
import com.solleren.clusterfinder.gui.rawfiles.AddSamplesDialog;
import com.solleren.clusterfinder.gui.rawfiles.ExperimentPanel;
import com.solleren.clusterfinder.main.AppContext;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectRepository;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.StartupChecks;
import com.solleren.clusterfinder.main.config.ApplicationPaths;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.msms.iroa.FeatureChromatogramExtractor;
import com.solleren.clusterfinder.msms.iroa.FragmentAnalysisTask;
import com.solleren.clusterfinder.msms.iroa.MsmsExtractionTask2;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectObjectMapperFactory;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskQueue;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.tasks.TaskPriority;
import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.testdata.MzmlFiles.IroaCompound;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A new project's files: raw data copied in, first save, close, reopen, template. */
class ProjectFilesJobsTest {

	/**
	 * Shared compound for every run; bin lookups match its c12Mz within 0.005, and its apexRt
	 * decides which MS1 scans get MS2 scans after them.
	 */
	static final IroaCompound GLUCOSE = new IroaCompound(181.07066, 6, 2.0, 2e6);

	/**
	 * A fresh directory per test; the project, the incoming runs and the application paths all
	 * live under it.
	 */
	@TempDir
	Path dir;

	/**
	 * Kept for the whole test instance; the reopen test reads the load task back from its tasks
	 * list.
	 */
	private final ImmediateTaskController controller = new ImmediateTaskController();
	private MainWindow window;

	@BeforeAll
	static void connect() throws Exception {
		ClusterFinderConfiguration.initialize();
		// An in-memory database, so nothing persists between test runs.
		DerbyDatabase.connect("memory:projectFilesJobs", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
		// The static map of LC-MS data per file is filled in only when still null, so a map
		// created by earlier code keeps its entries; the reopen test reads scans from it.
		Field lcms = ClusterFinderCore.class.getDeclaredField("lcmsDataByFile");
		lcms.setAccessible(true);
		if (lcms.get(null) == null) {
			lcms.set(null, new ConcurrentHashMap<>());
		}
	}

	@BeforeEach
	void useImmediateTasks() throws Exception {
		// Runs before each test, so a test that installs its own runner cannot leak it into the
		// next one.
		setTaskRunner(controller);
	}

	@AfterEach
	void reset() throws Exception {
		if (window != null) {
			window.dispose();
		}
		// Clearing the static runner and current project keeps one test's project from being seen
		// by the next.
		setTaskRunner(null);
		ClusterFinderCore.setCurrentProject(null);
	}

	private static void setTaskRunner(Object taskController) throws Exception {
		Field field = MainWindow.class.getDeclaredField("taskRunner");
		field.setAccessible(true);
		// The field is static, so the receiver is null.
		field.set(null, taskController);
	}

	/** An MS2 scan: isolation window target and half width, its peaks. */
	record Ms2(double target, double halfWidth, double[] mzs, double[] intensities) {
	}

	/** One window isolating both the C12 and the C13 peak of glucose. */
	static final List<Ms2> WIDE = List.of(new Ms2(184.08, 3.5, new double[] { 151.06, 156.08 }, new double[] { 5e4, 4e4 }));

	/** Windows on glucose's C12 and on its C13 precursor: two fragments with isotope neighbours, one weak unpaired peak. */
	static final List<Ms2> NARROW = List.of(
			new Ms2(181.0707, 0.5, new double[] { 71.0491, 145.0495, 146.0529, 163.0601, 164.0635 }, new double[] { 3e3, 6e4, 3e3, 1e5, 5e3 }),
			new Ms2(187.0908, 0.5, new double[] { 71.0491, 150.0663, 151.0696, 168.0769, 169.0802 }, new double[] { 3e3, 3e3, 6e4, 5e3, 1e5 }));

	/** A run of glucose (150 MS1 scans); after each MS1 scan at the apex the given MS2 scans. */
	private static File writeRun(Path file, List<Ms2> ms2) throws Exception {
		// Scans are kept in write order; the map is keyed by the scan number each MS2 scan will
		// get once written.
		List<MzmlFiles.Scan> scans = new ArrayList<>();
		Map<Integer, Ms2> ms2Scans = new LinkedHashMap<>();
		for (MzmlFiles.Scan scan : MzmlFiles.iroaScans(150, 1.0, 0.02, GLUCOSE)) {
			scans.add(scan);
			// With WIDE (one MS2 per window), the reopen test expects 155 scans, so five MS1 scans
			// fall within 0.05 minutes of the apex.
			if (Math.abs(scan.rtMinutes() - GLUCOSE.apexRt()) < 0.05) {
				for (Ms2 m : ms2) {
					// size() + 1 is the number of the scan about to be added, counting from 1.
					// Example: if the apex MS1 scan is the 75th, the first MS2 is scan 76 and the
					// second scan 77.
					ms2Scans.put(scans.size() + 1, m);
					// Each MS2 scan is placed 0.001 minutes times its position after its MS1 scan,
					// so the scans stay in time order.
					scans.add(new MzmlFiles.Scan(scan.rtMinutes() + 0.001 * (ms2.indexOf(m) + 1), m.mzs(), m.intensities()));
				}
			}
		}
		MzmlFiles.write(file, scans);
		// MS2 scans in a plain (not indexed) mzML, so their added precursors shift no offsets
		String mzml = Files.readString(file);
		// Keeps only the mzML element; the XML declaration goes with the prefix and is written
		// back at the end.
		mzml = mzml.substring(mzml.indexOf("<mzML"), mzml.indexOf("<indexList"));
		for (Map.Entry<Integer, Ms2> e : ms2Scans.entrySet()) {
			int num = e.getKey();
			Ms2 m = e.getValue();
			// Scans are found by their id, not by offset, so earlier insertions that lengthen the
			// string do not disturb later lookups.
			int at = mzml.indexOf("id=\"scan=" + num + "\"");
			// The precursor list is inserted just before the scan's binary arrays.
			int arrays = mzml.indexOf("<binaryDataArrayList", at);
			// Each value="1" between the scan id and its arrays becomes 2; the precursor
			// references the MS1 scan num - 1 - index. Example: scans 76 and 77 both point to 75.
			// Lower and upper offsets are both halfWidth, so WIDE isolates 180.58 to 187.58,
			// covering 181.0707 and 187.0908.
			mzml = mzml.substring(0, at) + mzml.substring(at, arrays).replace("value=\"1\"", "value=\"2\"")
					+ "<precursorList count=\"1\"><precursor spectrumRef=\"scan=" + (num - 1 - ms2.indexOf(m)) + "\"><isolationWindow>"
					+ "<cvParam cvRef=\"MS\" accession=\"MS:1000827\" name=\"isolation window target m/z\" value=\"" + m.target() + "\"/>"
					+ "<cvParam cvRef=\"MS\" accession=\"MS:1000828\" name=\"isolation window lower offset\" value=\"" + m.halfWidth() + "\"/>"
					+ "<cvParam cvRef=\"MS\" accession=\"MS:1000829\" name=\"isolation window upper offset\" value=\"" + m.halfWidth() + "\"/>"
					+ "</isolationWindow><selectedIonList count=\"1\"><selectedIon><cvParam cvRef=\"MS\" accession=\"MS:1000744\" "
					+ "name=\"selected ion m/z\" value=\"" + m.target() + "\"/></selectedIon></selectedIonList></precursor></precursorList>\n"
					+ mzml.substring(arrays);
		}
		// Restores the declaration that the substring dropped.
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + mzml);
		return file.toFile();
	}

	/** A new project (as the wizard makes it) whose two LTRS runs were added with "Add raw data". */
	private ClusterFinderProject projectWithAddedRuns(List<Ms2> ms2) throws Exception {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		ClusterFinderProject project = new ClusterFinderProject("fresh", "project files test", ProjectType.BASIC_IROA);
		project.addAssayMethod(assay);
		project.setActiveAssay(assay);
		// The project folder is created under the temp directory; the test stops here if that
		// fails.
		assertTrue(project.createDirectoryStructure(dir.toFile()));
		ClusterFinderCore.setCurrentProject(project);
		// Runs are written outside the project; adding them is what puts them under RawData, as
		// the first test checks.
		File[] runs = { writeRun(dir.resolve("incoming/S01.mzML"), ms2), writeRun(dir.resolve("incoming/S02.mzML"), ms2) };
		AddSamplesDialog dialog = new AddSamplesDialog(new ExperimentPanel(project, assay), runs, true);
		// Fires the dialog's own action, as the button would.
		dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Add raw data"));
		// An empty task waited for on the event thread makes sure work the dialog posted there has
		// run.
		SwingUtilities.invokeAndWait(() -> { });
		// Every sample gets the LTRS design level, whose MS2 the reintegration search attaches to
		// bins.
		project.getSamples().forEach(s -> s.addDesignLevel(ControlLevel.LTRS_LEVEL));
		// Every Boolean parameter of the compound ID settings is set to false.
		project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.COMPOUND_ID).getAllParameters().stream()
				.filter(p -> p.getValue() instanceof Boolean).forEach(p -> p.setValue(false));
		return project;
	}

	/** What ClusterFinderCore.main shows: the main window, its startup window closed. */
	private MainWindow mainWindow() throws Exception {
		// Skips the test instead of failing it when startup checks are inactive.
		assumeTrue(StartupChecks.isActive(), "expired: the main window would end the JVM");
		DataCache.reloadAll();
		window = new MainWindow(BuildInfo.APPLICATION, null, new AppContext(new ApplicationPaths(dir, dir)));
		// Building the main window can leave a startup window open, which would stay behind as an
		// extra window.
		for (Window w : Window.getWindows()) {
			if (w instanceof StartupWindow) {
				w.dispose();
			}
		}
		// Set again once the window is built, so commands fired on it use the test controller.
		setTaskRunner(controller);
		return window;
	}

	/**
	 * Depth-first search in component order; returns the first match or null. A matching container
	 * is returned without looking inside it.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			T found = type.isInstance(c) ? type.cast(c) : c instanceof Container child ? find(child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Answers each modal dialog once from the event thread: the save dialog with the notes, a folder
	 * chooser with the target (if any), a question with Yes; any other dialog is kept and closed.
	 */
	private static Timer answering(String notes, File target, List<String> unexpected) {
		// Dialogs already handled; add returns false for a repeat, so each dialog is answered only
		// once across ticks.
		Set<JDialog> answered = new HashSet<>();
		// Swing timers fire on the event thread, every 100 ms until stopped.
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog d) || !d.isShowing() || !answered.add(d)) {
					continue;
				}
				JOptionPane pane = find(d, JOptionPane.class);
				JFileChooser chooser = find(d, JFileChooser.class);
				if (d instanceof SaveResultsDialog) {
					find(d, JTextArea.class).setText(notes);
					// The click is posted for later, so it runs after this timer tick has
					// returned.
					SwingUtilities.invokeLater(d.getRootPane().getDefaultButton()::doClick);
				} else if (chooser != null && target != null) {
					chooser.setSelectedFile(target);
					chooser.approveSelection();
				} else if (pane != null && pane.getMessageType() != JOptionPane.ERROR_MESSAGE) {
					pane.setValue(JOptionPane.YES_OPTION);
				} else {
					// Recording the title and message lets the test's final assertion show which
					// dialog appeared.
					unexpected.add(d.getTitle() + " " + (pane == null ? "" : pane.getMessage()));
					d.dispose();
				}
			}
		});
		timer.start();
		return timer;
	}

	private static void fire(MainWindow main, ClusterFinderCommand command) {
		// The command's name is the action command that MainWindow dispatches on.
		main.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, command.getName()));
	}

	/** Close > Yes: the first save of a new project is a plain save; it reopens with its raw data. */
	@Test
	void newProjectClosedWithSaveReopensWithItsRawData() throws Exception {
		MainWindow main = mainWindow();
		ClusterFinderProject project = projectWithAddedRuns(WIDE);
		main.setProjectAndAssay(project, project.getActiveAssay());
		// Paths are relative to the project, in a folder for the active assay.
		assertEquals(List.of("RawData/HILIC_pos/S01.mzML", "RawData/HILIC_pos/S02.mzML"),
				project.getDataFilesForMethod(project.getActiveAssay()).stream().map(DataFile::getLocalPath).sorted().toList());

		List<String> unexpected = new ArrayList<>();
		Timer answers = answering("typed notes", null, unexpected);
		fire(main, ClusterFinderCommand.CLOSE_PROJECT_COMMAND);
		// Polls for up to 100 × 100 ms, about ten seconds, until the close has cleared the current
		// project.
		for (int i = 0; i < 100 && ClusterFinderCore.getCurrentProject() != null; i++) {
			Thread.sleep(100);
		}
		answers.stop();
		assertEquals(List.of(), unexpected);
		assertEquals(null, ClusterFinderCore.getCurrentProject());
		// The notes typed into the save dialog are on the first snapshot, so the close saved
		// through that dialog.
		assertEquals("typed notes", new JsonSnapshotStore(ProjectObjectMapperFactory.create())
				.listSnapshots(project.getResultSnapshotsDirectory().toPath()).get(0).notes());

		// A new session on the same paths and controller, as a fresh start would open it.
		ProjectRepository repository = new AppContext(new ApplicationPaths(dir, dir)).openSession(controller);
		repository.openProject(new File(dir.toFile(), "fresh/fresh.cfmp"), new ArrayList<>(), false, null, null);
		// The load task is the last one the controller received.
		ProjectLoadTask2 load = (ProjectLoadTask2) controller.tasks.get(controller.tasks.size() - 1);
		assertEquals(TaskState.FINISHED, load.getState());
		Collection<DataFile> reopened = load.getProject().getDataFilesForMethod(load.getProject().getActiveAssay());
		assertEquals(2, reopened.size());
		for (DataFile file : reopened) {
			// 150 MS1 scans plus 5 MS2 scans per run must survive the copy, save and reopen.
			assertEquals(155, ClusterFinderCore.getLcmsDataMap().get(file).getScans().getMapNum2scan().size());
		}
	}

	/** The migration stays for a project that holds a legacy result set and no snapshot yet. */
	@Test
	void legacyResultSetStillNeedsMigration() throws Exception {
		ClusterFinderProject project = new ClusterFinderProject("legacy", "project files test", ProjectType.BASIC_IROA, dir.toFile());
		ProjectRepository repository = new AppContext(new ApplicationPaths(dir, dir)).openSession(controller);
		// A project with no versioned results needs no migration.
		assertFalse(repository.needsMigration(project));
		// One folder in the versioned results directory is enough to count as a legacy result set.
		Files.createDirectories(project.getVersionedResultsDirectory().toPath().resolve("20240305-101500"));
		assertTrue(repository.needsMigration(project));
	}

	/** RUN_UNTARGETED_SEARCH_WITH_REINTEGRATION on added runs: bins, with the MS2 of the LTRS runs attached. */
	@Test
	void reintegrationSearchFindsBinsWithTheirMsms() throws Exception {
		ClusterFinderProject project = projectWithAddedRuns(WIDE);
		IroaDiscoveryTask task = new IroaDiscoveryTask(project, project.getActiveAssay());
		// Run on this thread, so its state and bins can be read at once.
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		IROAFeatureBin glucose = task.getFeatureBins().stream()
				.filter(b -> Math.abs(b.getMonoisotopicMz() - GLUCOSE.c12Mz()) < 0.005).findFirst().orElseThrow();
		assertNotNull(glucose.getCompositeTandemMs());
	}

	/** Fragment analysis after "Run untargeted search", without and with "Re-extract MSMS": the fragment pairs of C12 and C13 precursor MS2 are stored. */
	@Test
	void fragmentAnalysisAfterDiscoverySearchStoresFragmentPairs() throws Exception {
		ClusterFinderProject project = projectWithAddedRuns(NARROW);
		DiscoveryIroaTask search = new DiscoveryIroaTask(project, project.getActiveAssay());
		search.run();
		IROAFeatureBin glucose = search.getBins().stream()
				.filter(b -> Math.abs(b.getMonoisotopicMz() - GLUCOSE.c12Mz()) < 0.005).findFirst().orElseThrow();
		// The same bin object is checked after each run, so the second run must keep or rebuild
		// the pair.
		for (boolean reExtract : new boolean[] { false, true }) {
			new FragmentAnalysisTask(search.getBins(), reExtract, 50, MassErrorType.ppm, 0.3, 1.0, 20, MassErrorType.ppm, 5, 400, 0.2).run();
			// 163.0601 and 169.0802 differ by 6.0201, six times 1.00335, the pair the NARROW
			// windows provide.
			assertTrue(glucose.getCompositeTandemMs().getIroaFragments().stream().anyMatch(f -> Math.abs(f.getC12peak().getMz() - 163.0601) < 0.001
					&& Math.abs(f.getC13peak().getMz() - 169.0802) < 0.001), "re-extract " + reExtract);
		}
	}

	/** "Re-extract MSMS" leaves the user's other waiting tasks queued. */
	@Test
	void fragmentReExtractionKeepsOtherQueuedTasks() throws Exception {
		ClusterFinderProject project = projectWithAddedRuns(NARROW);
		DiscoveryIroaTask search = new DiscoveryIroaTask(project, project.getActiveAssay());
		search.run();
		// The queue holds only the other task; the runner below runs tasks without adding them to
		// it.
		TaskQueue queue = new TaskQueue();
		BaseTask other = new BaseTask() {
			@Override
			public void run() {
			}
		};
		queue.add(other);
		setTaskRunner(new TaskController() {
			public void addTaskWithPriority(Task task, TaskPriority priority) {
				// Tasks handed to this runner run inline and never enter the queue.
				task.run();
			}
			public void cancelAllTasks() {
			}
			public TaskQueue getTaskQueue() {
				return queue;
			}
			public void setMaxThreads(int threads) {
			}
			public void addListener(TaskListener listener) {
			}
			public TaskProgressPanel getProgressPanel() {
				return null;
			}
		});
		new FragmentAnalysisTask(search.getBins(), true, 50, MassErrorType.ppm, 0.3, 1.0, 20, MassErrorType.ppm, 5, 400, 0.2).run();
		// The other task was neither run nor cancelled, and it is still the only one queued.
		assertEquals(TaskState.WAITING, other.getState());
		assertEquals(List.of(other), queue.getTasks());
	}

	/** Feature chromatogram extraction on a run whose raw file is missing ends in ERROR. */
	@Test
	void featureChromatogramExtractionEndsInErrorWhenAFileFails() throws Exception {
		DataFile missing = new DataFile("missing.mzML", new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1));
		// The local path points to a file that is never written.
		missing.setLocalPath(dir.resolve("missing.mzML").toString());
		Map<DataFile, Collection<MsFeature>> features = new LinkedHashMap<>();
		// An empty feature list is enough; the failure comes from the file.
		features.put(missing, new ArrayList<>());
		FeatureChromatogramExtractor extractor = new FeatureChromatogramExtractor(features, null,
				MsFeatureChromatogramExtractionTarget.MS1PrimaryAdduct, true);
		extractor.run();
		assertEquals(TaskState.ERROR, extractor.getState());
	}

	/** MS/MS extraction on a run whose raw file is missing ends in ERROR. */
	@Test
	void msmsExtractionEndsInErrorWhenAFileFails() throws Exception {
		DataFile missing = new DataFile("missing.mzML", new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1));
		missing.setLocalPath(dir.resolve("missing.mzML").toString());
		MsmsExtractionTask2 extraction = new MsmsExtractionTask2(null, null, List.of(missing), null);
		// Added through the static runner, which must report the failure in the task's state.
		MainWindow.getTaskRunner().addTask(extraction);
		assertEquals(TaskState.ERROR, extraction.getState());
	}

	/** Removing a shown bundle from the MS/MS tree takes its row off the tree. */
	@Test
	void removedCompositeBundleLeavesTheShownTree() throws Exception {
		ProjectTree tree = new ProjectTree();
		CompositeTandemMsInfoBundle bundle = new CompositeTandemMsInfoBundle(new CompositeTandemMs(new ArrayList<>()), "B1", 2.0, null);
		tree.setCompositeBundles(List.of(bundle));
		// Flushes tree updates posted to the event thread before the rows are counted.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(3, tree.getRowCount());
		tree.removeObjects(List.of(bundle));
		SwingUtilities.invokeAndWait(() -> { });
		// Removing the one bundle takes exactly one row off.
		assertEquals(2, tree.getRowCount());
	}

	@Test
	void compositeMsmsTreeRebuiltAfterARefreshShowsOnlyTheNewBundles() throws Exception {
		ProjectTree tree = new ProjectTree();
		// a refresh builds new bundle objects for the same bins
		for (int refresh = 0; refresh < 2; refresh++) {
			tree.setCompositeBundles(List.of(new CompositeTandemMsInfoBundle(new CompositeTandemMs(new ArrayList<>()),
					"B1", 2.0, null)));
		}
		SwingUtilities.invokeAndWait(() -> { });

		// Only the composite node's children are counted, so the other rows do not matter.
		assertEquals(1, ((DataTreeModel) tree.getModel()).getCompositeNode().getChildCount());
	}

	/** A template saved over an earlier one: "Overwrite?" > Yes writes the template into the existing folder. */
	@Test
	void templateIsSavedOverAnEarlierOne() throws Exception {
		MainWindow main = mainWindow();
		ClusterFinderProject project = new ClusterFinderProject("plate", "project files test", ProjectType.BASIC_IROA, dir.toFile());
		project.addAssayMethod(new AssayMethod("plate HILIC pos", "test assay", Polarity.Positive, 1));
		ClusterFinderCore.setCurrentProject(project);
		main.setProjectAndAssay(project, project.getAssays().iterator().next());
		// The template's folder already exists; the chooser gets its parent, so saving there asks
		// whether to overwrite.
		File target = Files.createDirectories(dir.resolve("templates/plate template")).getParent().toFile();

		List<String> unexpected = new ArrayList<>();
		Timer answers = answering(null, target, unexpected);
		fire(main, ClusterFinderCommand.SAVE_PROJECT_TEMPLATE_COMMAND);
		// Stopped once fire has returned.
		answers.stop();
		assertEquals(List.of(), unexpected);
		// The template file is named after the folder and uses the project file extension.
		assertTrue(new File(target, "plate template/plate template." + ClusterFinderConfiguration.getProjectFileExtension()).isFile());
	}
}
