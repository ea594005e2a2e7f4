/*
 * Builds a one-assay IROA project around a synthetic mzML run before each test, runs IROA
 * discovery and then correlation on it, and stores both results in the project. The tests then
 * drive the correlation panel, its cluster visualizer and the adduct finder against those stored
 * clusters. Private GUI parts are reached through reflection. MainWindow's static task runner is
 * swapped for the test controller around each test. Confirmation dialogs that the delete and clear
 * commands open are answered or closed by a Swing timer that fires while the command waits on
 * them.
 */
package com.solleren.clusterfinder.gui.corr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.analysis.discovery.DiscoveryIroaTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.corr.clustertree.ClusterDockable;
import com.solleren.clusterfinder.gui.corr.vis.ClusterVisualizerFrame;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationDataObject;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationDataPanel;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationMatrix;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationMatrixTable;
import com.solleren.clusterfinder.gui.corr.vis.table.FormulaCellEditor;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.analysis.correlation.AdductCombinationFinder;
import com.solleren.clusterfinder.task.analysis.correlation.CorrelationTask;
import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.utils.Range;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleting and visualizing the clusters a correlation run finds in an IROA run of glucose as [M+H]+ and [M+Na]+. */
class CorrelationClusterJobsTest {

	/**
	 * JUnit gives each test its own folder; it holds the written mzML file and is passed to every
	 * CorrelationPanel built here.
	 */
	@TempDir
	Path dir;

	/**
	 * JUnit's default lifecycle builds a new test instance per method, so each test starts with a
	 * fresh assay and project that searchAndCorrelate fills.
	 */
	private final AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
	private final ClusterFinderProject project = new ClusterFinderProject("corr", "", ProjectType.BASIC_IROA);
	/**
	 * The run's only data file, set in setup and passed to showCluster and to the correlation
	 * matrices the tests build.
	 */
	private DataFile file;

	/**
	 * Runs once for the class: configuration, a named in-memory Derby database and the chemical
	 * modification lists are set up before any project is built.
	 */
	@BeforeAll
	static void startUp() throws Exception {
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:correlationClusterJobs", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
	}

	/**
	 * Writes MainWindow's static taskRunner through reflection; set accepts a null owner only
	 * because the field is static. restore puts null back so the test controller does not outlive
	 * the test.
	 */
	private static void setTaskRunner(Object runner) throws Exception {
		Field f = MainWindow.class.getDeclaredField("taskRunner");
		f.setAccessible(true);
		f.set(null, runner);
	}

	/**
	 * Reads a private field by name through reflection. getDeclaredField looks only at the runtime
	 * class itself, not its superclasses, so the field must be declared there or
	 * NoSuchFieldException ends the test.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Order matters: assay and data file are registered and the identification options set before
	 * discovery runs, and discovery's bins are in the project before correlation runs.
	 */
	@BeforeEach
	void searchAndCorrelate() throws Exception {
		setTaskRunner(new ImmediateTaskController());
		project.addAssayMethod(assay);
		project.setActiveAssay(assay);
		// The synthetic run holds two IROA compounds at 181.07066 and 203.05261, the m/z of the
		// two glucose ions the class comment names.
		Path mzml = MzmlFiles.write(dir.resolve("run01.mzML"), MzmlFiles.iroaScans(150, 2.0, 0.02,
				new MzmlFiles.IroaCompound(181.07066, 6, 3.0, 2e6), new MzmlFiles.IroaCompound(203.05261, 6, 3.0, 1e6)));
		file = new DataFile("run01.mzML", assay);
		file.setLocalPath(mzml.toString());
		project.addDataFile(file, assay);
		ExperimentalSample sample = new ExperimentalSample("S1", "Sample 1");
		sample.addDataFile(file);
		sample.addDesignLevel(ControlLevel.SAMPLE_LEVEL);
		project.getExperimentDesign().addSample(sample);
		// The options are looked up by their exact display strings, so these must match the
		// parameter definitions word for word.
		ParameterSet id = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
		id.getParameter("Use selected custom libraries for compound identification").setValue(false);
		id.getParameter("Search compound database (accurate mass + #C)").setValue(false);
		id.getParameter("Generate formulas for unidentified compounds").setValue(false);
		// The project is made current before the tasks run and is cleared again in restore.
		ClusterFinderCore.setCurrentProject(project);

		DiscoveryIroaTask discovery = new DiscoveryIroaTask(project, assay);
		discovery.run();
		// The test itself copies the discovery bins into the project's untargeted results for this
		// assay; the correlation run below works on UNTARGETED_IROA for the same assay.
		project.getUntargetedResultsMap().get(assay).addAll(discovery.getBins());
		CorrelationAnalysisParameterSet p = new CorrelationAnalysisParameterSet(new Range(0.0, 100.0), 0.05, 0.8,
				15.0, 20.0, 100.0, 1, 20);
		// The same parameter set is stored on the project for this assay and search type and is
		// also passed to the task.
		project.setCorrelationAnalysisParameters(assay, SearchType.UNTARGETED_IROA, p);
		CorrelationTask correlation = new CorrelationTask(project, assay, SearchType.UNTARGETED_IROA, p);
		correlation.run();
		// Clusters go into the project's correlation results, the collection that glucoseCluster
		// and the delete and clear tests read.
		project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).addAll(correlation.getClusters());
	}

	@AfterEach
	void restore() throws Exception {
		setTaskRunner(null);
		ClusterFinderCore.setCurrentProject(null);
	}

	/**
	 * Picks the first stored cluster with more than one identity; orElseThrow ends the test with
	 * NoSuchElementException when correlation found none.
	 */
	private MsFeatureCluster glucoseCluster() {
		return project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).stream()
				.filter(c -> c.getIdentities().size() > 1).findFirst().orElseThrow();
	}

	/** SHOW_CORRELATION_VIZUALIZATION_COMMAND: the visualizer's table lists the cluster's identities. */
	@Test
	void visualizerShowsTheClusterCorrelationTable() throws Exception {
		MsFeatureCluster cluster = glucoseCluster();
		// Only the visualizer that the panel creates is used; the panel itself is never shown.
		ClusterVisualizerFrame visualizer = (ClusterVisualizerFrame) field(new CorrelationPanel(dir), "correlationVisualizer");

		visualizer.showCluster(cluster, file);

		// Two reflective steps: the visualizer's table panel, then the data panel inside it.
		CorrelationDataPanel table = (CorrelationDataPanel) field(field(visualizer, "correlationTablePanel"), "correlationDataPanel");
		assertEquals(cluster.getIdentities().size(), table.getTable().getRowCount());
		// More columns than identities means the table carries at least one column beside one per
		// identity.
		assertTrue(table.getTable().getColumnCount() > cluster.getIdentities().size());
	}

	/** A one-identity cluster is chosen after a larger one, then the user sorts: the old cluster does not come back. */
	@Test
	void sortAfterAOneIdentityClusterDoesNotBringBackThePreviousOne() throws Exception {
		MsFeatureCluster glucose = glucoseCluster();
		// A hand-built cluster holding just the glucose cluster's primary feature, with a
		// one-file, one-identity matrix into which no correlation is put.
		MsFeatureCluster single = MsFeatureCluster.create();
		LCMSFeature feature = glucose.getPrimaryFeature();
		single.addFeature(feature);
		single.setClusterCorrelationMatrix(new CorrelationMatrix(new DataFile[] { file },
				new MsFeatureIdentity[] { feature.getPrimaryIdentity() }));
		ClusterVisualizerFrame visualizer = (ClusterVisualizerFrame) field(new CorrelationPanel(dir), "correlationVisualizer");
		// Showing the larger cluster first leaves state in the visualizer that the single cluster
		// must replace.
		visualizer.showCluster(glucose, file);

		visualizer.showCluster(single, file);
		// The sort runs while the single cluster is shown; any row afterwards could only come from
		// the glucose cluster.
		visualizer.actionPerformed(new ActionEvent(visualizer, 0, ClusterFinderCommand.SORT_IDENTITIES_BY_MZ_COMMAND.getName()));

		CorrelationDataPanel table = (CorrelationDataPanel) field(field(visualizer, "correlationTablePanel"), "correlationDataPanel");
		// sorting by m/z lists only identities with stored correlations, and the single one has none
		assertEquals(0, table.getTable().getRowCount());
	}

	/** The formula editor opened on an empty matrix cell after a data cell hands back the empty value, not the other cell's data. */
	@Test
	void formulaEditorHandsBackTheValueOfTheCellItEdits() throws Exception {
		MsFeatureCluster cluster = glucoseCluster();
		ClusterVisualizerFrame visualizer = (ClusterVisualizerFrame) field(new CorrelationPanel(dir), "correlationVisualizer");
		visualizer.showCluster(cluster, file);
		CorrelationMatrixTable table = ((CorrelationDataPanel) field(field(visualizer, "correlationTablePanel"), "correlationDataPanel")).getTable();
		// features[0] and features[1] need at least two features; toArray into an IROAFeature
		// array throws ArrayStoreException if any feature is of another type.
		IROAFeature[] features = cluster.getFeatures().toArray(new IROAFeature[0]);
		// A fresh editor, not the table's own, so only the two calls below shape its state.
		FormulaCellEditor editor = new FormulaCellEditor();

		// First a data cell at row 0, column 7 holding a pair of features, then an empty cell at
		// row 1, column 6 with a null value; the editor must report the second cell, so its value
		// is null.
		editor.getTableCellEditorComponent(table, new CorrelationDataObject(features[0], features[1]), true, 0, 7);
		editor.getTableCellEditorComponent(table, null, true, 1, 6);

		assertNull(editor.getCellEditorValue());
	}

	/** DELETE_CLUSTER_COMMAND, answered Yes: the cluster leaves the results and stays away after Reset filter. */
	@Test
	void confirmedDeleteRemovesTheCluster() throws Exception {
		MsFeatureCluster cluster = glucoseCluster();
		CorrelationPanel panel = new CorrelationPanel(dir);
		// Loading the project into the panel fills the cluster tree that the delete command works
		// on.
		panel.onProjectChanged(project, assay);
		ClusterDockable tree = (ClusterDockable) field(panel, "clusterTree");
		// Selection runs on the event thread, and invokeAndWait returns only after it is done, so
		// the command below sees the cluster selected.
		SwingUtilities.invokeAndWait(() -> tree.getTree().selectCluster(cluster));

		// The delete command blocks in a confirmation dialog. This timer fires every 100 ms on the
		// event thread and, on any showing dialog whose first content component is a JOptionPane,
		// sets the Yes value, which closes that dialog.
		Timer yes = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane o)
					o.setValue(JOptionPane.YES_OPTION);
			}
		});
		yes.start();
		try {
			panel.actionPerformed(new ActionEvent(panel, 0, ClusterFinderCommand.DELETE_CLUSTER_COMMAND.getName()));
		} finally {
			// Stopped in finally so the timer cannot answer dialogs opened later, even when the
			// command throws.
			yes.stop();
		}
		// After a filter reset, the deleted cluster must stay out of both the results and the
		// tree.
		panel.actionPerformed(new ActionEvent(panel, 0, ClusterFinderCommand.RESET_FILTER_CLUSTERS_COMMAND.getName()));

		assertFalse(project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).contains(cluster));
		// An empty invokeAndWait returns only after events already queued on the event thread have
		// run, so tree updates posted there are done before the model is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(List.of(tree.getTreeModel().getClusters()).contains(cluster));
	}

	/** CLEAR_CORRELATION_RESULTS_COMMAND with the dialog closed unanswered: the stored results stay. */
	@Test
	void closedClearDialogKeepsTheResults() throws Exception {
		CorrelationPanel panel = new CorrelationPanel(dir);
		panel.onProjectChanged(project, assay);
		// Counted after the panel has loaded the project and before the clear command runs.
		int stored = project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).size();

		// Instead of answering, this timer sends WINDOW_CLOSING to the option dialog, so the
		// confirmation ends as closed without a choice and the results must stay.
		Timer close = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane)
					d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			}
		});
		close.start();
		try {
			panel.actionPerformed(new ActionEvent(panel, 0, ClusterFinderCommand.CLEAR_CORRELATION_RESULTS_COMMAND.getName()));
		} finally {
			close.stop();
		}

		// A positive count keeps the equality check below from passing on an empty result set.
		assertTrue(stored > 0);
		assertEquals(stored, project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).size());
	}

	/** Annotating a cluster in which a non-primary feature has no spectrum finishes instead of failing. */
	@Test
	void annotationSkipsSpectrumOfFeatureWithoutOne() throws Exception {
		MsFeatureCluster cluster = glucoseCluster();
		// A feature built only from a name, m/z 250.0 and RT 3.0, with no spectrum attached, added
		// as a non-primary member beside the glucose features.
		LCMSFeature noSpectrum = new LCMSFeature("no spectrum", 250.0, 3.0);
		cluster.addFeature(noSpectrum);
		AdductCombinationFinder finder = new AdductCombinationFinder(cluster, cluster.getPrimaryFeature(), null, 20.0);

		// run executes on this thread, so the state can be checked right after it returns.
		finder.run();

		assertEquals(TaskState.FINISHED, finder.getState());
		// The feature without a spectrum still gets a key in the annotation map.
		assertTrue(cluster.getAnnotationMap().containsKey(noSpectrum));
	}
}
