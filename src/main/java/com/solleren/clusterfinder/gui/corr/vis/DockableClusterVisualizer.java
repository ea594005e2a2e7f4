/*
 * Hosts a hierarchical-cluster panel and a heat map as a single dockable with its own nested dock
 * control. showCluster sends the cluster and data file straight to both views, and refreshAll
 * clears them. The nested layout is loaded from, or first written to, a fixed file under the given
 * root, and setProjectFile writes it to any given file.
 */
package com.solleren.clusterfinder.gui.corr.vis;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.corr.vis.hcluster.HierarchicalClusterPanel;
import com.solleren.clusterfinder.gui.corr.vis.heatmap.ClusterHeatmapDockable;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;

public class DockableClusterVisualizer extends DefaultSingleCDockable implements ProjectFileHandler, ActionListener {

	private static final Icon HEATMAP_ICON = SwingComponents.loadSizedIcon("heatmap", 16);
	
	private final File layoutFile;
	private CControl control;
	private CGrid grid;
	private ClusterVisToolbar toolbar;
	private HierarchicalClusterPanel hclusterPanel;
	private ClusterHeatmapDockable heatMap;
	
	public DockableClusterVisualizer(CorrelationPanel correlationPanel, Path controlRoot){
		super("Cluster visualization", HEATMAP_ICON, "Cluster visualization", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// The fixed layout file name sits inside controlRoot, and setTemplateFile and
		// getProjectFile both use it.
		this.layoutFile = controlRoot.resolve("DockableClusterVisualizer.layout").toFile();

		// This dockable cannot be closed; its permissions allow minimize, maximize and stacking.
		this.setCloseable(false);
		
		setLayout(new BorderLayout(0, 0));
		
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);
		
		grid = new CGrid( control );
		hclusterPanel = new HierarchicalClusterPanel(correlationPanel);
		heatMap = new ClusterHeatmapDockable(correlationPanel);
		
		grid.add( 0, 0, 100, 100,  hclusterPanel, heatMap);
		
		
		
		control.getContentArea().deploy( grid );
		
		add(control.getContentArea(), BorderLayout.CENTER);
		
		// This runs after the grid is deployed, so a missing layout file is created from this
		// two-view arrangement.
		setTemplateFile(layoutFile);
	}

	public void refreshAll(){
		hclusterPanel.clearAll();
		heatMap.clearChart();
	}
	
	public void onClusterSelected(MsFeatureCluster cluster) {
	}

	/**
	 * Unlike the frame's showCluster, this neither clears the views first nor checks the cluster's
	 * identity count.
	 */
	public void showCluster(MsFeatureCluster cluster, DataFile selectedDataFile) {
		hclusterPanel.showCluster(cluster, selectedDataFile);
		heatMap.showCluster(cluster, selectedDataFile);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void setTemplateFile(File file) {

		// The layout file's existence decides between reading the given file and writing the
		// current layout to it. Read failures of any Exception type are only printed.
		if(layoutFile.exists()){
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
		// Write failures are printed, and the call returns normally.
		try {
			control.writeXML( file );
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}
}
