/*
 * Drives bin-level jobs of the untargeted analysis through the entry points the panel uses: sample
 * import, the DDA inclusion list export, bin deletion, the LTRS QC upload and manual reintegration
 * from the chromatogram menu. Projects come from an UntargetedJobsTest instance whose setup and
 * controller swap are called by hand, because JUnit runs those callbacks only on its own test
 * instances. GUI tests show the panel in a real JFrame and send it commands or synthetic mouse
 * events on the event thread. A Swing Timer answers the modal dialogs those commands open. The
 * frame is disposed after each test.
 */
package com.solleren.clusterfinder.analysis.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.InjectionType;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SampleGroupingTypeForCutoff;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.gui.cf.binner.ManualIntegrationPopupMenu;
import com.solleren.clusterfinder.gui.cf.binner.UntargetedAnalysisPanel;
import com.solleren.clusterfinder.gui.cf.binner.tree.BinTree;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.plot.PlotModel;
import com.solleren.clusterfinder.gui.plot.PlotType;
import com.solleren.clusterfinder.gui.rawfiles.SampleImportTable;
import com.solleren.clusterfinder.gui.tree.BaseTreeModel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.msms.iroa.DdaFeatureListExport;
import com.solleren.clusterfinder.msms.iroa.LtrsDdaUploadTask;
import com.solleren.clusterfinder.task.TaskState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs on the bins of the untargeted panel: new samples' type, DDA inclusion list, delete bin, reintegration. */
class UntargetedBinJobsTest {

	/**
	 * JUnit fills this field only on the running test instance, so setUp passes the folder on to
	 * the helper.
	 */
	@TempDir
	Path dir;

	/** The discovery test's project builders (its tests are not rerun here). */
	private final UntargetedJobsTest jobs = new UntargetedJobsTest();
	/**
	 * Set by shownPanel and searched by select and the chromatogram test; tearDown disposes it
	 * when a test opened one.
	 */
	private JFrame frame;

	@BeforeAll
	static void startUp() throws Exception {
		// Runs the helper's one-time setup (configuration, in-memory database, modification
		// lists), since JUnit does not run it for this class.
		UntargetedJobsTest.startUp();
	}

	@BeforeEach
	void setUp() throws Exception {
		jobs.dir = dir;
		// Puts the helper's task controller into MainWindow for this test; restoreController puts
		// the saved one back and clears the current project.
		jobs.installController();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (frame != null)
			frame.dispose();
		jobs.restoreController();
	}

	/**
	 * One positive-mode assay shared by all tests; results are looked up in the project's maps by
	 * this object.
	 */
	private static final AssayMethod ASSAY = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);

	/** Samples made by Add raw data are regular samples, the sample type the TruQuant search reads. */
	@Test
	void addRawDataMakesRegularSamples() throws Exception {
		ClusterFinderProject project = new ClusterFinderProject("tq", "truquant", ProjectType.TRU_QUANT);
		ClusterFinderCore.setCurrentProject(project);
		// Each file is imported through its own SampleImportTable, and its samples are added
		// before the next import, so the second import runs against a design that already holds
		// one sample.
		for (String name : List.of("a.mzML", "b.mzML")) {
			// first into an empty design, then after its last sample, as AddSamplesDialog adds them
			SampleImportTable table = new SampleImportTable();
			table.addFiles(project, new File[] { new File(name) }, true);
			project.getExperimentDesign().addSamples(table.getNewSamples());
		}
		// One sample per imported file.
		assertEquals(2, project.getExperimentDesign().getSamples().size());
		for (ExperimentalSample sample : project.getExperimentDesign().getSamples())
			assertEquals(ControlLevel.SAMPLE_LEVEL, sample.getControlLevel());
	}

	/** EXPORT_DDA_LIST_FOR_INSTRUMENT: a row per DDA bin with what it gathers, a key line per source. */
	@Test
	void ddaListHoldsTheBinsAndTheirSources() throws Exception {
		// LTRS-level samples make discovery produce the LTRS bins that the upload stores.
		ClusterFinderProject project = jobs.discoveredProject(ASSAY, ControlLevel.LTRS_LEVEL);
		long time = System.currentTimeMillis();
		for (DataFile file : project.getDataFilesForMethod(ASSAY)) {
			// Each file gets an injection time one minute before the previous one: the first at
			// now minus 1 min, the second at now minus 2 min. The query window from time - 60000
			// (now minus 3 min) to now therefore holds both.
			file.setInjectionTime(new Date(time -= 60000));
			file.setInjectionVolume(2.0);
		}
		Instrument instrument = new Instrument("INS_LIST", "Test instrument", "", null, "", "");
		// The upload stores the injections and bin coordinates that loadDataFiles then reads back
		// for this instrument as DDA injections.
		new LtrsDdaUploadTask(project, ASSAY, UntargetedJobsTest.ltrsBins(project, ASSAY), instrument).run();
		// what DDAListExportDialog reads and starts
		Collection<DataFile> files = InstrumentQueries.loadDataFiles(instrument, ASSAY, new Date(time - 60000), new Date(),
				InjectionType.DDA);
		File output = dir.resolve("dda.txt").toFile();
		DdaFeatureListExport task = new DdaFeatureListExport(files, 20.0, MassErrorType.ppm, 0.1, 50,
				SampleGroupingTypeForCutoff.OVERALL, instrument, output);
		task.run();
		assertEquals(TaskState.FINISHED, task.getState());
		List<String> list = Files.readAllLines(output.toPath());
		assertEquals("DDA_BIN_ID\tC12_MONOISOTOPIC_MZ\tC13_MONOISOTOPIC_MZ\tNUM_CARBONS\tRT\tRT_MIN\tRT_MAX", list.get(0));
		// Header plus one row per DDA bin, and two bins are expected.
		assertEquals(3, list.size());
		// Picks the glucose row by its values: C12 m/z 181.0707, C13 m/z 187.0908 (181.0707 plus 6
		// carbons of about 1.00335 each), 6 carbons and RT 2. Its first column is the DDA bin ID.
		String binId = list.stream().filter(l -> l.contains("\t181.0707\t187.0908\t6\t2\t")).findFirst().orElseThrow().split("\t")[0];
		String ltrsId = UntargetedJobsTest.ltrsBins(project, ASSAY).stream()
				.filter(b -> b.getNumberOfCarbons() == 6).findFirst().orElseThrow().getBinIdentifier();
		// The key is written beside the list as dda_BIN_KEY.txt. Of its four lines, two must map
		// the glucose DDA bin to its LTRS bin, one for each run.
		List<String> key = Files.readAllLines(dir.resolve("dda_BIN_KEY.txt"));
		assertEquals(4, key.size());
		assertTrue(key.containsAll(List.of(binId + "\t" + ltrsId + "\trun01.mzML", binId + "\t" + ltrsId + "\trun02.mzML")), key.toString());
	}

	/** EXPORT_DDA_LIST_FOR_INSTRUMENT into a folder that does not exist: no list is written and the export ends in ERROR. */
	@Test
	void ddaListIntoAMissingFolderEndsInError() throws Exception {
		// The parent folder does not exist and is not made here; with an empty file list, the test
		// turns only on the output path.
		File output = dir.resolve("missing/dda.txt").toFile();
		DdaFeatureListExport task = new DdaFeatureListExport(List.of(), 20.0, MassErrorType.ppm, 0.1, 50,
				SampleGroupingTypeForCutoff.OVERALL, new Instrument("INS_NONE", "Test instrument", "", null, "", ""), output);
		task.run();
		assertEquals(TaskState.ERROR, task.getState());
		assertFalse(output.exists());
	}

	/** DELETE_BIN, answered Yes: the bin leaves the results and the data tree. */
	@Test
	void deletedBinLeavesTheResultsAndTheTree() throws Exception {
		ClusterFinderProject project = jobs.discoveredProject(ASSAY);
		UntargetedAnalysisPanel panel = shownPanel(project);
		IROAFeatureBin glucose = glucoseBin(project);
		BaseTreeModel model = select(glucose);
		// Setting YES_OPTION on the dialog's JOptionPane closes the modal confirmation, so
		// actionPerformed can return inside invokeAndWait.
		Timer yes = answering(d -> find(d, JOptionPane.class, o -> true).setValue(JOptionPane.YES_OPTION));
		SwingUtilities.invokeAndWait(() -> panel.actionPerformed(
				new ActionEvent(panel, 0, ClusterFinderCommand.DELETE_BIN.getName())));
		// Stopped as soon as the command returns, so it answers no later dialog.
		yes.stop();
		// An empty task that lets the events the deletion queued run before the asserts read the
		// results and the tree.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(project.getUntargetedResultsMap().get(ASSAY).contains(glucose));
		// getNode gives null once the bin's node has left the tree model.
		assertNull(model.getNode(glucose));
	}

	/** SAVE_LTRS_QC_DATA_TO_DATABASE with LTRS results and no IS-only entry for the assay: the LTRS bins are looked at. */
	@Test
	void qcUploadWithoutIsOnlyResultsLooksAtTheLtrsBins() throws Exception {
		ClusterFinderProject project = jobs.discoveredProject(ASSAY, ControlLevel.LTRS_LEVEL);
		// Without the assay's IS-only entry, the upload turns to the LTRS bins, which is the case
		// checked here.
		project.getIsOnlyResultsMap().remove(ASSAY);
		UntargetedAnalysisPanel panel = shownPanel(project);
		// A one-element array, so the timer's lambda can hand the message back to the test.
		String[] warning = new String[1];
		Timer ok = answering(d -> {
			JOptionPane pane = find(d, JOptionPane.class, o -> true);
			warning[0] = String.valueOf(pane.getMessage());
			pane.setValue(JOptionPane.OK_OPTION);
		});
		SwingUtilities.invokeAndWait(() -> panel.actionPerformed(
				new ActionEvent(panel, 0, ClusterFinderCommand.SAVE_LTRS_QC_DATA_TO_DATABASE.getName())));
		// Stopped once the command returns.
		ok.stop();
		// no bin was matched to the LTRS reference library
		assertTrue(String.valueOf(warning[0]).startsWith("No matches to LTRS reference library"), warning[0]);
	}

	/** Shift-drag a range on the bin chromatogram, right-click > reintegrate: the features are rebuilt in it. */
	@Test
	void chromatogramMenuReintegratesTheBinInTheMarkedRange() throws Exception {
		ClusterFinderProject project = jobs.discoveredProject(ASSAY);
		shownPanel(project);
		IROAFeatureBin glucose = glucoseBin(project);
		select(glucose);
		// The chromatogram plot of the selected bin, found among the frame's components.
		PlotModel plot = find(frame, PlotModel.class, p -> p.getPlotType() == PlotType.CHROMATOGRAM);
		// Button 1 is held with Shift for the press and the drag; the release carries only Shift
		// because the button is no longer down.
		int shift = InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
		SwingUtilities.invokeAndWait(() -> {
			// Painting first lays out the chart's data area, which mouse uses to turn RT values
			// into pixels.
			plot.paintImmediately(plot.getBounds());
			// Marks RT 1.92 to 2.08 around glucose's apex at 2.0.
			mouse(plot, MouseEvent.MOUSE_PRESSED, 1.92, shift, MouseEvent.BUTTON1, false);
			mouse(plot, MouseEvent.MOUSE_DRAGGED, 2.08, shift, MouseEvent.BUTTON1, false);
			mouse(plot, MouseEvent.MOUSE_RELEASED, 2.08, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1, false);
			// right click; the press is the popup trigger on Linux
			mouse(plot, MouseEvent.MOUSE_PRESSED, 2.0, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, true);
		});
		// A non-empty path here means the chart's built-in menu opened on the press; the
		// reintegration menu is expected only after the release and click that follow.
		assertEquals(0, MenuSelectionManager.defaultManager().getSelectedPath().length, "the chart's own menu opened");
		SwingUtilities.invokeAndWait(() -> {
			mouse(plot, MouseEvent.MOUSE_RELEASED, 2.0, 0, MouseEvent.BUTTON3, false);
			mouse(plot, MouseEvent.MOUSE_CLICKED, 2.0, 0, MouseEvent.BUTTON3, false);
		});
		MenuElement[] shown = MenuSelectionManager.defaultManager().getSelectedPath();
		// The first selected menu element must be the manual integration menu.
		ManualIntegrationPopupMenu menu = assertInstanceOf(ManualIntegrationPopupMenu.class, shown[0]);
		// The menu's first item opens a dialog, and the timer clicks its button labelled with the
		// REINTEGRATE_ACTIVE_BIN command name.
		Timer run = answering(d -> find(d, AbstractButton.class,
				b -> ClusterFinderCommand.REINTEGRATE_ACTIVE_BIN.getName().equals(b.getText())).doClick());
		SwingUtilities.invokeAndWait(() -> ((JMenuItem) menu.getComponent(0)).doClick());
		run.stop();
		// One rebuilt feature per run, and there are two runs.
		assertEquals(2, glucose.getFeatures().size());
		for (IROAFeature feature : glucose.getFeatures())
			// found from 1.86 to 2.14 by the search; rebuilt from the scans at the marked range
			assertTrue(feature.getRtRange().getMin() > 1.89 && feature.getRtRange().getMax() < 2.11, feature.getRtRange().toString());
	}

	private UntargetedAnalysisPanel shownPanel(ClusterFinderProject project) throws Exception {
		// The panel gets the temp folder. Its content pane goes into a visible 1280 x 1000 frame,
		// so the tree and plots are laid out and can take events.
		UntargetedAnalysisPanel panel = new UntargetedAnalysisPanel(dir);
		frame = new JFrame();
		frame.add(panel.getContentPane());
		frame.setSize(1280, 1000);
		frame.setVisible(true);
		// as UntargetedAnalysisPanel.onDiscoveryFinished shows the results
		SwingUtilities.invokeAndWait(() -> panel.loadProject(project, ASSAY));
		// Waits until the events that loadProject queued have run.
		SwingUtilities.invokeAndWait(() -> { });
		return panel;
	}

	private static IROAFeatureBin glucoseBin(ClusterFinderProject project) {
		// Only IROA_BIN bins, and of those the one within 0.005 of glucose's C12 m/z; orElseThrow
		// fails the test if discovery missed it.
		return project.getUntargetedResultsMap().get(ASSAY).stream()
				.filter(b -> b.getBinIdentifier().startsWith(DataPrefix.IROA_BIN.getName()))
				.filter(b -> Math.abs(b.getMonoisotopicMz() - UntargetedJobsTest.GLUCOSE.c12Mz()) < 0.005).findFirst().orElseThrow();
	}

	/** Clicks the bin in the data tree. */
	private BaseTreeModel select(IROAFeatureBin bin) throws Exception {
		BinTree tree = find(frame, BinTree.class, t -> true);
		BaseTreeModel model = (BaseTreeModel) tree.getModel();
		// Selects the bin's tree path as a click would; the empty task after it waits for the
		// events this selection queued.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(model.getNode(bin).getPath())));
		SwingUtilities.invokeAndWait(() -> { });
		return model;
	}

	private static void mouse(PlotModel plot, int id, double rt, int modifiers, int button, boolean popupTrigger) {
		// Turns the RT into an x pixel on the domain axis inside the on-screen data area. y is the
		// area's vertical middle, so every event lands inside the plot.
		int x = (int) plot.getPlot().getDomainAxis().valueToJava2D(rt, plot.getScreenDataArea(), plot.getPlot().getDomainAxisEdge());
		int y = (int) plot.getScreenDataArea().getCenterY();
		// dispatchEvent delivers the event at once on the calling thread, here the event thread,
		// with a click count of 1.
		plot.dispatchEvent(new MouseEvent(plot, id, System.currentTimeMillis(), modifiers, x, y, 1, popupTrigger, button));
	}

	/**
	 * Depth-first search of root's children that returns the first component of the type that
	 * passes the test. root itself is not checked, and null means no match.
	 */
	private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container child) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Answers the modal dialogs that come up (progress dialogs aside), as the user would. */
	private static Timer answering(Consumer<JDialog> answer) {
		// The timer fires on the event thread every 100 ms. While a command blocks in a modal
		// dialog inside invokeAndWait, that dialog keeps dispatching events, so the timer still
		// runs and can answer it.
		Timer timer = new Timer(100, e -> {
			// On each tick, every showing dialog except progress dialogs is answered.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && !(d instanceof ProgressDialog))
					answer.accept(d);
		});
		timer.start();
		// The caller must stop the timer after the command returns, or it keeps answering any
		// later dialog.
		return timer;
	}
}
