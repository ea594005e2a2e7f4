/*
 * Drives the IROA project setup jobs without showing their modal dialogs. All tests share one
 * in-memory database and configuration prepared once in connect(). Each test builds its own
 * project in a fresh temporary directory and calls dialog and panel methods directly. Tests that
 * need background work plant an ImmediateTaskController into MainWindow's static task runner.
 * reset() clears that controller and the current project after every test.
 */
package com.solleren.clusterfinder.gui.cf.projectsetup;

import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.assaymethod.AcquisitionMethodDialog;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.rawfiles.AddSamplesDialog;
import com.solleren.clusterfinder.gui.rawfiles.ExperimentPanel;
import com.solleren.clusterfinder.gui.sampleproperties.SampleTable;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.utils.ExperimentDesignReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the IROA project setup panel, driven below the modal dialogs. */
class ProjectSetupJobsTest {

	/**
	 * JUnit injects a new temporary directory into this instance field for each test, so projects
	 * from different tests never share folders.
	 */
	@TempDir
	Path dir;


	/**
	 * Static and run once, so assay methods inserted by one test stay in the database for later
	 * ones; the P1/P2/P3 name prefixes keep them apart.
	 */
	@BeforeAll
	static void connect() throws Exception {
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:projectSetupJobs", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
	}

	/**
	 * Both settings are static and global, so leaving either set would leak into the next test.
	 */
	@AfterEach
	void reset() throws Exception {
		setMainTaskRunner(null);
		ClusterFinderCore.setCurrentProject(null);
	}

	/** Stands in for the task controller a MainWindow would create, so dialogs submit to it. */
	private static void setMainTaskRunner(TaskController controller) throws Exception {
		// The field is static, which is why set is passed null as the target object.
		Field field = MainWindow.class.getDeclaredField("taskRunner");
		field.setAccessible(true);
		field.set(null, controller);
	}

	private ClusterFinderProject newProject(String name, AssayMethod assay) {
		ClusterFinderProject project = new ClusterFinderProject(name, "setup jobs", ProjectType.BASIC_IROA);
		project.addAssayMethod(assay);
		// The project directories are created under the test's temporary directory, and the test
		// fails at once if that does not succeed.
		assertTrue(project.createDirectoryStructure(dir.toFile()));
		return project;
	}

	/**
	 * Returns the first JTable found in a depth-first walk, or null; a child subtree that contains
	 * a table is searched twice, once to test it and once to return the result.
	 */
	private static JTable findTable(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JTable table) {
				return table;
			}
			if (component instanceof Container child && findTable(child) != null) {
				return findTable(child);
			}
		}
		return null;
	}

	/** The database method selector offers only the enabled methods the project lacks. */
	@Test
	void methodSelectorOffersMethodsNotInTheProject() throws Exception {
		AssayMethod inProject = new AssayMethod("P1 HILIC pos", "in project", Polarity.Positive, 1);
		AssayMethod offered = new AssayMethod("P1 RP neg", "offered", Polarity.Negative, 1);
		AssayMethodDao.insertAssayMethod(inProject);
		AssayMethodDao.insertAssayMethod(offered);
		// The project's method is read back from the database rather than using the in-memory
		// object, so it matches the stored record the selector compares against.
		ClusterFinderProject project = newProject("p1", AssayMethodDao.findAssayMethodByName("P1 HILIC pos"));

		AcquisitionMethodDialog selector = new AcquisitionMethodDialog(e -> { }, true);
		selector.setMultipleSelection(true);
		selector.loadAvailableMethods(project);
		// The selector's table is found by walking its content pane; selecting all rows makes
		// getSelectedAssayMethods return every method offered.
		JTable table = findTable(selector.getContentPane());
		table.selectAll();
		List<String> names = selector.getSelectedAssayMethods().stream().map(AssayMethod::getMethodName)
				.collect(Collectors.toList());
		// The checks use contains rather than an exact list, so other enabled methods in the
		// shared database do not break the test.
		assertTrue(names.contains("P1 RP neg"), names.toString());
		assertTrue(!names.contains("P1 HILIC pos"), names.toString());
		selector.dispose();
	}

	/** Added mzML files are copied into RawData/<assay> and become data files of new samples. */
	@Test
	void addedRawFilesAreCopiedAndAttachedToSamples() throws Exception {
		AssayMethod assay = new AssayMethod("P2 HILIC pos", "raw data", Polarity.Positive, 1);
		ClusterFinderProject project = newProject("p2", assay);
		ClusterFinderCore.setCurrentProject(project);
		// The controller is expected to run each submitted task immediately and record it in
		// tasks, so the task's state can be checked right after actionPerformed returns.
		ImmediateTaskController controller = new ImmediateTaskController();
		setMainTaskRunner(controller);
		// Writes a small two-scan mzML file outside the project so that adding it has to copy it
		// in.
		Path source = MzmlFiles.write(Files.createDirectories(dir.resolve("incoming")).resolve("S01.mzML"),
				List.of(new MzmlFiles.Scan(1.0, new double[] { 100.0, 200.0 }, new double[] { 1000, 2000 }),
						new MzmlFiles.Scan(1.1, new double[] { 100.0, 200.0 }, new double[] { 1500, 2500 })));

		ExperimentPanel panel = new ExperimentPanel(project, assay);
		AddSamplesDialog dialog = new AddSamplesDialog(panel, new File[] { source.toFile() }, true);
		// The action command string selects the dialog's add-raw-data path, the same as pressing
		// its button.
		dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "Add raw data"));
		assertEquals(TaskState.FINISHED, controller.tasks.get(0).getStatus());
		// Work posted to the event thread by the finished task runs before this empty task, so the
		// project is updated before it is inspected.
		SwingUtilities.invokeAndWait(() -> { });

		// The assay folder name is the method name with spaces turned into underscores: "P2 HILIC
		// pos" becomes P2_HILIC_pos.
		File copied = new File(project.getRawDataDirectory(), "P2_HILIC_pos/S01.mzML");
		assertTrue(copied.isFile());
		List<DataFile> files = new ArrayList<>(project.getDataFilesForMethod(assay));
		assertEquals(1, files.size());
		// The data file records a path relative to the project directory, not the absolute
		// location of the copy.
		assertEquals("RawData/P2_HILIC_pos/S01.mzML", files.get(0).getLocalPath());
		assertEquals(1, project.getExperimentDesign().getSamples().size());
		// The new sample must hold the same data file object that the project lists for the assay.
		assertTrue(project.getExperimentDesign().getSamples().iterator().next().getDataFilesForMethod(assay).contains(files.get(0)));
	}

	/** A design exported from the sample table loads back with its samples and levels. */
	@Test
	void exportedDesignLoadsBack() throws Exception {
		ClusterFinderProject project = newProject("p3",
				new AssayMethod("P3 HILIC pos", "design", Polarity.Positive, 1));
		ExperimentDesign design = project.getExperimentDesign();
		ExperimentDesignFactor treatment = new ExperimentDesignFactor("Treatment");
		treatment.addLevel(new ExperimentDesignLevel("Drug"));
		treatment.addLevel(new ExperimentDesignLevel("Placebo"));
		design.addFactor(treatment);
		ExperimentalSample first = new ExperimentalSample("S1", "first");
		first.addDesignLevel(treatment.getLevelByName("Drug"));
		ExperimentalSample second = new ExperimentalSample("S2", "second");
		second.addDesignLevel(treatment.getLevelByName("Placebo"));
		design.addSample(first);
		design.addSample(second);

		// The sample table produces the export text from the project's design; that text is
		// written to a file and parsed back.
		SampleTable table = new SampleTable();
		table.setProject(project);
		File file = dir.resolve("design.txt").toFile();
		Files.writeString(file.toPath(), table.getDesignText());

		ExperimentDesign read = ExperimentDesignReader.readExperimentDesign(file);
		// The exported text is the failure message, so a parse failure shows what was written.
		assertNotNull(read, table.getDesignText());
		// A second, fresh project supplies an empty design to load into, so nothing from the
		// source design can leak through.
		ExperimentDesign target = new ClusterFinderProject("p3b", "", ProjectType.BASIC_IROA).getExperimentDesign();
		target.replaceDesign(read);
		ExperimentDesignFactor loaded = target.getFactorByName("Treatment");
		assertNotNull(loaded);
		for (ExperimentalSample sample : target.getSamples()) {
			// Each sample gets the level it was given: S1 Drug and S2 Placebo.
			assertEquals(sample.getSampleId().equals("S1") ? "Drug" : "Placebo", sample.getLevel(loaded).getName());
		}
		// Ids are sorted because the test does not rely on the order of getSamples.
		assertEquals(List.of("S1", "S2"), target.getSamples().stream().map(ExperimentalSample::getSampleId)
				.sorted().collect(Collectors.toList()));
	}
}
