/*
 * Dockable QC timeline view that puts a selection bar above its own nested docking area, where a
 * QC dashboard chart panel and a feature timeline panel are placed. An action carrying the
 * get-QC-data command triggers input checks and then submits a QcMatrixBuilderTask to the main
 * window, with this panel as its listener. When that task reports FINISHED, both child panels are
 * cleared and then given the task's matrix, library features and data files. The nested layout is
 * read from, or first written to, a layout file resolved against the project path. A Panels menu
 * holds one check item per nested dockable to show or hide it.
 */
package com.solleren.clusterfinder.gui.cf.lims.qc;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.cf.chart.trend.QcDashboardPanel;
import com.solleren.clusterfinder.gui.cf.dockables.QcDataSelectionPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.ltrsqc.QcMatrixBuilderTask;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;

import javax.swing.Icon;

import org.ujmp.core.Matrix;

public class QcTimelinePanel extends DefaultSingleCDockable implements TaskListener, ProjectFileHandler, ActionListener{
	
	private static final Icon QC_TIMELINE_ICON = SwingComponents.loadSizedIcon("qcTimeline", 16);
	/**
	 * Resolved once in the constructor; setTemplateFile tests whether it exists, and
	 * getProjectFile returns it.
	 */
	private final File layoutFile;
	
	
	protected static final Icon WINDOW_LAYOUT_ICON = SwingComponents.loadSizedIcon("windowLayout", 16);
	protected DefaultDockActionSource actionSource;
	
	private CControl control;
	private CGrid grid;
	/**
	 * Fully qualified because that class has the same simple name as this one.
	 */
	private com.solleren.clusterfinder.gui.cf.dockables.QcTimelinePanel featurePanel;
	private QcDashboardPanel massChartPanel;
	private QcDataSelectionPanel optionSelectorPanel;
	
	/**
	 * Set from the last finished task and passed unchanged to both child panels.
	 */
	private Matrix qcMatrix;
	private LibraryMsFeature[] qcFeatures;
	private DataFile[] qcFiles;
	
	
	public QcTimelinePanel(Path projectFile){
		super("QCTimelinePanel", QC_TIMELINE_ICON, "QC Timeline", null, 
				Permissions.MIN_MAX_STACK);
		layoutFile = projectFile.resolve("QCTimelinePanel.layout").toFile();
		this.setCloseable(false);
		this.setLayout(new BorderLayout(0, 0));
		
		optionSelectorPanel = new QcDataSelectionPanel(this, true);
		getContentPane().add(optionSelectorPanel, BorderLayout.NORTH);
		
		// A separate CControl, so the child panels dock inside this dockable and not in the main
		// window's area.
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);
		this.add(control.getContentArea(), BorderLayout.CENTER);
		
		grid = new CGrid(control);
		
		massChartPanel = new QcDashboardPanel(projectFile);
		featurePanel = new com.solleren.clusterfinder.gui.cf.dockables.QcTimelinePanel(projectFile);
		// Both panels go into the same grid cell, which DockingFrames shows as a stack of tabs.
		grid.add(0, 0, 25, 100, massChartPanel, featurePanel);
		
		control.getContentArea().deploy(grid);
		this.add(control.getContentArea(), BorderLayout.CENTER);
		
		// Runs after deploy, so a layout that is written describes the deployed grid.
		setTemplateFile(layoutFile);
		
		addPanelsMenu();
		// Must follow addPanelsMenu, which creates the actionSource that this fills.
		refreshPanelsMenu();		
	}
	
	protected void addPanelsMenu() {
		// The Panels menu is offered at the left of this dockable's own actions.
		DefaultDockActionSource offerings = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
		actionSource = new DefaultDockActionSource();
		
		SimpleMenuAction menuAction = new SimpleMenuAction( actionSource );
		menuAction.setIcon(WINDOW_LAYOUT_ICON);
		menuAction.setText("Panels");
		offerings.add(menuAction);
		
		intern().setActionOffers(offerings);
	}
	
	public void refreshPanelsMenu(){
		// Adds one check item per single dockable registered with the nested control, preset to
		// whether that dockable is visible.
		for(final SingleCDockable dockable : control.getRegister().getSingleDockables()){
			final  SimpleSelectableAction checkAction = new SimpleSelectableAction.Check();
			checkAction.setSelected(dockable.isVisible());
			checkAction.setText(((DefaultCDockable) dockable).getTitleText());
			checkAction.addSelectableListener(new SelectableDockActionListener() {
				@Override
				public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables) {
					// Visibility follows the check item's new selection state.
					dockable.setVisible(checkAction.isSelected());
				}
			});			
			actionSource.add(checkAction);
		}
	}
	
	public void refreshPanels(){
		// Clears old results so stale charts are not shown while new data is applied.
		featurePanel.resetViews();
		massChartPanel.clearCharts();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Actions with any other command are ignored.
		if(e.getActionCommand().equals(ClusterFinderCommand.GET_QC_DATA_COMMAND.getName())){
			fetchQcData();
		}
	}
	
	private void fetchQcData(){
		AssayMethod method = optionSelectorPanel.getSelectedMethod();
		Instrument instrument = optionSelectorPanel.getSelectedInstrument();

		if(instrument == null || method == null){
			MessageDialogs.showError("Instrument and method must be specified", getContentPane());
			return;
		}
		
		Date startDate = optionSelectorPanel.getStartDate();
		Date endDate = optionSelectorPanel.getEndDate();
		
		// Equal start and end dates are also refused, because compareTo returns 0 for them.
		if(endDate.compareTo(startDate) <= 0){
			MessageDialogs.showError("End date must be later than start date.", getContentPane());
			return;
		}
		
		QcMatrixBuilderTask task =  new QcMatrixBuilderTask(method, instrument, startDate, endDate, optionSelectorPanel.getSampleType());
		// Registered before submission so the FINISHED status reaches statusChanged.
		task.addListener(this);
		MainWindow.getInstance().submitTask(task);
	}

	// Loads the saved layout if one exists, otherwise writes the current layout out
	@Override
	public void setTemplateFile(File file) {
		if(layoutFile.exists()){
			try {
				// A failed read only prints the stack trace, so the grid deployed in the
				// constructor stays in place.
				control.readXML(file);
			} catch (Exception e) {	e.printStackTrace(); }
		}else {
			try {
				control.writeXML(file);
			} catch (IOException e) { e.printStackTrace(); }
		}
	}

	@Override
	public void setProjectFile(File file) {
		try {
			control.writeXML(file);
		} catch (IOException e) { e.printStackTrace(); }
		
		for(int i = 0; i < control.getCDockableCount(); i++){
			if(control.getCDockable(i) instanceof ProjectFileHandler){
				((ProjectFileHandler)control.getCDockable(i)).setProjectFile(((ProjectFileHandler)control.getCDockable(i)).getProjectFile());
			}
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}

	@Override
	public void statusChanged(TaskStatusEvent event) {
		// The listener is removed for any finished task, but data is applied only when the task's
		// class is exactly QcMatrixBuilderTask.
		if(event.getState() == TaskState.FINISHED){
			((BaseTask)event.getTask()).removeListener(this);
			if(event.getTask().getClass().equals(QcMatrixBuilderTask.class)){
				applyQcData((QcMatrixBuilderTask)event.getTask());
			}
		}
	}
	
	/**
	 * Clearing happens before the result check, so an empty result leaves both panels blank and
	 * shows an error instead of keeping old charts.
	 */
	private synchronized void applyQcData(QcMatrixBuilderTask task){
		this.refreshPanels();
		this.qcMatrix = task.getMatrix();
		this.qcFeatures = task.getLibraryFeatures();
		this.qcFiles = task.getDataFiles();
		
		// Any null or empty part of the result stops here, so the child panels never receive
		// partial data.
		if(qcFiles == null || qcFiles.length == 0 || qcFeatures == null || qcFeatures.length == 0 || qcMatrix == null){
			MessageDialogs.showError("No QC data found within specified search parameters", getContentPane());
			return;
		}
		
		massChartPanel.setData(qcMatrix, qcFeatures, qcFiles);
		featurePanel.setData(qcMatrix, qcFeatures, qcFiles);
	}
}
