/*
 * Shows a single feature cluster in a frame made of the toolbar above four docked views: a
 * representation table, a hierarchical-cluster panel, a heat map and a correlation table.
 * showCluster clears every view and fills them again for the current cluster and data file. The
 * frame listens to the toolbar for button actions and for combo box and check box item changes,
 * and to the representation table for row selection. A row chosen in the table is passed to the
 * toolbar's combo box, whose item event brings the views back to showCluster. When an observed
 * task finishes, the same cluster is shown again, and the dock layout is kept in a file under the
 * config directory.
 */
package com.solleren.clusterfinder.gui.corr.vis;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.intern.CDockable;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.corr.vis.hcluster.HierarchicalClusterPanel;
import com.solleren.clusterfinder.gui.corr.vis.heatmap.ClusterHeatmapDockable;
import com.solleren.clusterfinder.gui.corr.vis.representation.RepresentationDockable;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationDataObject;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationTablePanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClusterVisualizerFrame extends JFrame implements TaskListener, ProjectFileHandler, ActionListener, ItemListener, ListSelectionListener {
	private static final long serialVersionUID = -4879445643232857537L;

	private static final Icon HEATMAP_ICON = SwingComponents.loadSizedIcon("heatmap", 16);

	private final File layoutConfigFile;
	private CControl control;
	private CGrid grid;
	private ClusterVisToolbar toolbar;
	private HierarchicalClusterPanel hclusterPanel;
	private ClusterHeatmapDockable heatMap;
	private CorrelationTablePanel correlationTablePanel;
	private MsFeatureCluster cluster;
	private DataFile dataFile;
	private CorrelationPanel correlationAnalysisPanel;
	private RepresentationDockable representationTable;
	private final Path configDir;
	
	/**
	 * Constructor - creates cluster visualization based on correlation 
	 * @param correlationAnalysisPanel 
	 * @param configDir 
	 * 
	 * @throws HeadlessException
	 */
	public ClusterVisualizerFrame(CorrelationPanel correlationAnalysisPanel, Path configDir) throws HeadlessException {
		super("Cluster visualization");
		this.configDir = configDir;
		// The layout file has a fixed name inside the config directory, and setTemplateFile and
		// getProjectFile both use it.
		this.layoutConfigFile = configDir.resolve("ClusterVisualizerFrame.layout").toFile();
		
		this.setIconImage(((ImageIcon)HEATMAP_ICON).getImage());
		
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setMinimumSize(new Dimension(600, 600));
		setPreferredSize(new Dimension(800,800));
		
		this.correlationAnalysisPanel = correlationAnalysisPanel;
		
		setLayout(new BorderLayout(0, 0));
		
		// The frame serves as both of the toolbar's listeners, so actionPerformed and
		// itemStateChanged below receive every toolbar event.
		toolbar = new ClusterVisToolbar(this, this);
		add(toolbar, BorderLayout.NORTH);
		
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);
		
		grid = new CGrid( control );
		
		hclusterPanel = new HierarchicalClusterPanel(correlationAnalysisPanel);
		
		heatMap = new ClusterHeatmapDockable(correlationAnalysisPanel);
		
		correlationTablePanel = new CorrelationTablePanel(correlationAnalysisPanel, configDir);
		
		representationTable = new RepresentationDockable();
		// A row selection in the representation table reaches valueChanged, which passes the
		// chosen data file on to the toolbar.
		representationTable.getTable().getSelectionModel().addListSelectionListener(this);
		// All four dockables are placed in the same 100x100 grid cell.
		grid.add(0, 0, 100, 100,representationTable, hclusterPanel, heatMap, correlationTablePanel);
		
		control.getContentArea().deploy( grid );
		
		add(control.getContentArea(), BorderLayout.CENTER);
		
		// This runs after the grid is deployed. On first use it writes this default layout, and
		// afterwards it reads the saved one over it.
		setTemplateFile(layoutConfigFile);
	}

	/**
	 * Clears all four views without touching the stored cluster or data file.
	 */
	public void refreshAll(){
		hclusterPanel.clearAll();
		heatMap.clearChart();
		correlationTablePanel.clearAll();
		representationTable.clearTable();
	}
	
	public void showCluster(MsFeatureCluster cluster, DataFile dataFile){
		//remove stored data
		refreshAll();
		
		this.cluster = cluster;
		this.dataFile = dataFile;

		// With fewer than two identities the views stay cleared.
		if(cluster.getIdentities().size() < 2) return;

		// The toolbar swaps its combo box model with the item listener detached, so this call does
		// not re-enter itemStateChanged.
		toolbar.updateDataFiles(cluster, dataFile);
		
		// The selection listener is detached while the table is refilled and a row is selected.
		// Otherwise valueChanged would pass that selection back to the toolbar.
		representationTable.getTable().getSelectionModel().removeListSelectionListener(this);
		representationTable.showCluster(cluster, toolbar.getSortProperty());
		representationTable.selectDataFile(dataFile);
		representationTable.getTable().getSelectionModel().addListSelectionListener(this);

		hclusterPanel.showCluster(cluster, dataFile);
		heatMap.showCluster(cluster, dataFile);
		
		// Without a correlation matrix the correlation table stays as refreshAll left it.
		if(cluster.getClusterCorrelationMatrix() != null)
			correlationTablePanel.showCluster(cluster, dataFile, toolbar.getSortProperty());
		
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Each command is tested on its own, so exactly one branch runs for the three known names
		// and other commands are ignored.
		if(e.getActionCommand().equals(ClusterFinderCommand.ANNOTATE_MASS_DIFFERENCES_COMMAND.getName())){
			annotateMassDifferences();
		}
		
		if(e.getActionCommand().equals(ClusterFinderCommand.SORT_IDENTITIES_BY_NEUTRAL_MASS_COMMAND.getName())){
			applySortProperty(SortProperty.neutralMass);
		}
		
		if(e.getActionCommand().equals(ClusterFinderCommand.SORT_IDENTITIES_BY_MZ_COMMAND.getName())){
			applySortProperty(SortProperty.MZ);
		}
	}
	
	/**
	 * Sets property and updates UI
	 * @param sortProperty
	 */
	private void applySortProperty(SortProperty sortProperty) {
		
		// Both tables are redrawn first, and then the toolbar flips its button to show the new
		// order. The choice is stored only when savePreferences next runs.
		correlationTablePanel.showCluster(cluster, dataFile, sortProperty);
		representationTable.showCluster(cluster, sortProperty);
		toolbar.updateSortProperty(sortProperty);

	}

	public void applyParameters(CorrelationAnalysisParameterSet parameterSet) {
		toolbar.updateFromParameters(parameterSet);		
	}

	/**
	 * Triggers calculation of mass differences on the selected cluster
	 */
	public void annotateMassDifferences() {

		// Stores the toolbar values first. Non-numeric text in any error field throws here, before
		// any parameters are built.
		toolbar.savePreferences();

		SearchType searchType = correlationAnalysisPanel.getSearchType();
		ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
		
		project.getCorrelationAnalysisParameters(project.getActiveAssay(), searchType);
		
		// The toolbar's three error values are set on the object returned by clone(), not on the
		// one fetched straight from the project.
		CorrelationAnalysisParameterSet parameterSet = project.getCorrelationAnalysisParameters(project.getActiveAssay(), searchType).clone();
		parameterSet.setPpmMassError(toolbar.getPpmError());
		parameterSet.setMdaMassError(toolbar.getMdaError());
		parameterSet.setMassErrorTypeSwitchCutoff(toolbar.getMassErrorCutoff());
		
		correlationAnalysisPanel.interpretMassDifferences(true, parameterSet);
	}

	public double getMassError() {
		return toolbar.getMassError(); 
	}

	public CorrelationDataObject getSelectedCorrelationData() {
		return correlationTablePanel.getSelectedCorrelationData();
	}

	public ChemicalModification getFirstModification() {
		return correlationTablePanel.getFirstModification();
	}

	public ChemicalModification getSecondModification() {
		return correlationTablePanel.getSecondModification();
	}

	public ChemicalModification getThirdModification() {
		return correlationTablePanel.getThirdModification();
	}

	public double getSearchTolerance() {
		return correlationTablePanel.getSearchTolerance();
	}

	public int getSelectedRowIndex() {
		return correlationTablePanel.getSelectedRowIndex();
	}

	public String getSelectedName() {
		return correlationTablePanel.getSelectedName();
	}

	@Override
	public void setTemplateFile(File file) {

		// Whether the frame's own layout file exists decides between loading the given file and
		// writing the current layout to it. Read errors are caught for any Exception and only
		// printed.
		if(layoutConfigFile.exists()){
			try {
				control.readXML( file );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			try {
				control.writeXML( file );
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}

	}

	@Override
	public void setProjectFile(File file) {
		
		// Each docked view that is itself a ProjectFileHandler gets its own project file handed
		// back to it. Then the frame's whole layout is written to the given file.
		for( int i = 0; i < control.getCDockableCount(); i++ ){
		    CDockable cDockable = control.getCDockable( i );
		    if( cDockable instanceof ProjectFileHandler ){
		    	File projectFile = ((ProjectFileHandler)cDockable).getProjectFile();
		    	((ProjectFileHandler)cDockable).setProjectFile(projectFile);
		    }
		}
		
		try {
			control.writeXML( file );
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	@Override
	public File getProjectFile() {
		return layoutConfigFile;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo box change fires DESELECTED for the old file and SELECTED for the new one, and
		// only the SELECTED event is acted on. showCluster reaches the toolbar through
		// updateDataFiles, which detaches this listener, so nothing re-enters here.
		if(e.getItem() instanceof DataFile && e.getStateChange() == ItemEvent.SELECTED){
			dataFile = (DataFile)e.getItem();
			showCluster(cluster, dataFile);
			
			correlationAnalysisPanel.refreshClusterTree();
			correlationAnalysisPanel.showDataFileFeatures(cluster, dataFile);
			
			// The table selection is set with the selection listener detached, so valueChanged
			// does not call the toolbar back for the file just chosen.
			representationTable.getTable().getSelectionModel().removeListSelectionListener(this);
			representationTable.selectDataFile(dataFile);
			representationTable.getTable().getSelectionModel().addListSelectionListener(this);
		}
			
		// Both checking and unchecking land here, and both tables take the check box's current
		// state.
		if(e.getItem() instanceof JCheckBox){
			correlationTablePanel.setHeaderEnabled(toolbar.isHeaderShown());
			representationTable.setHeaderEnabled(toolbar.isHeaderShown());
		}
	}

	@Override
	public void statusChanged(TaskStatusEvent event) {
		// The listener removes itself from the finished task, so each registration leads to a
		// single reload. Other states are ignored.
		if(event.getState() == TaskState.FINISHED){
			
			BaseTask task = (BaseTask)event.getTask();
			task.removeListener(this);
			reloadData();
		}
	}

	/**
	 * Shows the stored cluster and data file again, refreshes the correlation panel's tree and
	 * features, and then clears the main window's running-task list and hides its log.
	 */
	private synchronized void reloadData() {
		
		showCluster(cluster, dataFile);
		
		correlationAnalysisPanel.refreshClusterTree();
		correlationAnalysisPanel.showDataFileFeatures(cluster, dataFile);

		MainWindow.getInstance().getRunningTasks().clear();
		MainWindow.hideLog();
	}

	public boolean isHeaderShown() {
		return toolbar.isHeaderShown();
	}

	public MsFeatureCluster getCluster() {
		return cluster;
	}

	public DataFile getDataFile() {
		return dataFile;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		
		// A null return, as with no row selected, is ignored. Otherwise toolbar.selectDataFile can
		// fire a SELECTED item event into itemStateChanged, which redraws everything for that
		// file.
		DataFile selectedFile = representationTable.getSelectedDataFile();
		if(selectedFile == null) return;
		else toolbar.selectDataFile(selectedFile);
	}

}
