/*
 * Tests the jobs behind the main window's menus, its toolbox windows and its editor dialogs by
 * calling their ActionListeners directly with command names, rather than clicking through the UI.
 * Every test shares one in-memory Derby database opened once for the class, so rows one test
 * writes stay visible to later tests. Each test gets a fresh temp directory and a fresh task
 * controller whose tasks list the tests read in submission order, expecting each task to have
 * finished by then. Windows reach that controller through MainWindow's static task runner, which
 * is set by reflection and reset after each test along with ClusterFinderCore's window and current
 * project. Modal dialogs are answered by a Swing Timer that polls the open windows on the event
 * thread while the command blocks the test thread.
 */
package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.analysis.formula.FormulaGenerationTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.database.AdductRegistry;
import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.gui.assaymethod.AssayEditorDialog;
import com.solleren.clusterfinder.gui.assaymethod.AssayMethodsDialog;
import com.solleren.clusterfinder.gui.chemmod.ChemicalModificationEditor;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.StartupWindow;
import com.solleren.clusterfinder.gui.preferences.PreferencesDialog;
import com.solleren.clusterfinder.gui.toolbox.FormulaGeneratorPanel;
import com.solleren.clusterfinder.gui.toolbox.FormulaSearchWindow;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainMenuBar;
import com.solleren.clusterfinder.main.config.ApplicationPaths;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.modules.FeatureSearchParameterSet;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectObjectMapperFactory;
import com.solleren.clusterfinder.projectload.ProjectLoadTask2;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskState;

import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.awt.event.ActionEvent;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the main window's menus, driven below the modal dialogs. */
class MenuJobsTest {

	/**
	 * JUnit makes a new directory for each test; it is the parent of every project created here,
	 * the root of both ApplicationPaths, and the target for copies and templates.
	 */
	@TempDir
	Path dir;


	/**
	 * A new test instance is built per test, so the tasks list starts empty and indexes such as
	 * get(0) and get(1) mean the first and second submissions of that test.
	 */
	private final ImmediateTaskController controller = new ImmediateTaskController();

	@BeforeAll
	static void connect() throws Exception {
		// Configuration is initialized before the database connects, and modification lookups by
		// name such as "M+H" only work after populateDataLists has filled the cache.
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:menuJobs", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
	}

	/** Stands in for the task controller a MainWindow would create, so windows submit to it. */
	private void useControllerAsMainTaskRunner(TaskController taskController) throws Exception {
		// set with a null receiver works only because taskRunner is a static field, so the value
		// reaches every window created afterwards.
		Field field = MainWindow.class.getDeclaredField("taskRunner");
		field.setAccessible(true);
		field.set(null, taskController);
	}

	/**
	 * Static state outlives a test, so the window, ClusterFinderCore's window reference, the task
	 * runner and the current project are all cleared here; otherwise the next test would see the
	 * previous project or submit to a stale controller.
	 */
	@AfterEach
	void clearMainTaskRunner() throws Exception {
		// window stays null when the test never called mainWindow().
		if (window != null) {
			window.dispose();
		}
		Field core = ClusterFinderCore.class.getDeclaredField("mainWindow");
		core.setAccessible(true);
		core.set(null, null);
		useControllerAsMainTaskRunner(null);
		ClusterFinderCore.setCurrentProject(null);
	}

	/**
	 * Kept so the teardown can dispose the main window built by mainWindow().
	 */
	private MainWindow window;

	/**
	 * The program's own main window as ClusterFinderCore.main builds it (its startup window closed).
	 * Past the expiry the constructor shows the expiry message and exits, which ClusterFinderStartTest
	 * covers in a child JVM.
	 */
	private MainWindow mainWindow() throws Exception {
		// assumeTrue marks the test as skipped instead of failed when the check is inactive.
		assumeTrue(StartupChecks.isActive(), "expired: the main window would end the JVM");
		// The static lcmsDataByFile map is given an empty value only when it is null, so a map
		// already set by an earlier test is kept.
		Field lcms = ClusterFinderCore.class.getDeclaredField("lcmsDataByFile");
		lcms.setAccessible(true);
		if (lcms.get(null) == null) {
			lcms.set(null, new ConcurrentHashMap<>());
		}
		// Refreshes the data cache from the shared database before the window is built.
		DataCache.reloadAll();
		window = new MainWindow(BuildInfo.APPLICATION, null, new AppContext(new ApplicationPaths(dir, dir)));
		// The constructor leaves a StartupWindow open; every one found among the open windows is
		// disposed so that only the main window remains.
		for (Window w : Window.getWindows()) {
			if (w instanceof StartupWindow) {
				w.dispose();
			}
		}
		return window;
	}

	/** Answers each modal dialog once, from the event thread, while the command blocks the test thread. */
	private static Timer answering(Consumer<JDialog> answer) {
		// The set of dialogs already handled keeps a dialog that is still showing on the next 100
		// ms tick from being answered twice.
		Set<JDialog> answered = new HashSet<>();
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				// Only showing JDialogs count, and add returns false for a dialog seen before.
				if (w instanceof JDialog d && d.isShowing() && answered.add(d)) {
					answer.accept(d);
				}
			}
		});
		// Callers must stop the timer, which the tests do in finally blocks, or it would keep
		// answering dialogs in later tests.
		timer.start();
		return timer;
	}

	private static void fire(java.awt.event.ActionListener listener, ClusterFinderCommand command) {
		// The action command is the command's name, the same string a menu item sends, and the
		// listener itself is the event source.
		listener.actionPerformed(new ActionEvent(listener, ActionEvent.ACTION_PERFORMED, command.getName()));
	}

	private ClusterFinderProject newProject(String name) {
		// Every project made here has exactly one positive-mode assay, which is why tests take the
		// first element of getAssays().
		ClusterFinderProject project = new ClusterFinderProject(name, "menu jobs", ProjectType.BASIC_IROA);
		project.addAssayMethod(new AssayMethod(name + " HILIC pos", "test assay", Polarity.Positive, 1));
		// The folders must be created under the temp directory before any save or file write can
		// succeed.
		assertTrue(project.createDirectoryStructure(dir.toFile()));
		return project;
	}

	private ProjectRepository repository() {
		// Each call opens a new session, but all of them submit to the same controller, so tasks
		// accumulate in its list.
		return new AppContext(new ApplicationPaths(dir, dir)).openSession(controller);
	}

	/**
	 * For example, a project named "saved" maps to saved.<extension> inside its own project
	 * directory.
	 */
	private File projectFile(ClusterFinderProject project) {
		return new File(project.getProjectDirectory(), project.getProjectName() + "."
				+ ClusterFinderConfiguration.getMultipartProjectFileExtension());
	}

	/** The wizard's project gets its folders and, per assay, a parameter set for every module. */
	@Test
	void newProjectGetsFoldersAndAssayPreferences() {
		ClusterFinderProject project = newProject("fresh");
		for (String folder : List.of("RawData", "Results", "Libraries", "ResultObjects", "Snapshots")) {
			assertTrue(new File(project.getProjectDirectory(), folder).isDirectory(), folder);
		}
		AssayMethod assay = project.getAssays().iterator().next();
		Map<SettingsClassMap, ?> sets = project.getAssayPreferences(assay).getParametersMap();
		// Every SettingsClassMap constant must have a set, and no other key may be present.
		assertEquals(Set.of(SettingsClassMap.values()), sets.keySet());
		assertNotNull(project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.MLS_LIBRARY_SEARCH)
				.getParameter(FeatureSearchParameterSet.MSMS_ISOLATION_WINDOW));
	}

	/** A save with notes writes the project and a snapshot; opening reads it back. */
	@Test
	void savedProjectOpensAgain() throws Exception {
		ClusterFinderProject project = newProject("saved");
		List<TaskState> done = new ArrayList<>();
		// done::add records each state passed to the callback; exactly one FINISHED entry is
		// expected.
		repository().save(project, InputSpec.withNotes("my notes"), done::add);
		assertEquals(List.of(TaskState.FINISHED), done);
		// Only one save has run, so the first listed snapshot is the one carrying the notes.
		assertEquals("my notes", new JsonSnapshotStore(ProjectObjectMapperFactory.create())
				.listSnapshots(project.getResultSnapshotsDirectory().toPath()).get(0).notes());

		repository().openProject(projectFile(project), new ArrayList<>(), false, null, null);
		// The save task was submitted first, so the last task in the list is the load.
		ProjectLoadTask2 load = (ProjectLoadTask2) controller.tasks.get(controller.tasks.size() - 1);
		assertEquals(TaskState.FINISHED, load.getState());
		assertEquals("saved", load.getProject().getProjectName());
		assertEquals("saved HILIC pos", load.getProject().getActiveAssay().getMethodName());
	}

	/** Saving the setup without results writes the project file but no snapshot. */
	@Test
	void setupSavedWithoutResults() throws Exception {
		ClusterFinderProject project = newProject("setup");
		// Empty input and a null callback make a save that writes no snapshot.
		repository().save(project, InputSpec.empty(), null);
		assertTrue(projectFile(project).isFile());
		assertTrue(new JsonSnapshotStore(ProjectObjectMapperFactory.create())
				.listSnapshots(project.getResultSnapshotsDirectory().toPath()).isEmpty());
	}

	/** A copy lands in the chosen folder while the open project keeps its location. */
	@Test
	void projectCopyKeepsTheOpenProjectInPlace() throws Exception {
		ClusterFinderProject project = newProject("original");
		File home = project.getProjectDirectory();
		Path target = Files.createDirectories(dir.resolve("copies"));
		repository().save(project, InputSpec.ofFileAndNames(target.toFile(), Set.of()), null);
		// The copy is the first and only task of this test, hence index 0.
		assertEquals(TaskState.FINISHED, controller.tasks.get(0).getStatus());
		assertTrue(target.resolve("original.cfmp").toFile().isFile());
		assertEquals(home, project.getProjectDirectory());
	}

	/** The panels menu sends each panel's name, which MainWindow matches to show or hide it. */
	@Test
	void panelsMenuSendsPanelNames() {
		List<String> sent = new ArrayList<>();
		// The listener records every action command instead of acting on it.
		MainMenuBar menuBar = new MainMenuBar(e -> sent.add(e.getActionCommand()));
		Map<CFPanels, Boolean> showing = new EnumMap<>(CFPanels.class);
		showing.put(CFPanels.IROA_PROJECT_SETUP, true);
		showing.put(CFPanels.LIBRARY_MANAGEMENT, false);
		menuBar.updatePanelsMenu(showing);

		// The third menu in the bar holds the panel entries.
		JMenu panels = menuBar.getMenu(2);
		for (int i = 0; i < panels.getItemCount(); i++) {
			JMenuItem item = panels.getItem(i);
			// JMenu.getItem returns null for separators, which are skipped.
			if (item != null) {
				item.doClick();
			}
		}
		// The two panel items come in map order and the unlock-layout item comes last; the menu
		// must send exactly these three commands.
		assertEquals(List.of(CFPanels.IROA_PROJECT_SETUP.getName(), CFPanels.LIBRARY_MANAGEMENT.getName(),
				ClusterFinderCommand.UNLOCK_PANEL_LAYOUT_COMMAND.getName()), sent);
	}

	/** The toolbox's generate command queues a formula search that finds caffeine from its [M+H]+. */
	@Test
	void toolboxGeneratesFormulasForAMass() throws Exception {
		// The panel submits through MainWindow's static runner, so this routes its task into
		// controller.tasks.
		useControllerAsMainTaskRunner(controller);
		FormulaGeneratorPanel panel = new FormulaGeneratorPanel();
		panel.setPolarity(Polarity.Positive);
		panel.setAdduct(ChemicalModificationCache.getModificationByName("M+H"));
		// Worked value: caffeine's neutral mass of 194.08038 plus a proton of 1.00728 gives
		// 195.08765.
		panel.setInputMass(195.08765);
		fire(panel, ClusterFinderCommand.GENERATE_FORMULA_COMMAND);

		FormulaGenerationTask task = (FormulaGenerationTask) controller.tasks.get(0);
		assertEquals(TaskState.FINISHED, task.getStatus());
		List<String> formulas = new ArrayList<>();
		// getString gives the Hill-order formula string, so caffeine appears as C8H10N4O2.
		task.getFormulas().molecularFormulas().forEach(f -> formulas.add(MolecularFormulaManipulator.getString(f)));
		assertTrue(formulas.contains("C8H10N4O2"), formulas.toString());
	}

	/** Mass or ppm text that is not a plain number is reported and starts no generation. */
	@Test
	void toolboxReportsANonNumericMass() throws Exception {
		useControllerAsMainTaskRunner(controller);
		FormulaGeneratorPanel panel = new FormulaGeneratorPanel();
		Field ppm = FormulaGeneratorPanel.class.getDeclaredField("ppmTextField");
		ppm.setAccessible(true);
		((javax.swing.JTextField) ppm.get(panel)).setText("2,5");
		panel.setInputMass(195.08765);
		List<JDialog> shown = new ArrayList<>();
		Timer watch = answering(d -> {
			shown.add(d);
			d.dispose();
		});
		try {
			fire(panel, ClusterFinderCommand.GENERATE_FORMULA_COMMAND);
		} finally {
			watch.stop();
		}
		// Exactly one dialog, the error report, must appear, and no task may reach the controller.
		assertEquals(1, shown.size());
		assertTrue(controller.tasks.isEmpty());
	}

	/** Results are shown with the mass and adduct the generation ran with, not with later edits. */
	@Test
	void toolboxResultsKeepTheGenerationInput() throws Exception {
		List<FormulaGenerationTask> held = new ArrayList<>();
		// A dynamic proxy acts as the runner and only collects each submitted task without running
		// it, so the inputs can be edited between submission and run.
		useControllerAsMainTaskRunner((TaskController) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { TaskController.class },
				(proxy, method, args) -> held.add((FormulaGenerationTask) args[0])));
		FormulaGeneratorPanel panel = new FormulaGeneratorPanel();
		panel.setAdduct(ChemicalModificationCache.getModificationByName("M+H"));
		panel.setInputMass(195.08765);
		fire(panel, ClusterFinderCommand.GENERATE_FORMULA_COMMAND);
		// These edits come after the command, so the results must still reflect 195.08765 with
		// M+H.
		panel.setInputMass(300d);
		panel.setAdduct(ChemicalModificationCache.getModificationByName("M+Na"));
		// The task runs on the test thread; invokeAndWait with an empty body then waits until
		// every event queued before it, including any table update posted by the task, has run.
		held.get(0).run();
		javax.swing.SwingUtilities.invokeAndWait(() -> { });

		Field table = FormulaGeneratorPanel.class.getDeclaredField("formulaResultTable");
		table.setAccessible(true);
		javax.swing.table.TableModel results = ((javax.swing.JTable) table.get(panel)).getModel();
		List<String> formulas = new ArrayList<>();
		for (int row = 0; row < results.getRowCount(); row++) {
			formulas.add((String) results.getValueAt(row, 0));
			// Only the caffeine row is checked: its value in the fourth column must be below 1 in
			// magnitude.
			if ("C8H10N4O2".equals(results.getValueAt(row, 0)))
				assertTrue(Math.abs((Double) results.getValueAt(row, 3)) < 1d, results.getValueAt(row, 3).toString());
		}
		assertTrue(formulas.contains("C8H10N4O2"), formulas.toString());
	}

	/** After a search with a carbon count, a search for any carbons again finds formulas with other counts. */
	@Test
	void formulaSearchForAnyCarbonsAfterACarbonCount() throws Exception {
		useControllerAsMainTaskRunner(controller);
		FormulaSearchWindow search = new FormulaSearchWindow();
		try {
			ChemicalModification protonated = ChemicalModificationCache.getModificationByName("M+H");
			// The first search is limited to 5 carbons and the second passes 0; caffeine has 8
			// carbons, so it can only be found if the 5-carbon limit is not carried into the
			// second search.
			search.searchMassDifference(195.08765, protonated, 5);
			search.searchMassDifference(195.08765, protonated, 0);
		} finally {
			search.dispose();
		}
		List<String> formulas = new ArrayList<>();
		((FormulaGenerationTask) controller.tasks.get(1)).getFormulas().molecularFormulas()
				.forEach(f -> formulas.add(MolecularFormulaManipulator.getString(f)));
		assertTrue(formulas.contains("C8H10N4O2"), formulas.toString());
	}

	/** Adding the negative-mode losses stores them once; a second run adds nothing. */
	@Test
	void chemModEditorAddsNegativeLossesOnce() throws Exception {
		useControllerAsMainTaskRunner(controller);
		ChemicalModificationEditor editor = new ChemicalModificationEditor(dir);
		// The count before the command comes from the database, which may already hold rows from
		// earlier tests.
		int before = AdductRegistry.loadModifications().size();
		fire(editor, ClusterFinderCommand.ADD_NEGATIVE_LOSSES_COMMAND);
		Set<String> names = AdductRegistry.loadModifications().stream().map(ChemicalModification::getName)
				.collect(Collectors.toSet());
		assertTrue(names.containsAll(Set.of("-CH2", "-O3S", "-C6H8O6")), names.toString());
		int after = names.size();
		assertTrue(after > before);
		// The second run must leave the stored count unchanged, so the losses are not stored
		// twice.
		fire(editor, ClusterFinderCommand.ADD_NEGATIVE_LOSSES_COMMAND);
		assertEquals(after, AdductRegistry.loadModifications().size());
		// The cache must also know the new losses, not only the database.
		assertNotNull(ChemicalModificationCache.getModificationByName("-CH2"));
		editor.dispose();
	}

	/** The assay manager's save commands insert a new method and update it in ACQUISITION_METHOD. */
	@Test
	void assayManagerAddsAndEditsAMethod() throws Exception {
		AssayMethodsDialog manager = new AssayMethodsDialog();
		// The manager's private editor dialog is filled directly, standing for what a user would
		// type.
		Field editorField = AssayMethodsDialog.class.getDeclaredField("assayEditorDialog");
		editorField.setAccessible(true);
		AssayEditorDialog editor = (AssayEditorDialog) editorField.get(manager);

		// A new, unsaved method is passed with true; the stored method is later passed with false
		// for the edit.
		editor.setAssayMethod(new AssayMethod("RP neg", "first text", Polarity.Negative, 2), true);
		fire(manager, ClusterFinderCommand.ADD_ASSAY_METHOD_COMMAND);
		AssayMethod stored = AssayMethodDao.findAssayMethodByName("RP neg");
		assertNotNull(stored);
		assertEquals(Polarity.Negative, stored.getPolarity());

		// Only the description changes, so the edit command must update the existing row found by
		// the same name.
		stored.setMethodDescription("second text");
		editor.setAssayMethod(stored, false);
		fire(manager, ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND);
		assertEquals("second text", AssayMethodDao.findAssayMethodByName("RP neg").getMethodDescription());
		manager.dispose();
	}

	/** Saving in the preferences dialog stores the shown sets into the project's assay preferences. */
	@Test
	void preferencesAreSavedIntoTheAssayPreferences() throws Exception {
		ClusterFinderProject project = newProject("prefs");
		AssayMethod assay = project.getAssays().iterator().next();
		ClusterFinderCore.setCurrentProject(project);
		AssayPreferences assayPreferences = project.getAssayPreferences(assay);
		// A ppm value of 7.0 is set before the dialog loads the preferences, so it must survive
		// the round trip.
		assayPreferences.getParametersMap().get(SettingsClassMap.UNTARGETED_IROA)
				.getParameter(FeatureSearchParameterSet.MASS_ERROR_PPM).setValue(7.0);

		PreferencesDialog dialog = new PreferencesDialog();
		dialog.loadForAssay(assay, assayPreferences);
		// Clearing the map means that after saving, it holds only what the dialog writes back.
		assayPreferences.getParametersMap().clear();
		fire(dialog, ClusterFinderCommand.SAVE_PREFERENCES);

		// After saving, the map holds exactly one key.
		assertEquals(Set.of(ApplicationSettings.CLUSTER_FINDER_SETTINGS), assayPreferences.getParametersMap().keySet());
		assertEquals(7.0, assayPreferences.getParametersMap().get(SettingsClassMap.UNTARGETED_IROA)
				.getParameter(FeatureSearchParameterSet.MASS_ERROR_PPM).getValue());
		dialog.dispose();
	}

	/** The template gets the project's folders and library files, but none of its raw data. */
	@Test
	void projectTemplateCopiesLibrariesOnly() throws Exception {
		MainWindow main = mainWindow();
		ClusterFinderProject project = newProject("plate");
		ClusterFinderCore.setCurrentProject(project);
		// One library file and one raw data file are written, so the template check can tell which
		// kind gets copied.
		Files.writeString(project.getLibraryDirectory().toPath().resolve("lib.xml"), "<library/>");
		Files.writeString(new File(project.getProjectDirectory(), "RawData/s1.mzML").toPath(), "raw");
		main.setProjectAndAssay(project, project.getAssays().iterator().next());
		File target = Files.createDirectories(dir.resolve("templates")).toFile();

		// The file chooser dialog gets the target folder selected and approved; any other dialog
		// is dismissed.
		Timer chooser = answering(d -> {
			if (d.getContentPane().getComponent(0) instanceof JFileChooser fileChooser) {
				fileChooser.setSelectedFile(target);
				fileChooser.approveSelection();
			} else {
				d.dispose();
			}
		});
		try {
			fire(main, ClusterFinderCommand.SAVE_PROJECT_TEMPLATE_COMMAND);
		} finally {
			chooser.stop();
		}
		// The template folder is named after the project plus " template", so "plate" gives "plate
		// template".
		File template = new File(target, "plate template");
		assertEquals("<library/>", Files.readString(template.toPath().resolve("Libraries/lib.xml")));
		assertTrue(new File(template, "RawData").isDirectory());
		// RawData exists in the template but is empty, so s1.mzML was not copied.
		assertEquals(0, new File(template, "RawData").list().length);
	}

	/** Closing asks to save; Cancel keeps the project, No closes it and clears the window. */
	@Test
	void closeProjectWithoutSaving() throws Exception {
		MainWindow main = mainWindow();
		ClusterFinderProject project = newProject("closing");
		ClusterFinderCore.setCurrentProject(project);
		main.setProjectAndAssay(project, project.getAssays().iterator().next());
		assertTrue(main.getTitle().contains("Project: closing"));

		// Answers are used in order: the first close is answered with Cancel, the second with No;
		// setting a JOptionPane's value closes the dialog that shows it.
		List<Object> answers = new ArrayList<>(List.of(JOptionPane.CANCEL_OPTION, JOptionPane.NO_OPTION));
		Timer question = answering(d -> {
			if (d.getContentPane().getComponent(0) instanceof JOptionPane pane && !answers.isEmpty()) {
				pane.setValue(answers.remove(0));
			} else {
				d.dispose();
			}
		});
		try {
			fire(main, ClusterFinderCommand.CLOSE_PROJECT_COMMAND);
			// After Cancel, the project must still be the current one.
			assertEquals(project, ClusterFinderCore.getCurrentProject());
			fire(main, ClusterFinderCommand.CLOSE_PROJECT_COMMAND);
		} finally {
			question.stop();
		}
		// Both answers being used up shows that each close asked exactly one question.
		assertTrue(answers.isEmpty());
		assertEquals(null, ClusterFinderCore.getCurrentProject());
		// With no project open, the title goes back to the bare version string.
		assertEquals(BuildInfo.getFullVersionString(), main.getTitle());
	}

	/**
	 * Without desktop support the folder and manual commands open nothing and report
	 * nothing; the manual is looked up in the help folder of the shipped resources.
	 */
	@Test
	void desktopCommandsWithoutDesktopSupport() throws Exception {
		// The test is skipped where the desktop could really open a folder or file.
		assumeTrue(!java.awt.Desktop.isDesktopSupported()
				|| !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN), "would open a real desktop");
		MainWindow main = mainWindow();
		ClusterFinderProject project = newProject("folder");
		ClusterFinderCore.setCurrentProject(project);
		main.setProjectAndAssay(project, project.getAssays().iterator().next());
		List<JDialog> shown = new ArrayList<>();
		Timer watch = answering(d -> {
			shown.add(d);
			d.dispose();
		});
		try {
			fire(main, ClusterFinderCommand.GO_TO_PROJECT_FOLDER_COMMAND);
			fire(main, ClusterFinderCommand.SHOW_HELP_COMMAND);
			// A 300 ms wait gives the 100 ms timer at least two ticks to catch a dialog shown
			// later from the event thread.
			Thread.sleep(300);
		} finally {
			watch.stop();
		}
		assertTrue(shown.isEmpty());
		// Both paths were built from dir, so the help folder resolves to dir/help/ClusterFinder.
		assertEquals(dir.resolve("help/ClusterFinder/ClusterFinder User Manual.pdf"),
				main.getPaths().helpDir().resolve("ClusterFinder User Manual.pdf"));
	}
	/** A bin added from the analysis goes into the library linked to the assay, at the bin's RT. */
	@Test
	void binAddedToTheAssayLibrary() throws Exception {
		MainWindow main = mainWindow();
		// Only this test sets ClusterFinderCore's window reference; the teardown clears it.
		Field core = ClusterFinderCore.class.getDeclaredField("mainWindow");
		core.setAccessible(true);
		core.set(null, main);
		// The row with accession '5793' is read back later by CompoundDao.loadByAccession to build
		// the identity.
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, "
				+ "CHEMICAL_FORMULA, EXACT_MASS, NUM_CARBONS) VALUES ('5793', 'PUBCHEM', 'D-Glucose', 'C6H12O6', 180.06339, 6)");
		CompoundLibrary library = new CompoundLibrary("Bins", "");
		library.setPolarity(Polarity.Positive);
		library.setLibraryType(MsLibraryType.Regular);
		// The library is both stored in the database and added to the in-memory list, then linked
		// to the assay, so the add command can find it as the assay's library.
		LibraryDao.insertLibrary(library);
		ClusterFinderCore.getCompoundLibraries().add(library);
		ClusterFinderProject project = newProject("bins");
		AssayMethod assay = project.getAssays().iterator().next();
		project.addCompoundLibraryForMethod(assay, library);
		ClusterFinderCore.setCurrentProject(project);
		main.setProjectAndAssay(project, assay);

		// a glucose [M+H]+ feature found by the untargeted analysis
		ChemicalModification mh = ChemicalModificationCache.getModificationByName("M+H");
		IROAFeature feature = new IROAFeature(new DataFile("s1.mzML", assay), 3.2);
		feature.setCharge(1);
		// Intensities become 200, 600, 1000, 600, 200 at RT 3.0 to 3.4, so the apex falls at 3.2,
		// the RT the feature was created with.
		double[] shape = {0.2, 0.6, 1.0, 0.6, 0.2};
		for (int i = 0; i < shape.length; i++) {
			// Worked masses: 180.06339 plus a proton gives 181.0707, and six carbons at 1.00335
			// each add 6.0201, giving the C13 mass of 187.0908.
			feature.addC12MsPoint(new MsPoint(181.0707, 1000 * shape[i], 30 + i), 3.0 + i * 0.1);
			feature.addC13MsPoint(new MsPoint(187.0908, 1000 * shape[i], 30 + i), 3.0 + i * 0.1);
		}
		// The peak is finalized only after all points have been added.
		feature.finalizePeak();
		MassSpectrum spectrum = new MassSpectrum();
		// The observed spectrum is the filtered theoretical pattern of C6H12O6 under M+H.
		spectrum.addSpectrumForAdduct(mh, List.of(SpectrumUtils.filteredPatternForFormula("C6H12O6", mh)));
		feature.setObservedSpectrum(spectrum);
		// The connection is borrowed only for the lookup and released right after.
		java.sql.Connection conn = DerbyDatabase.getConnection();
		MsFeatureIdentity glucose = new MsFeatureIdentity(CompoundDao.loadByAccession("5793", conn),
				CompoundIdentificationConfidence.ACCURATE_MASS_RT);
		DerbyDatabase.releaseConnection(conn);
		feature.setPrimaryIdentity(glucose);
		IROAFeatureBin bin = new IROAFeatureBin(feature);
		bin.setPrimaryIdentity(glucose);

		LibraryManagementPanel panel = main.getLibraryManagementPanel();
		// The bin is handed to the adduct-matching panel, which the add command reads from.
		panel.createAdductMatchingPanel().setBinToAdd(bin);
		fire(panel, ClusterFinderCommand.ADD_BIN_TO_LIBRARY);
		ClusterFinderCore.getCompoundLibraries().remove(library);

		// The result is read back from the database by a load task rather than taken from the
		// in-memory object.
		LibraryLoadTask load = new LibraryLoadTask(library.getLibraryId());
		load.run();
		LibraryMsFeature added = load.getLibrary().getFeatures().iterator().next();
		assertEquals("D-Glucose", added.getName());
		// The stored feature takes the bin's RT, within 1e-6.
		assertEquals(bin.getRetentionTime(), added.getRt(), 1e-6);
		// The panel's current library also shows exactly one feature, the one just added.
		assertEquals(1, panel.getCurrentLibrary().getFeatures().size());
	}
}
