/*
 * Runs three batch-panel jobs without the main window. It saves and reopens a batch project file,
 * runs a targeted IROA search on a generated mzML file, and merges per-file result tables. The
 * targeted search connects to an in-memory database and initializes the configuration first, then
 * builds its targets with the M+Na modification from ChemicalModificationCache. The merge runs the
 * panel's background task directly and answers its modal message from a Swing timer, so the test
 * does not block.
 */
package com.solleren.clusterfinder.gui.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibrary;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.iroa.targeted.IroaTargetedSearch;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.utils.ProjectFileUtils;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch jobs as the batch panel runs them: a batch project with assay and raw files is saved and
 * opened again, and the per-file targeted IROA search finds a library target in a small mzML.
 */
class BatchJobsTest {

	/**
	 * Each test gets its own empty directory, used as the project's parent and for generated
	 * files.
	 */
	@TempDir
	Path dir;

	@Test
	void saveAndOpenBatchProject() throws Exception {
		// The results directory must already exist after construction; the check below runs before
		// any save.
		CFBatchProject project = new CFBatchProject("Batch1", "two plates", dir.toFile());
		project.setAssay(new AssayMethod("A1", "HILIC pos", "", Polarity.Positive, 1));
		project.setLibrary(new IROALibrary("IROA plate", Polarity.Positive));
		project.addRawData(List.of(new File(dir.toFile(), "s1.mzML"), new File(dir.toFile(), "s2.mzML")));
		assertTrue(project.getResultsDirectory().isDirectory());

		// The reopened project must give back the name, assay, library, both raw files and the
		// results directory.
		ProjectFileUtils.saveBatchProject(project);
		File file = project.getProjectFile();
		assertTrue(file.getName().endsWith("." + ClusterFinderConfiguration.getBatchProjectFileExtension()));

		CFBatchProject opened = ProjectFileUtils.loadBatchProject(file);
		assertEquals("Batch1", opened.getProjectName());
		assertEquals("HILIC pos", opened.getAssay().getMethodName());
		assertEquals("IROA plate", opened.getLibrary().getLibraryName());
		// One map entry per raw file. The files themselves are never created, so only their paths
		// pass through the save.
		assertEquals(2, opened.getInputOutputFilemap().size());
		assertEquals(project.getResultsDirectory(), opened.getResultsDirectory());
		// A project created without explicit settings still carries targeted IROA parameters after
		// reopening.
		assertNotNull(opened.getPreferences().getParametersMap().get(SettingsClassMap.TARGETED_IROA));
	}

	@Test
	void targetedIroaSearchPerFile() throws Exception {
		// as at program start: modifications from the database, number formats from the preferences
		DerbyDatabase.connect("memory:batchJobsTest", "clusterfinder", "clustfind", false);
		ClusterFinderConfiguration.initialize();
		// The values 203.0526, 6 and 2.0 reappear in the target below, and the found feature must
		// have a retention time of 2.0 within 0.05.
		MzmlFiles.IroaCompound glucose = new MzmlFiles.IroaCompound(203.0526, 6, 2.0, 1.0e6);
		List<MzmlFiles.Scan> scans = MzmlFiles.iroaScans(201, 1.5, 0.005, glucose);
		Path mzml = MzmlFiles.write(dir.resolve("plate1.mzML"), scans);
		// The second argument is null. The search reaches the data through the local path set on
		// the next line.
		DataFile file = new DataFile("plate1.mzML", null);
		file.setLocalPath(mzml.toString());

		// the library holds the pattern at the apex
		MzmlFiles.Scan apex = scans.get(100);
		// Copies the middle scan (index 100 of 201) into the library pattern, so the target
		// matches the generated data point for point.
		MsPoint[] pattern = new MsPoint[apex.mzs().length];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = new MsPoint(apex.mzs()[i], apex.intensities()[i]);
		}
		IROALibraryFeature target = new IROALibraryFeature("T1", "Glucose", 203.0526, 2.0, 6, 95.0, 5.0,
				ChemicalModificationCache.getModificationByName("M+Na"), IROAPatternClass.COMPLETE_PATTERN);
		target.setPeakPattern(pattern);
		// A second target at an m/z where the file has no signal. It must be missing from the
		// results, not reported as found.
		IROALibraryFeature absent = new IROALibraryFeature("T2", "Absent", 350.1, 2.0, 12, 95.0, 5.0,
				ChemicalModificationCache.getModificationByName("M+Na"), IROAPatternClass.COMPLETE_PATTERN);
		absent.setPeakPattern(new MsPoint[] {new MsPoint(350.1, 1000), new MsPoint(362.14, 1000)});

		CFBatchProject project = new CFBatchProject("Batch2", "", dir.toFile());
		IroaTargetedSearch search = new IroaTargetedSearch(file,
				project.getPreferences().getParametersMap().get(SettingsClassMap.TARGETED_IROA), List.of(target, absent));
		// run executes on the test thread, so the search has finished before the checks.
		search.run();

		assertEquals(TaskState.FINISHED, search.getStatus());
		Map<IROALibraryFeature, IROAFeature> results = search.getResults();
		// The message lists the found targets and the per-feature errors, so a wrong count shows
		// what happened.
		assertEquals(1, results.size(), "found: " + results.keySet() + " errors: " + search.getFeatureErrors());
		IROAFeature found = results.get(target);
		assertNotNull(found);
		assertEquals(2.0, found.getRt(), 0.05);
	}
	/** Merging keeps the column header once and the rows of every result file. */
	@Test
	void mergeBatchResults() throws Exception {
		CFBatchProject project = new CFBatchProject("Batch3", "", dir.toFile());
		// Both result files share the header line and each adds one data row.
		Files.write(project.getResultsDirectory().toPath().resolve("s1.txt"), List.of("Name\tArea", "A\t1"));
		Files.write(project.getResultsDirectory().toPath().resolve("s2.txt"), List.of("Name\tArea", "B\t2"));
		ClusterFinderConfiguration.initialize();
		BatchProcessingPanel panel = new BatchProcessingPanel(dir);
		// set as openProject sets it (that method goes on to the main window, absent here)
		Field batch = BatchProcessingPanel.class.getDeclaredField("batchProject");
		batch.setAccessible(true);
		batch.set(panel, project);

		File merged = new File(dir.toFile(), "Batch3_combinedBatchAnalysisResults.TXT");
		// the task ends with a modal "created" message: answer it as the user would
		List<Object> messages = new ArrayList<>();
		// Every 100 ms on the event thread, each showing JDialog whose first content component is
		// a JOptionPane has its message recorded and is answered with OK. Answering closes the
		// modal dialog and lets the task go on.
		Timer closer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane p) {
					messages.add(p.getMessage());
					p.setValue(JOptionPane.OK_OPTION);
				}
			}
		});
		closer.start();
		try {
			// Called directly on the test thread, so the task's work and its closing dialog are
			// over before the assertions. The timer is stopped in finally even if the task throws.
			panel.new MergeResultsTask(merged).computeInBackground();
		} finally {
			closer.stop();
		}
		// Exactly one dialog was seen and answered.
		assertEquals(List.of("Merged results file created."), messages);
		List<String> lines = Files.readAllLines(merged.toPath());
		assertEquals("Name\tArea", lines.get(0));
		// The test fixes no order between the rows of different files, so data rows are compared
		// as a set. The size check then shows the header appears once and no row is repeated.
		assertEquals(Set.of("A\t1", "B\t2"), Set.copyOf(lines.subList(1, lines.size())));
		assertEquals(3, lines.size());
	}
}
