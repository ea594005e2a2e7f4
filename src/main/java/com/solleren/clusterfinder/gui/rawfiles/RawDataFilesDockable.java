/*
 * Docking panel for managing the raw data files of a project, with a toolbar on top and a nested
 * docking area holding one AssayDockable per assay method. updateProject and showProject rebuild
 * or re-focus these panels as the project or its active assay changes. The add and remove
 * commands, from either the toolbar or the dock action menu, reach actionPerformed and act on the
 * focused assay panel, but only while both a project and an active assay are set.
 * experimentDesignChanged pushes project updates to every assay panel.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.common.intern.DefaultCommonDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeListener;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectListener;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.collections4.CollectionUtils;

public class RawDataFilesDockable extends DefaultSingleCDockable implements ExperimentDesignChangeListener,ProjectListener, ActionListener {
	
	private RawDataFilesToolbar toolbar;
	private ClusterFinderProject currentProject;
	private AssayMethod activeAssay;
	private File baseDirectory;
	/**
	 * TreeMap with no comparator, so AssayMethod keys must be Comparable; iteration follows the
	 * key order.
	 */
	private Map<AssayMethod,AssayDockable> assayPanels;
	
	
	 // Docking framework fields  
	private CControl control;
	/**
	 * Layout that is rebuilt by showProject and deployed into the nested control's content area.
	 */
	private CGrid grid;
	
	// action fields
	protected static final Icon actionsIcon = SwingComponents.loadSizedIcon("actions",16);
	protected DefaultDockActionSource actionSource;
	private static final Icon addRawFileIcon = SwingComponents.loadSizedIcon("addRawFile",24);
    private static final Icon removeRawFileIcon = SwingComponents.loadSizedIcon("removeRawFile",24);
    
    private SimpleButtonAction addRawFilesAction;
    private SimpleButtonAction removeRawFilesAction;
	
	private static final Icon projectIcon = SwingComponents.loadSizedIcon("projectfolder",16);
	/**
	 * Filters offered by the file dialog: index 0 accepts both mzML and mzXML and is the default
	 * choice.
	 */
	private static final FileFilter[] fileFilters=new FileFilter[3];
			 
	static {
		fileFilters[0]=new FileNameExtensionFilter("All raw data files", "mzML", "mzXML");
		fileFilters[1]=new FileNameExtensionFilter("mzML files", "mzML");
		fileFilters[2]=new FileNameExtensionFilter("mzXML files", "mzXML");
	}
	 
	public RawDataFilesDockable(){
		 super("Manage raw data files",projectIcon,"Manage raw data files",null,DefaultCDockable.Permissions.MIN_MAX_STACK);
		 setCloseable(false);
		 setLayout(new BorderLayout(0,0));
		 this.getContentPane().setMinimumSize(new Dimension(50,50));
		 toolbar=new RawDataFilesToolbar(this);
		 add(toolbar,BorderLayout.NORTH);
		 
		 // A separate docking control nested inside this dockable holds the assay panels, so focus
		 // queries below refer to this inner control.
		 control=DockablePanel.createControl(ClusterFinderCore.getMainWindow() ); 
		 control.setTheme("eclipse");
		 DockablePanel.applyEclipseColors(control);
		 add(control.getContentArea(),BorderLayout.CENTER);
	     grid=new CGrid(control);
	     control.getContentArea().deploy(grid);
	     
	     assayPanels=new TreeMap<AssayMethod,AssayDockable>();

	     initActions();
	 }
	 
	 protected void initActions() {
	    	
	        // Action source shown at the left of the dockable's title; it holds a single
	        // "Commands" menu whose items come from actionSource.
	        DefaultDockActionSource source=new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
	        
	        actionSource=new DefaultDockActionSource();
	        SimpleMenuAction actionMenu=new SimpleMenuAction(actionSource);
	        actionMenu.setIcon(actionsIcon);
	        actionMenu.setText("Commands");
	        source.add(actionMenu);
	        
	        intern().setActionOffers(source);
	        
	        //add button actions
	        addRawFilesAction= SwingComponents.createButtonAction(
	        		ClusterFinderCommand.ADD_RAW_DATA_FILES.getName(), 
	        		ClusterFinderCommand.ADD_RAW_DATA_FILES.getName(), 
	        		addRawFileIcon, 
	        		this);
	        actionSource.add(addRawFilesAction);
	        removeRawFilesAction= SwingComponents.createButtonAction(
	        		ClusterFinderCommand.REMOVE_RAW_DATA_FILES.getName(), 
	        		ClusterFinderCommand.REMOVE_RAW_DATA_FILES.getName(), 
	        		removeRawFileIcon, 
	        		this);
	        actionSource.add(removeRawFilesAction);
	    }
	 
	 
	  /**
	     * Action Listener to execute commands
	     */
	    @Override
	    public void actionPerformed(ActionEvent e) {
	        // The dock actions and the toolbar buttons use the same command names, so both routes
	        // end here.
	        String commandString = e.getActionCommand();
	        if (commandString.equals(ClusterFinderCommand.ADD_RAW_DATA_FILES.getName())) {
	        	addRawDataFiles();
	        }
	        
	        if (commandString.equals(ClusterFinderCommand.REMOVE_RAW_DATA_FILES.getName())) {
	        	removeRawDataFiles();
	        }
	       
	    }
	 
	 
	 
	    
	    /**
		 * Add raw data files to project
		 */
		private void addRawDataFiles() {
			// Nothing is added without an open project and an active assay.
			if(currentProject==null || activeAssay==null){
				return;
			}
			
			DefaultCommonDockable dockable=(DefaultCommonDockable)control.getController().getFocusedDockable();
			if(dockable==null){
				return;
			}
			
			if(dockable.getDockable() instanceof AssayDockable){
				AssayDockable assayPanel=(AssayDockable)dockable.getDockable();
				// Files may only go into the active assay; a focused panel for another assay
				// produces a warning and the dialog is not opened.
				if(!assayPanel.getAssay().equals(activeAssay)){
					MessageDialogs.showWarning("Please switch project active assay to \""+assayPanel.getAssay().getMethodName()+"\" to add raw data files.", this.getContentPane());
					return;
				}
			}
			
			// On first use the dialog starts in the configured default project directory;
			// afterwards it reopens in the last folder that was used.
			if(baseDirectory==null){
				baseDirectory=new File(ClusterFinderConfiguration.getDefaultProjectDirectory()).getAbsoluteFile();
			}
			
			DirectoryChooser fileChooser = new DirectoryChooser();
			fileChooser.setMultiSelectionEnabled(true);
			fileChooser.setFileSelectionMode(DirectoryChooser.FILES_ONLY);
			fileChooser.setCurrentDirectory(baseDirectory);
			fileChooser.setAcceptAllFileFilterUsed(false);
			
			// Each filter is set in turn, and then the first is set again so that the combined
			// mzML and mzXML filter is selected when the dialog opens.
			for(FileFilter filter:fileFilters){
				fileChooser.setFileFilter(filter);
			}
			
			fileChooser.setFileFilter(fileFilters[0]);
			fileChooser.setMultiSelectionEnabled(true);
			
			if (fileChooser.showOpenDialog(ClusterFinderCore.getMainWindow()) == DirectoryChooser.APPROVE_OPTION) {
				File[] files=fileChooser.getSelectedFiles();
				if(files.length > 0){
					// Remembers the folder of the first chosen file for the next call.
					baseDirectory=files[0].getParentFile();

					// The chosen files are only handed over when the focused dockable is an
					// AssayDockable.
					if(dockable.getDockable() instanceof AssayDockable){
						((AssayDockable)dockable.getDockable()).addDataFiles(files);
					}
				}
			}
		}

		/**
		 * Remove selected raw data files from the project
		 */
		private void removeRawDataFiles() {
			if(currentProject==null || activeAssay==null){
				return;
			}
			
			// The remove command acts on the assay panel that has focus in the inner control.
			AssayDockable focused=(AssayDockable)control.getFocusedCDockable();
			if(focused==null)
				return;
			

			Collection<DataFile> selectedDataFiles = focused.getSelectedDataFiles();
			
			if (!selectedDataFiles.isEmpty()){
				// Nothing changes unless files are selected and the user confirms.
				if(MessageDialogs.showConfirm("Are you sure you want to remove selected files?", this.getContentPane()) == JOptionPane.YES_OPTION){
					currentProject.removeDataFiles(selectedDataFiles);
					
					//remove raw data information
					selectedDataFiles.stream().forEach(file->{
						// Once the files are removed from the project, their loaded LC-MS data is
						// dropped from the core one file at a time.
						ClusterFinderCore.removeLcmsData(file);
					});
					
					// A CHANGED experiment design event is fired last, so listeners see the
					// project after the removal.
					currentProject.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);	
				}
			}
		}


	@Override
	public void clearAssayPanels() {
		// Each panel is removed from the inner control before the map is cleared, so no dockable
		// stays in the control untracked.
		assayPanels.forEach((method,panel)->{control.removeDockable(panel);});
		assayPanels.clear();
	}
	
	
	/**
	 * Shows one dockable panel per assay of the given project
	 */
	private void showProject(ClusterFinderProject project, AssayMethod activeAssay){
		clearAssayPanels();
		currentProject=project;
		this.activeAssay=activeAssay;
		
		if(currentProject==null || currentProject.getAssays().isEmpty()){
			return;
		}
		
		// A fresh grid is built, and all panels share cell (0,0,1,1), so they are stacked in one
		// place instead of being tiled.
		grid = new CGrid( control );
		for(AssayMethod method: currentProject.getAssays()){
			AssayDockable assayPanel=new AssayDockable(method,currentProject);
			assayPanels.put(method, assayPanel);
			grid.add(0, 0, 1, 1,assayPanel);
		}
		
		try {
            control.getContentArea().deploy(grid);
        } catch (Exception e) {
            // A failed deploy is logged and not rethrown, so the panels stay in the map even when
            // the layout cannot be shown.
            System.err.println("WARNING: Docking layout deploy failed (old project layout?): " + e.getMessage());
        }

		if(this.activeAssay!=null){
			AssayDockable panel=assayPanels.get(this.activeAssay);
			if(panel!=null){
				panel.setActive(true);
				try {
					// Brings the active assay's panel to the front of the stack and focuses it;
					// failures here are ignored.
					grid.select(0, 0, 1, 1, panel);
					control.getController().setFocusedDockable(panel.intern(),false);
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	@Override
	public void updateProject(ClusterFinderProject project, AssayMethod activeAssay) {
		// A full rebuild happens when no project is shown yet or a different project arrives.
		if(currentProject==null){
			showProject(project, activeAssay);
		}else if(!(currentProject.equals(project))){
			showProject(project, activeAssay);
		}else if(CollectionUtils.containsAll(currentProject.getAssays(), assayPanels.keySet()) && CollectionUtils.containsAll(assayPanels.keySet(), currentProject.getAssays())){
			// Every panel is cleared first so that at most the new active assay's panel ends up
			// marked active.
			assayPanels.forEach((method,panel)->{panel.setActive(false);});
			this.activeAssay=activeAssay;
			AssayDockable panel=this.activeAssay==null?null:assayPanels.get(this.activeAssay);
			if(panel!=null){
				panel.update(currentProject, this.activeAssay);
				panel.setActive(true);
				control.getController().setFocusedDockable(panel.intern(),false);
			}
		}else{
			showProject(project, activeAssay);
		}
		
	}

	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent event) {
		// Nothing is refreshed while no project is shown.
		if (currentProject == null){
			return;
		}
		for (AssayMethod assay : currentProject.getAssays()) {
			AssayDockable assayPanel = assayPanels.get(assay);
			if (assayPanel != null) {
				// Each panel is updated with its own assay, and assays without a panel are
				// skipped.
				assayPanel.update(currentProject, assay);
			}
		}
	}


}
