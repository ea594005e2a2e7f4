package com.solleren.clusterfinder.gui.panels;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedChromatogram;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.data.raw.ExtractedIonData;
import com.solleren.clusterfinder.extraction.chromatogram.ChromatogramExtractionTask;
import com.solleren.clusterfinder.extraction.chromatogram.SpectrumExtractor;
import com.solleren.clusterfinder.gui.chartdata.MsSpectrumDataset;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.msTable.SpectrumPanel;
import com.solleren.clusterfinder.gui.plot.chromatogram.ChromatogramPanel;
import com.solleren.clusterfinder.gui.tree.DataFileTree;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.utils.Range;

import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

/**
 * Raw data examiner: the data files of the active assay in a tree with the chromatograms and
 * average spectra kept with them, a chromatogram plot and a spectrum plot. The chromatograms of
 * the selected files and chromatogram nodes are plotted, and the first selected spectrum is shown.
 * A selected file without a chromatogram gets its total ion chromatogram extracted first.
 * The "Extract average spectrum" command averages the scans of the selected files (all files when
 * none is selected) over the retention time range marked with Shift and drag in the chromatogram
 * plot; the new spectra are added to the tree.
 */
public class ClusterPanel extends DockablePanel {

	private static final Icon panelIcon = SwingComponents.loadSizedIcon("rawData", 16);
	private static final Icon filesIcon = SwingComponents.loadSizedIcon("dataFiles", 16);
	private static final Icon extractIcon = SwingComponents.loadSizedIcon("spectrumicon", 16);
	/** m/z tolerance within which the scan points of a spectrum are averaged into one peak. */
	static final double SPECTRUM_MASS_TOLERANCE_PPM = 10.0;
	private static final String EXTRACT_AVERAGE_SPECTRUM = "EXTRACT_AVERAGE_SPECTRUM";
	/** Retention time range of a whole run, so a file's chromatogram spans all its scans. */
	private static final Range WHOLE_RUN = new Range(0.0, Double.MAX_VALUE);
	/** One m/z window (0 +/- 10^6 Da) holding every ion, so the chromatogram is the total ion current. */
	private static final double ALL_IONS_MZ = 0.0;
	private static final double ALL_IONS_WINDOW_MDA = 1.0E9;

	private final File layoutFile;
	private final DataFileTree fileTree;
	private final DefaultSingleCDockable fileTreeDockable;
	private final ChromatogramPanel chromatogramPanel;
	private final SpectrumPanel spectrumPanel;
	private final List<DataFile> dataFiles = new ArrayList<>();

	/**
	 * @param configDir folder of the panel layout file
	 * @param dataHome the user's data folder (the panel keeps nothing there)
	 */
	public ClusterPanel(Path configDir, Path dataHome) {
		super(CFPanels.RAW_DATA_EXAMINER.name(), CFPanels.RAW_DATA_EXAMINER.getName(), panelIcon);
		this.layoutFile = configDir.resolve("RawDataExaminerPanel.layout").toFile();

		fileTree = new DataFileTree(this);
		// Every selection change extracts missing chromatograms and replots both panels.
		fileTree.addTreeSelectionListener(e -> showSelection());
		fileTreeDockable = new DefaultSingleCDockable("RawDataFileTree", filesIcon, "Data files",
				new JScrollPane(fileTree), DefaultCDockable.Permissions.MIN_MAX_STACK);
		// The file tree dockable cannot be closed.
		fileTreeDockable.setCloseable(false);

		chromatogramPanel = new ChromatogramPanel("Raw data chromatograms");
		spectrumPanel = new SpectrumPanel("Raw data spectra");

		// Grid cells: the tree takes the left 25 units of width at full height, and the two plots
		// share the remaining 75, the chromatograms in the top 50 and the spectra in the bottom
		// 50.
		grid.add(0, 0, 25, 100, fileTreeDockable);
		grid.add(25, 0, 75, 50, chromatogramPanel);
		grid.add(25, 50, 75, 50, spectrumPanel);
		control.getContentArea().deploy(grid);

		// This must follow deploy(grid): without a saved layout the current one is written, and it
		// has to hold the grid by then.
		setTemplateFile(layoutFile);
		createDockActions();
		SimpleButtonAction extractAction = SwingComponents.createButtonAction("Extract average spectrum",
				EXTRACT_AVERAGE_SPECTRUM, extractIcon, this);
		commandActions.add(extractAction);
		populatePanelsMenu();
	}

	@Override
	public void updateProject(ClusterFinderProject project, AssayMethod assay) {
		currentProject = project;
		activeAssay = assay;
		dataFiles.clear();
		// A null project or assay, or no files for the assay, leaves the list empty.
		if (project != null && assay != null && project.getDataFilesForMethod(assay) != null) {
			dataFiles.addAll(project.getDataFilesForMethod(assay));
		}
		// The tree gets its own copy, so later changes to dataFiles do not alter the list passed
		// to it.
		fileTree.showDataFiles(new ArrayList<>(dataFiles));
		chromatogramPanel.clearAll();
		spectrumPanel.clearAll();
	}

	@Override
	public void clear() {
		currentProject = null;
		activeAssay = null;
		dataFiles.clear();
		fileTree.clearTree();
		chromatogramPanel.clearAll();
		spectrumPanel.clearAll();
	}

	/** Plots the chromatograms of the current selection again, e.g. after some were removed. */
	public void refreshChromatograms() {
		List<Object> selected = fileTree.getSelectedUserObjects();
		// A set, so a chromatogram selected both directly and through its file is plotted once;
		// insertion order keeps selection order.
		Set<ExtractedChromatogram> chromatograms = new LinkedHashSet<>();
		for (Object item : selected) {
			if (item instanceof DataFile) {
				chromatograms.addAll(((DataFile) item).getChromatograms());
			}
			if (item instanceof ExtractedChromatogram
					&& ((ExtractedChromatogram) item).getDataFile().getChromatograms().contains(item)) {
				chromatograms.add((ExtractedChromatogram) item);
			}
		}
		chromatogramPanel.showExtractedChromatograms(chromatograms);
	}

	/** Shows the first selected spectrum again, or clears the plot when it was removed. */
	public void refreshSpectra() {
		spectrumPanel.clearAll();
		for (Object item : fileTree.getSelectedUserObjects()) {
			if (item instanceof AverageMassSpectrum
					&& ((AverageMassSpectrum) item).getDataFile().getUserSpectra().contains(item)) {
				spectrumPanel.showSeriesDataset(new MsSpectrumDataset((AverageMassSpectrum) item), false);
				return;
			}
		}
	}

	private void showSelection() {
		// Extraction only queues a task; refreshChromatograms plots what already exists, and new
		// chromatograms are plotted when the task finishes.
		extractChromatograms();
		refreshChromatograms();
		refreshSpectra();
	}

	/** Runs the chromatogram extraction for the selected files that have no chromatogram yet. */
	private void extractChromatograms() {
		Map<IROAFeature, Range> wholeRuns = new LinkedHashMap<>();
		for (Object item : fileTree.getSelectedUserObjects()) {
			// Only files with no chromatogram at all get the whole-run extraction, so a file is
			// extracted once.
			if (item instanceof DataFile && ((DataFile) item).getChromatograms().isEmpty()) {
				wholeRuns.put(new IROAFeature((DataFile) item, WHOLE_RUN), WHOLE_RUN);
			}
		}
		if (wholeRuns.isEmpty()) {
			return;
		}
		// A single m/z of 0 with a window of 1.0E9 mDa covers every ion, giving the total ion
		// current.
		ChromatogramExtractionTask task = new ChromatogramExtractionTask(wholeRuns, activeAssay.getPolarity(), 1,
				List.of(ALL_IONS_MZ), ALL_IONS_WINDOW_MDA, MassErrorType.mDa, false, 0);
		// The listener is removed again in statusChanged once the task reaches a terminal state.
		task.addListener(this);
		MainWindow.getTaskController().addTask(task);
	}

	/** Keeps each extracted chromatogram with its data file, adds it to the tree and plots the selection. */
	private void addExtractedChromatograms(ChromatogramExtractionTask task) {
		List<ExtractedChromatogram> added = new ArrayList<>();
		for (ExtractedIROAPeakChromatogram xic : task.getChromatograms()) {
			// keySet and values of the same map iterate in matching order, so each time stays
			// paired with its intensity.
			Map<Double, Double> trace = xic.getXicForMass(ALL_IONS_MZ);
			ExtractedIonData ions = new ExtractedIonData(ALL_IONS_MZ, trace.keySet().stream().mapToDouble(Double::doubleValue).toArray(),
					trace.values().stream().mapToDouble(Double::doubleValue).toArray());
			ExtractedChromatogram chromatogram = new ExtractedChromatogram(xic.getParentFeature().getDataFile(), List.of(ions));
			// Kept in the file's list so the contains checks in the refresh methods accept it and
			// the file is not extracted again.
			chromatogram.getDataFile().getChromatograms().add(chromatogram);
			added.add(chromatogram);
		}
		fileTree.addItems(added);
		// The replot runs later on the event dispatch thread.
		SwingUtilities.invokeLater(this::refreshChromatograms);
	}

	private void extractAverageSpectra() {
		if (currentProject == null || activeAssay == null || dataFiles.isEmpty()) {
			MessageDialogs.showWarning("No data files to extract a spectrum from.", getContentPane());
			return;
		}
		Range rtRange = chromatogramPanel.getSelectedRange();
		// A zero-width range means no Shift and drag was made.
		if (rtRange == null || rtRange.getSize() == 0.0) {
			MessageDialogs.showWarning("No retention time range selected.\nUse \"Shift\" + mouse drag in the chromatogram to mark it.",
					getContentPane());
			return;
		}
		List<DataFile> files = new ArrayList<>();
		fileTree.getSelectedUserObjects().stream().filter(DataFile.class::isInstance).map(DataFile.class::cast).forEach(files::add);
		// No file selected means all files of the assay.
		if (files.isEmpty()) {
			files.addAll(dataFiles);
		}
		SpectrumExtractor task = new SpectrumExtractor(files, rtRange, SPECTRUM_MASS_TOLERANCE_PPM, MassErrorType.ppm,
				activeAssay.getPolarity());
		task.addListener(this);
		MainWindow.getTaskController().addTask(task);
	}

	@Override
	public void statusChanged(TaskStatusEvent event) {
		// The listener is dropped on any terminal state, but chromatograms are only added when the
		// task finished.
		if (event.getTask() instanceof ChromatogramExtractionTask && event.getState().isTerminal()) {
			event.getTask().removeListener(this);
			if (event.getState() == TaskState.FINISHED) {
				addExtractedChromatograms((ChromatogramExtractionTask) event.getTask());
			}
		}
		// Events from any task other than a SpectrumExtractor end here.
		if (!(event.getTask() instanceof SpectrumExtractor)) {
			return;
		}
		SpectrumExtractor task = (SpectrumExtractor) event.getTask();
		if (event.getState() == TaskState.FINISHED) {
			task.removeListener(this);
			MainWindow.hideProgressDialog();
			fileTree.addItems(task.getSpectra());
			if (task.getSpectra().isEmpty()) {
				// The tree additions above are harmless when the list is empty; only the warning
				// is shown then.
				MessageDialogs.showWarning("No scans found in the selected retention time range.", getContentPane());
			} else {
				spectrumPanel.showSeriesDataset(new MsSpectrumDataset(task.getSpectra().iterator().next()), false);
			}
		}
		// On error or cancel the progress dialog is closed with no result; other states leave it
		// open.
		if (event.getState() == TaskState.ERROR || event.getState() == TaskState.CANCELED) {
			task.removeListener(this);
			MainWindow.hideProgressDialog();
		}
	}

	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent event) {
		// Rebuilds the tree with the same project and assay and clears both plots.
		updateProject(currentProject, activeAssay);
	}

	@Override
	public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {
		updateProject(currentProject, activeAssay);
	}

	@Override
	public void setTemplateFile(File templateFile) {
		// The check is on layoutFile, not on the templateFile argument. A read error is only
		// printed and the deployed grid stays.
		if (layoutFile.exists()) {
			try {
				control.readXML(templateFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// No saved layout yet: the current layout is written so the next start can read it.
			setProjectFile(templateFile);
		}
	}

	@Override
	public void setProjectFile(File projectFile) {
		try {
			control.writeXML(projectFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (EXTRACT_AVERAGE_SPECTRUM.equals(e.getActionCommand())) {
			extractAverageSpectra();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
	}
}
