package com.solleren.clusterfinder.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.solleren.clusterfinder.gui.preferences.PreferencesDialog;
import com.solleren.clusterfinder.gui.toolbox.FormulaGeneratorPanel;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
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
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskQueue;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.tasks.TaskPriority;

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
import java.lang.reflect.Field;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the main window's menus (jobs.md section 3), driven below the modal dialogs. */
class MenuJobsTest {

	@TempDir
	Path dir;

	/** Runs each task at once on the calling thread and keeps it. */
	private static final class ImmediateController implements TaskController {
		final List<Task> tasks = new ArrayList<>();

		@Override
		public void addTaskWithPriority(Task task, TaskPriority priority) {
			tasks.add(task);
			task.run();
		}

		@Override
		public void cancelAllTasks() {
		}

		@Override
		public TaskQueue getTaskQueue() {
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

	private final ImmediateController controller = new ImmediateController();

	@BeforeAll
	static void connect() throws Exception {
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:menuJobs", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
	}

	/** Stands in for the task controller a MainWindow would create, so windows submit to it. */
	private void useControllerAsMainTaskRunner(TaskController taskController) throws Exception {
		Field field = MainWindow.class.getDeclaredField("taskRunner");
		field.setAccessible(true);
		field.set(null, taskController);
	}

	@AfterEach
	void clearMainTaskRunner() throws Exception {
		useControllerAsMainTaskRunner(null);
		ClusterFinderCore.setCurrentProject(null);
	}

	private static void fire(java.awt.event.ActionListener listener, ClusterFinderCommand command) {
		listener.actionPerformed(new ActionEvent(listener, ActionEvent.ACTION_PERFORMED, command.getName()));
	}

	private ClusterFinderProject newProject(String name) {
		ClusterFinderProject project = new ClusterFinderProject(name, "menu jobs", ProjectType.BASIC_IROA);
		project.addAssayMethod(new AssayMethod(name + " HILIC pos", "test assay", Polarity.Positive, 1));
		assertTrue(project.createDirectoryStructure(dir.toFile()));
		return project;
	}

	private ProjectRepository repository() {
		return new AppContext(new ApplicationPaths(dir, dir)).openSession(controller);
	}

	private File projectFile(ClusterFinderProject project) {
		return new File(project.getProjectDirectory(), project.getProjectName() + "."
				+ ClusterFinderConfiguration.getMultipartProjectFileExtension());
	}

	/** M1: the wizard's project gets its folders and, per assay, a parameter set for every module. */
	@Test
	void newProjectGetsFoldersAndAssayPreferences() {
		ClusterFinderProject project = newProject("fresh");
		for (String folder : List.of("RawData", "Results", "Libraries", "ResultObjects", "Snapshots")) {
			assertTrue(new File(project.getProjectDirectory(), folder).isDirectory(), folder);
		}
		AssayMethod assay = project.getAssays().iterator().next();
		Map<SettingsClassMap, ?> sets = project.getAssayPreferences(assay).getParametersMap();
		assertEquals(Set.of(SettingsClassMap.values()), sets.keySet());
		assertNotNull(project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.MLS_LIBRARY_SEARCH)
				.getParameter(FeatureSearchParameterSet.MSMS_ISOLATION_WINDOW));
	}

	/** M3 then M2: a save with notes writes the project and a snapshot; opening reads it back. */
	@Test
	void savedProjectOpensAgain() throws Exception {
		ClusterFinderProject project = newProject("saved");
		List<TaskState> done = new ArrayList<>();
		repository().save(project, InputSpec.withNotes("my notes"), done::add);
		assertEquals(List.of(TaskState.FINISHED), done);
		assertEquals("my notes", new JsonSnapshotStore(ProjectObjectMapperFactory.create())
				.listSnapshots(project.getResultSnapshotsDirectory().toPath()).get(0).notes());

		repository().openProject(projectFile(project), new ArrayList<>(), false, null, null);
		ProjectLoadTask2 load = (ProjectLoadTask2) controller.tasks.get(controller.tasks.size() - 1);
		assertEquals(TaskState.FINISHED, load.getState());
		assertEquals("saved", load.getProject().getProjectName());
		assertEquals("saved HILIC pos", load.getProject().getActiveAssay().getMethodName());
	}

	/** M4: saving the setup without results writes the project file but no snapshot. */
	@Test
	void setupSavedWithoutResults() throws Exception {
		ClusterFinderProject project = newProject("setup");
		repository().save(project, InputSpec.empty(), null);
		assertTrue(projectFile(project).isFile());
		assertTrue(new JsonSnapshotStore(ProjectObjectMapperFactory.create())
				.listSnapshots(project.getResultSnapshotsDirectory().toPath()).isEmpty());
	}

	/** M5: a copy lands in the chosen folder while the open project keeps its location. */
	@Test
	void projectCopyKeepsTheOpenProjectInPlace() throws Exception {
		ClusterFinderProject project = newProject("original");
		File home = project.getProjectDirectory();
		Path target = Files.createDirectories(dir.resolve("copies"));
		repository().save(project, InputSpec.ofFileAndNames(target.toFile(), Set.of()), null);
		assertEquals(TaskState.FINISHED, controller.tasks.get(0).getStatus());
		assertTrue(target.resolve("original.cfmp").toFile().isFile());
		assertEquals(home, project.getProjectDirectory());
	}

	/** M9: the panels menu sends each panel's name, which MainWindow matches to show or hide it. */
	@Test
	void panelsMenuSendsPanelNames() {
		List<String> sent = new ArrayList<>();
		MainMenuBar menuBar = new MainMenuBar(e -> sent.add(e.getActionCommand()));
		Map<CFPanels, Boolean> showing = new EnumMap<>(CFPanels.class);
		showing.put(CFPanels.IROA_PROJECT_SETUP, true);
		showing.put(CFPanels.LIBRARY_MANAGEMENT, false);
		menuBar.updatePanelsMenu(showing);

		JMenu panels = menuBar.getMenu(2);
		for (int i = 0; i < panels.getItemCount(); i++) {
			JMenuItem item = panels.getItem(i);
			if (item != null) {
				item.doClick();
			}
		}
		assertEquals(List.of(CFPanels.IROA_PROJECT_SETUP.getName(), CFPanels.LIBRARY_MANAGEMENT.getName(),
				ClusterFinderCommand.UNLOCK_PANEL_LAYOUT_COMMAND.getName()), sent);
	}

	/** M10: the toolbox's generate command queues a formula search that finds caffeine from its [M+H]+. */
	@Test
	void toolboxGeneratesFormulasForAMass() throws Exception {
		useControllerAsMainTaskRunner(controller);
		FormulaGeneratorPanel panel = new FormulaGeneratorPanel();
		panel.setPolarity(Polarity.Positive);
		panel.setAdduct(ChemicalModificationCache.getModificationByName("M+H"));
		panel.setInputMass(195.08765);
		fire(panel, ClusterFinderCommand.GENERATE_FORMULA_COMMAND);

		FormulaGenerationTask task = (FormulaGenerationTask) controller.tasks.get(0);
		assertEquals(TaskState.FINISHED, task.getStatus());
		List<String> formulas = new ArrayList<>();
		task.getFormulas().molecularFormulas().forEach(f -> formulas.add(MolecularFormulaManipulator.getString(f)));
		assertTrue(formulas.contains("C8H10N4O2"), formulas.toString());
	}

	/** M11: adding the negative-mode losses stores them once; a second run adds nothing. */
	@Test
	void chemModEditorAddsNegativeLossesOnce() throws Exception {
		useControllerAsMainTaskRunner(controller);
		ChemicalModificationEditor editor = new ChemicalModificationEditor(dir);
		int before = AdductRegistry.loadModifications().size();
		fire(editor, ClusterFinderCommand.ADD_NEGATIVE_LOSSES_COMMAND);
		Set<String> names = AdductRegistry.loadModifications().stream().map(ChemicalModification::getName)
				.collect(Collectors.toSet());
		assertTrue(names.containsAll(Set.of("-CH2", "-O3S", "-C6H8O6")), names.toString());
		int after = names.size();
		assertTrue(after > before);
		fire(editor, ClusterFinderCommand.ADD_NEGATIVE_LOSSES_COMMAND);
		assertEquals(after, AdductRegistry.loadModifications().size());
		assertNotNull(ChemicalModificationCache.getModificationByName("-CH2"));
		editor.dispose();
	}

	/** M12: the assay manager's save commands insert a new method and update it in ACQUISITION_METHOD. */
	@Test
	void assayManagerAddsAndEditsAMethod() throws Exception {
		AssayMethodsDialog manager = new AssayMethodsDialog();
		Field editorField = AssayMethodsDialog.class.getDeclaredField("assayEditorDialog");
		editorField.setAccessible(true);
		AssayEditorDialog editor = (AssayEditorDialog) editorField.get(manager);

		editor.setAssayMethod(new AssayMethod("RP neg", "first text", Polarity.Negative, 2), true);
		fire(manager, ClusterFinderCommand.ADD_ASSAY_METHOD_COMMAND);
		AssayMethod stored = AssayMethodDao.findAssayMethodByName("RP neg");
		assertNotNull(stored);
		assertEquals(Polarity.Negative, stored.getPolarity());

		stored.setMethodDescription("second text");
		editor.setAssayMethod(stored, false);
		fire(manager, ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND);
		assertEquals("second text", AssayMethodDao.findAssayMethodByName("RP neg").getMethodDescription());
		manager.dispose();
	}

	/** M13: saving in the preferences dialog stores the shown sets into the project's assay preferences. */
	@Test
	void preferencesAreSavedIntoTheAssayPreferences() throws Exception {
		ClusterFinderProject project = newProject("prefs");
		AssayMethod assay = project.getAssays().iterator().next();
		ClusterFinderCore.setCurrentProject(project);
		AssayPreferences assayPreferences = project.getAssayPreferences(assay);
		assayPreferences.getParametersMap().get(SettingsClassMap.UNTARGETED_IROA)
				.getParameter(FeatureSearchParameterSet.MASS_ERROR_PPM).setValue(7.0);

		PreferencesDialog dialog = new PreferencesDialog();
		dialog.loadForAssay(assay, assayPreferences);
		assayPreferences.getParametersMap().clear();
		fire(dialog, ClusterFinderCommand.SAVE_PREFERENCES);

		assertEquals(Set.of(ApplicationSettings.CLUSTER_FINDER_SETTINGS), assayPreferences.getParametersMap().keySet());
		assertEquals(7.0, assayPreferences.getParametersMap().get(SettingsClassMap.UNTARGETED_IROA)
				.getParameter(FeatureSearchParameterSet.MASS_ERROR_PPM).getValue());
		dialog.dispose();
	}
}
