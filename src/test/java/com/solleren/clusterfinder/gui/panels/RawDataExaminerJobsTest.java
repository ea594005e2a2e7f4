/*
 * Drives the raw data examiner from file selection to plot. A project with two generated mzML
 * files is shown in a ClusterPanel, and both files are selected in its tree. The test then checks
 * that one ChromatogramExtractionTask finished and that the chromatogram plot has one series per
 * file, in the file's colour. MainWindow's static task runner is replaced, and private fields are
 * read, through reflection. reset puts the runner back to null after each test.
 */
package com.solleren.clusterfinder.gui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.extraction.chromatogram.ChromatogramExtractionTask;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.plot.PlotDockable;
import com.solleren.clusterfinder.gui.plot.PlotModel;
import com.solleren.clusterfinder.gui.tree.DataFileTree;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import com.solleren.clusterfinder.testdata.MzmlFiles;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Selecting data files in the raw data examiner runs ChromatogramExtractionTask through the
 * task controller and plots each file's total ion chromatogram in the file's colour.
 */
class RawDataExaminerJobsTest {

	/**
	 * Fresh folder per test, used for the mzML files, the panel's folders and the SVG output.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void reset() throws Exception {
		// Clears the static runner so the test controller does not carry over into other tests.
		field(MainWindow.class, "taskRunner").set(null, null);
	}

	/**
	 * Looks up a declared field, private ones included, and opens it; static fields are then read
	 * or set with a null target.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	void selectedFilesGetTheirChromatogramsPlotted() throws Exception {
		ClusterFinderConfiguration.initialize();
		ImmediateTaskController controller = new ImmediateTaskController();
		// The controller is installed before the panel is built, so the task started by the tree
		// selection goes to it.
		field(MainWindow.class, "taskRunner").set(null, controller);
		AssayMethod assay = new AssayMethod("X1 pos", "raw data", Polarity.Positive, 1);
		ClusterFinderProject project = new ClusterFinderProject("x1", "", ProjectType.BASIC_IROA);
		project.addAssayMethod(assay);
		DataFile[] files = new DataFile[2];
		// Two files, red and blue, each with two scans: at RT 1.0 intensities 100 and 200 + i, at
		// RT 1.1 a single 50.
		for (int i = 0; i < 2; i++) {
			files[i] = new DataFile("S0" + i + ".mzML", assay);
			files[i].setColor(i == 0 ? Color.RED.getRGB() : Color.BLUE.getRGB());
			files[i].setLocalPath(MzmlFiles.write(dir.resolve(files[i].getFileName()), List.of(
					new MzmlFiles.Scan(1.0, new double[] { 100.0, 200.0 }, new double[] { 100, 200 + i }),
					new MzmlFiles.Scan(1.1, new double[] { 150.0 }, new double[] { 50 }))).toString());
			project.addDataFile(files[i], assay);
		}
		ClusterPanel panel = new ClusterPanel(dir, dir);
		panel.updateProject(project, assay);
		// The file tree is private, so it is reached through reflection.
		DataFileTree tree = (DataFileTree) field(ClusterPanel.class, "fileTree").get(panel);
		// The selection is made on the event dispatch thread; the empty invokeAndWait that follows
		// returns only after events queued before it have run.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(
				new TreePath[] { new TreePath(tree.findNode(files[0]).getPath()), new TreePath(tree.findNode(files[1]).getPath()) }));
		SwingUtilities.invokeAndWait(() -> { });

		// Selecting two files at once gives a single extraction task covering both, and it has
		// already finished.
		assertEquals(1, controller.tasks.size());
		assertEquals(ChromatogramExtractionTask.class, controller.tasks.get(0).getClass());
		assertEquals(TaskState.FINISHED, controller.tasks.get(0).getStatus());
		Object chromatogramPanel = field(ClusterPanel.class, "chromatogramPanel").get(panel);
		// The chart panel sits in PlotDockable's plotModel field.
		XYPlot plot = ((ChartPanel) field(PlotDockable.class, "plotModel").get(chromatogramPanel))
				.getChart().getXYPlot();
		XYDataset dataset = plot.getDataset(0);
		assertEquals(2, dataset.getSeriesCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(1, files[i].getChromatograms().size());
			// Series i belongs to file i and is painted in that file's colour.
			assertEquals(new Color(files[i].getColor()), plot.getRenderer(0).getSeriesPaint(i));
			assertEquals(2, dataset.getItemCount(i));
			assertEquals(1.0, dataset.getXValue(i, 0), 1e-9);
			// The first point is scan 1's total 100 + 200 + i, that is 300 for the first file and
			// 301 for the second; the second point is scan 2's 50.
			assertEquals(300.0 + i, dataset.getYValue(i, 0), 1e-9);
			assertEquals(50.0, dataset.getYValue(i, 1), 1e-9);
		}
		// The plot toolbar's SVG export writes what is drawn.
		File svg = dir.resolve("chromatograms.svg").toFile();
		// The output format is chosen from the SAVE_AS_SVG command name, at 400 by 300.
		PlotModel.writeChart(plot.getChart(), ClusterFinderCommand.SAVE_AS_SVG.getName(), svg, 400, 300);
		assertTrue(Files.readString(svg.toPath()).contains("<svg"));
	}
}
