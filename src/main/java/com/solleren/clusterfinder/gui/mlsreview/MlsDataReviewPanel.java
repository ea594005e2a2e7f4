/*
 * Dockable review view for MS MLS library search results. It holds a feature tree, a feature
 * detail panel, and one shared cell with chromatograms, bin features and a molecular structure
 * view. updateProject loads the active assay's library features from the project into the tree. A
 * tree selection routes the first selected library feature to the detail panel and the structure
 * view. When an MlsReviewSession task finishes, its features replace the project's stored results
 * for that assay, and the view is reloaded through updateProject. The docking layout lives in a
 * file in the given folder: it is read on start if present and written otherwise.
 */
package com.solleren.clusterfinder.gui.mlsreview;

import com.solleren.clusterfinder.data.AdductSpectrum;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.mlsreview.tree.FeatureTree;
import com.solleren.clusterfinder.gui.mlsreview.tree.FeatureTreePanel;
import com.solleren.clusterfinder.gui.mlsreview.bins.BinInfoPanel;
import com.solleren.clusterfinder.gui.mslib.detail.FeatureDetailPanel;
import com.solleren.clusterfinder.gui.msTable.SpectrumPanel;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.libsearch.MlsReviewSession;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class MlsDataReviewPanel extends DockablePanel implements TreeSelectionListener{
	
	// viewer panels
	
	private final File layoutFile;
	private MlsReviewToolBar toolBar;
	private FeatureTreePanel featureTree;
	
	private FeatureDetailPanel spectrumPanel;
	private SpectrumPanel chromatogramPanel;
	private BinInfoPanel binInfoPanel;
	private StructureView molStructurePanel;

	/**
	 * binFolder holds the saved layout file and is also handed to the detail panel.
	 */
	public MlsDataReviewPanel(Path binFolder) {
		super(CFPanels.MLS_DATA_REVIEW.name(), CFPanels.MLS_DATA_REVIEW.getName(), ICON);

		layoutFile = binFolder.resolve("MLSDataReviewPanel.layout").toFile();
		setLayout(new BorderLayout(0, 0));

		toolBar = new MlsReviewToolBar(this);
		add(toolBar, BorderLayout.NORTH);

		featureTree = new FeatureTreePanel(this);
		featureTree.addTreeSelectionListener(this);

		// Grid values are x, y, width and height: the tree fills the left strip, 26 wide and at
		// full height, the detail panel starts at x 26, and the three views start at x 64.
		grid.add(0.0, 0.0, 26.0, 100.0, featureTree);

		chromatogramPanel = new SpectrumPanel("Chromatograms");
		binInfoPanel = new BinInfoPanel(this);
		molStructurePanel = new StructureView();

		// Passing three dockables in one call puts them in the same cell, so chromatograms, bin
		// features and structure share that area as stacked tabs.
		grid.add(64.0, 0.0, 37.0, 50.0, chromatogramPanel, binInfoPanel, molStructurePanel);

		spectrumPanel = new FeatureDetailPanel(this, binFolder);
		grid.add(26.0, 0.0, 37.0, 50.0, spectrumPanel);

		control.getContentArea().deploy(grid);
		add(control.getContentArea(), BorderLayout.CENTER);

		// Runs after the grid is deployed, so a saved layout is applied to dockables that already
		// exist.
		setTemplateFile(layoutFile);
		createDockActions();
		populatePanelsMenu();
	}

	@Override
	protected void createDockActions() {
		super.createDockActions();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		String command = e.getActionCommand();

		// The toolbar is told the new state so its toggle button then offers the opposite action.
		if (command.equals(ClusterFinderCommand.EXPAND_TREE.getName())) {
			featureTree.setExpanded(true);
			toolBar.setTreeExpanded(true);
		}
		if (command.equals(ClusterFinderCommand.COLLAPSE_TREE.getName())) {
			featureTree.setExpanded(false);
			toolBar.setTreeExpanded(false);
		}
		if (command.equals(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName())) {

		}
		if (command.equals(ClusterFinderCommand.GROUP_TREE_BY_COMPOUND.getName())) {

		}
		if (command.equals(ClusterFinderCommand.SHOW_COMPOUND_FEATURE_FILTER.getName())) {

		}
		if (command.equals(ClusterFinderCommand.SHOW_ALL_COMPOUND_FEATURES.getName())) {

		}
		if (command.equals(ClusterFinderCommand.EXPORT_LIBRARY.getName())) {

		}
		if (command.equals(ClusterFinderCommand.EXPORT_ALL_FOR_STATS.getName())) {

		}
	}

	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent event) {

	}

	@Override
	public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent event) {

	}

	@Override
	public void updateProject(ClusterFinderProject project, AssayMethod assay) {
		// A null project clears the views but keeps the previous currentProject and activeAssay.
		if (project == null) {
			clearSelection();
			return;
		}
		// Switching to another project drops the old tree and panels; a new assay on the same
		// project is not cleared here.
		if (!project.equals(currentProject)) {
			clearSelection();
		}
		currentProject = project;
		activeAssay = assay;

		// The project is stored before this check, so a null assay still records the project while
		// leaving the views as they are.
		if (currentProject == null || activeAssay == null) {
			return;
		}

		// Only library generation projects fill the tree, using whatever collection the results
		// map holds for the active assay.
		if (currentProject.getProjectType().equals(ProjectType.MSMLS_LIBRARY_GENERATION)) {
			Collection<LibraryMsFeature> features = currentProject.getMlsLibraryResultsMap().get(activeAssay);
			featureTree.setFeatures(features);
		}
		
		if(currentProject.getProjectType().equals(ProjectType.MSMLS_SAMPLE_ANALYSIS)) {
			
		}
	}

	@Override
	public void statusChanged(TaskStatusEvent e) {
		// The listener is removed from each finished task, which must be a BaseTask for the cast.
		if (e.getState() == TaskState.FINISHED) {
			BaseTask task = (BaseTask) e.getTask();
			task.removeTaskListener(this);

			// Exact class comparison, so a subclass of MlsReviewSession does not take this path.
			if (e.getTask().getClass().equals(MlsReviewSession.class)) {
				MainWindow.getTaskController().getTaskQueue().clear();
				MainWindow.hideProgressDialog();
				MlsReviewSession mlsSession = (MlsReviewSession) e.getTask();

				// Results are replaced in place in the collection the project holds, so the
				// project map keeps the same instance. If the map has no entry for the session's
				// assay, a new collection is added for it.
				Collection<LibraryMsFeature> results = currentProject.getMlsLibraryResultsMap()
						.get(mlsSession.getActiveAssay());
				if (results == null) {
					results = new HashSet<LibraryMsFeature>();
					currentProject.getMlsLibraryResultsMap().put(mlsSession.getActiveAssay(), results);
				}

				results.clear();
				results.addAll(mlsSession.getLibraryFeatures());

				// Reloads through updateProject with the session's assay, which also makes that
				// assay the active one.
				updateProject(currentProject, mlsSession.getActiveAssay());
				MessageDialogs.showInfoMessage("Compound library search completed", getContentPane());
			}
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {

	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		
		// The event source is assumed to be a FeatureTree.
		Collection<Object> selectedObjects = ((FeatureTree) e.getSource()).getSelectedObjects();
		if(selectedObjects.isEmpty())
			return;
		

		List<LCMSFeature> featureList = 
				selectedObjects.stream().filter(LCMSFeature.class::isInstance)
				.map(LCMSFeature.class::cast).collect(Collectors.toList());
		
		// LCMS features take precedence: if a selection holds two features and one adduct
		// spectrum, only showFeature runs; adduct spectra are handled only when no feature is
		// selected.
		if(!featureList.isEmpty()) {
			showFeature(featureList);			
			return;
		}
				
		List<AdductSpectrum> adnotatedSpectraList = 
				selectedObjects.stream()
				.filter(AdductSpectrum.class::isInstance)
				.map(AdductSpectrum.class::cast)
				.collect(Collectors.toList());
		
		if(!adnotatedSpectraList.isEmpty()) {
			showAdductSpectra(adnotatedSpectraList);			
			return;
		}		
	}

	private void showAdductSpectra(List<AdductSpectrum> adnotatedSpectraList) {
		
	}

	private void showFeature(List<LCMSFeature> featureList) {
		// Only the first feature is displayed, in the order the tree returned the selection; a
		// feature that is not a LibraryMsFeature shows nothing.
		LCMSFeature selectedFeature = featureList.iterator().next();
		if(selectedFeature instanceof LibraryMsFeature) {
			LibraryMsFeature libFeature = (LibraryMsFeature) selectedFeature;
			// Polarity comes from the feature's own assay method rather than from the panel's
			// activeAssay.
			spectrumPanel.showFeatureData(libFeature, libFeature.getAssayMethod().getPolarity());	
			
			molStructurePanel.depictSmiles(libFeature.getPrimaryIdentity().getCompoundIdentity().getSmiles() );
		}
	}

	@Override
	public void clearSelection() {
		featureTree.clearFeatures();
		spectrumPanel.clearPanel();
		chromatogramPanel.clearAll();		
	}

	@Override
	public void setTemplateFile(File file) {
		// With an existing layout file the saved docking layout is loaded; otherwise the current
		// layout is written out so later starts can read it. Failures are printed and the layout
		// built in the constructor stays in place.
		if (layoutFile.exists())
			try {
				control.readXML(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		else
			try {
				control.writeXML(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void setProjectFile(File file) {
		// Writes the current docking layout to the given file; write errors are only printed.
		try {
			control.writeXML(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}
	
	
	/**
	 * Static, so it is ready before the constructor hands it to the superclass.
	 */
	private static final Icon ICON = SwingComponents.loadSizedIcon("mlsDataReview", 16);

}
