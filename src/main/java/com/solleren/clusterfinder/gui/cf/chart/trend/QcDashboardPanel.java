/*
 * Provides a QC dashboard dockable: a PairSelectionPanel on top and, below it, a nested docking
 * area holding six trend charts. setData stores a matrix whose rows are labelled by data files and
 * whose columns by features; each cell holds an LTRSQCDataObject or null. It then fills the
 * selector with the QC standards and with the cached pairs whose two features are both present,
 * and draws the standards chart. Later selector events arrive at itemStateChanged, which redraws
 * the per-feature charts or the ratio charts from the stored matrix. The nested area's layout is
 * read from, or written to, an XML layout file under the given root.
 */
package com.solleren.clusterfinder.gui.cf.chart.trend;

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
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.compare.DataFileTimeStampComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.gui.cf.dockables.QcDataType;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.ujmp.core.Matrix;

public class QcDashboardPanel extends DefaultSingleCDockable 
		implements ProjectFileHandler, ActionListener, ItemListener {
	
	
	private final static Icon dashboardIcon = SwingComponents.loadSizedIcon ("dashboard", 16);
	/**
	 * Resolved under the layout root given to the constructor. getProjectFile also returns this
	 * path.
	 */
	private final File layoutFile;
	
	private CControl control;
	private CGrid grid;
	
	private PairSelectionPanel selectionPanel;
	
	/**
	 * Each chart update reads this matrix. A file's row comes from its position for label
	 * dimension 1, and a feature's column from its position for label dimension 0.
	 */
	private Matrix featureMatrix;
	private LibraryMsFeature[] features;
	private DataFile[] dataFiles;
	/**
	 * Arrays.asList gives a fixed-size list view of the features array. It is used for contains
	 * lookups, which rely on equals.
	 */
	private Collection<LibraryMsFeature> qcFeatures;
	
	private TrendChartDockable standardsChart;
	private TrendChartDockable rtChart;
	private TrendChartDockable c13MzChart;
	private TrendChartDockable areaChart;
	private TrendChartDockable adductAreaChart;
	private TrendChartDockable adductRatioChart;

	protected static final Icon layoutIcon = SwingComponents.loadSizedIcon ("windowLayout", 16);
	
	protected DefaultDockActionSource panelActions;
	
	
	public QcDashboardPanel (Path layoutRoot) {
		
		super ("QCDashboardPanel", dashboardIcon, "QC Dashboard", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		
		layoutFile = layoutRoot.resolve("QCDashboardPanel.layout").toFile();

		setCloseable(false);
		
		setLayout(new BorderLayout(0, 0));
        
		selectionPanel = new PairSelectionPanel(this);
		add(selectionPanel, BorderLayout.NORTH);
		
    	// A separate CControl provides the inner docking area. The charts are registered with it,
    	// not with the outer window's control, so their layout and the Panels menu concern only
    	// this dashboard.
    	control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
        control.setTheme("eclipse");
        DockablePanel.applyEclipseColors(control);
        add(control.getContentArea(), BorderLayout.CENTER);
        
        grid = new CGrid(control);
        
        standardsChart = new TrendChartDockable(QcDataType.NUM_LTRS_STANDARDS_DETECTED, true);

        rtChart = new TrendChartDockable(QcDataType.RT, false);
        c13MzChart = new TrendChartDockable(QcDataType.C13_MONOISOTOPIC_MZ, false);
        areaChart = new TrendChartDockable(QcDataType.C12_AND_C13_AREA, true);
        
        adductAreaChart = new TrendChartDockable(QcDataType.ADDUCT_FRAGMENT_AREAS, true);
        adductRatioChart = new TrendChartDockable(QcDataType.ADDUCT_FRAGMENT_RATIO, false);
        
        // All six charts go into the same grid cell at the same bounds, so the docking area stacks
        // them together in one place. The saved layout read below can rearrange them.
        grid.add(0, 0, 25, 100,
        		standardsChart,
        		
        		rtChart,
        		c13MzChart,
        		areaChart,
        		
        		adductAreaChart,
        		adductRatioChart
        		);
        
        control.getContentArea().deploy(grid);
        add(control.getContentArea(), BorderLayout.CENTER);
        
        // Runs after deploy, so an existing layout file overrides this default grid. When no file
        // exists yet, the default grid is the one written out.
        setTemplateFile(layoutFile);
        
        // initActions must run first because it creates panelActions, which populatePanelActions
        // fills.
        initActions();
        populatePanelActions();
        
	};
	
	
	protected void initActions() {
		
        // Puts the Panels dropdown on the left of this dockable's own action area. Its menu
        // entries come from panelActions.
        DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
		
		panelActions = new DefaultDockActionSource();
		SimpleMenuAction dropdownI = new SimpleMenuAction(panelActions);
		dropdownI.setIcon(layoutIcon);
		dropdownI.setText("Panels");
		source.add(dropdownI);
		
		intern().setActionOffers(source);
		
	};	

	/**
	 * Adds one check entry per single dockable registered with the inner control, which is the six
	 * charts. Each entry starts checked if its chart is visible and is labelled with the chart's
	 * title.
	 */
	public void populatePanelActions() {
		
		// one check action per chart panel to toggle its visibility
		for (SingleCDockable dockable : control.getRegister().getSingleDockables()) {
			
	   		SimpleSelectableAction checkAction = new SimpleSelectableAction.Check();
	   		checkAction.setSelected(dockable.isVisible());
	   		checkAction.setText(((DefaultCDockable) dockable).getTitleText());
	   		
	   		checkAction.addSelectableListener(new SelectableDockActionListener() {
				public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables) {
					
					// The dockable captured for this entry follows the new check state, showing or
					// hiding that one chart.
					dockable.setVisible(checkAction.isSelected());
					
				}
			});

	   		panelActions.add(checkAction);
	   		
		}
		
	}
	
	
	/**
	 * Must run before any selector event is handled, because the chart updates read the matrix,
	 * features and files stored here.
	 */
	public void setData(Matrix featureMatrix, LibraryMsFeature[] features, DataFile[] dataFiles) {
		
		this.featureMatrix = featureMatrix;
		
		this.features = features;
		this.dataFiles = dataFiles;
		
		this.qcFeatures = Arrays.asList(features);
    	
    	// Only features flagged as QC standards are offered, sorted by name with adduct.
    	List<LibraryMsFeature> standards = this.qcFeatures.stream()
				.filter(feature -> feature.isQcStandard())
				.sorted(new MsFeatureComparator(SortProperty.NameWithAdduct))
				.collect(Collectors.toList());
    	
    	
    	Collection<LibraryFeatureRatioPair> pairs = new ArrayList<>();
    	
    	// Keeps a cached pair only when both its numerator and its denominator are among the given
    	// features, so the ratio charts are offered only pairs with matrix columns.
    	for (LibraryFeatureRatioPair pair : DataCache.getLibraryFeatureRatioPairs()) {
    		if (this.qcFeatures.contains(pair.getNumerator()) &&  this.qcFeatures.contains(pair.getDenominator()))
    				pairs.add(pair);
    	}
    	
		selectionPanel.setItems(standards, pairs);
		
		refreshStandardsChart();
		
	}
	
	/**
	 * Collects, for each data file, all non-null cell objects in its row and plots them on the
	 * standards chart. Files whose row holds nothing still appear, mapped to an empty collection.
	 */
	private void refreshStandardsChart() {
		
		// data files as keys, ordered by their time stamps
		Map<DataFile, Collection<LTRSQCDataObject>> map = new TreeMap<DataFile, Collection<LTRSQCDataObject>>(new DataFileTimeStampComparator());

		for (DataFile file : dataFiles) {
			
			Collection<LTRSQCDataObject> counts = new ArrayList<>();
			map.put(file, counts);
			
			// The first element of the returned position is used as the file's row index.
			long[] dataFileIndex = featureMatrix.getPositionForLabel(1, file);
			
			// Columns are walked as 0 to features.length - 1, so the matrix is taken to have one
			// column per entry in features.
			for (long i=0; i<features.length; i++) {
				
				LTRSQCDataObject dataObject = (LTRSQCDataObject) featureMatrix.getAsObject(dataFileIndex[0], i);
						
				if (dataObject != null)
					counts.add(dataObject);
	    		
	    	}
			
		}
		
		standardsChart.plotFeatureCounts(map);
		
	}
	
	
	public void clearCharts() {
		
		standardsChart.clearChart();
		
		rtChart.clearChart();
		c13MzChart.clearChart();
		areaChart.clearChart();

		adductAreaChart.clearChart();
		adductRatioChart.clearChart();
		
		
	}
	

	@Override 
	public void itemStateChanged(ItemEvent event) {
		
		// The handler dispatches on the item's type only and never checks the event's state
		// change. A standard redraws the retention time, C13 m/z and area charts, and a pair
		// redraws the two ratio charts.
		if (event.getItem() == null)
			return;
		
		if (event.getItem() instanceof LibraryMsFeature)
			updateFeatureCharts((LibraryMsFeature) event.getItem());
		
		if (event.getItem() instanceof LibraryFeatureRatioPair)
				updateRatioCharts((LibraryFeatureRatioPair) event.getItem());
		
	}


	private void updateRatioCharts(LibraryFeatureRatioPair pair) {
		

		// data files as keys, ordered by their time stamps
		Map<DataFile, LTRSQCDataObject> mapNum = new TreeMap<DataFile, LTRSQCDataObject>(new DataFileTimeStampComparator());
		Map<DataFile, LTRSQCDataObject> mapDen = new TreeMap<DataFile, LTRSQCDataObject>(new DataFileTimeStampComparator());

		// The second element of each position is the feature's column index.
		long[] matrixNumIndex = featureMatrix.getPositionForLabel(0, pair.getNumerator());
		long[] matrixDenIndex = featureMatrix.getPositionForLabel(0, pair.getDenominator());
		
		// A negative column for either feature is treated as the pair not being in the matrix.
		// Both ratio charts are then emptied and a warning is shown instead of plotting.
		if (matrixNumIndex[1] < 0 || matrixDenIndex[1] < 0) {
			
			adductAreaChart.clearChart();
			adductRatioChart.clearChart();
			
			MessageDialogs.showWarning ("Selected ratio data not available", getContentPane());
			return;
		}
			
		for (DataFile file : dataFiles) {

			// Only non-null cells go into the maps. A file with a numerator but no denominator
			// therefore appears in mapNum alone, and the two maps can have different key sets.
			long[] dataFileIndex = featureMatrix.getPositionForLabel(1, file);
			
			LTRSQCDataObject dataObject = (LTRSQCDataObject) featureMatrix.getAsObject(dataFileIndex[0], matrixNumIndex[1]);
			if (dataObject != null)
				mapNum.put(file, dataObject);
			
			dataObject = (LTRSQCDataObject) featureMatrix.getAsObject(dataFileIndex[0], matrixDenIndex[1]);
			if (dataObject != null)
				mapDen.put(file, dataObject);
			
	    }
		
		
		adductAreaChart.plotPairAreas(pair, mapNum, mapDen);
		adductRatioChart.plotRatios(pair, mapNum, mapDen);
		
	}


	private void updateFeatureCharts(LibraryMsFeature feature) {
	
		// data files as keys, ordered by their time stamps
		Map<DataFile, LTRSQCDataObject> map = new TreeMap<DataFile, LTRSQCDataObject>(new DataFileTimeStampComparator());
		
		long[] matrixIndex = featureMatrix.getPositionForLabel(0, feature);
		
		for (DataFile file : dataFiles) {

			long[] dataFileIndex = featureMatrix.getPositionForLabel(1, file);
			
			// Unlike the ratio path, a missing cell is still put in the map as a null value, so
			// every data file keeps a key in the map passed to the three charts.
			map.put(file, (LTRSQCDataObject) featureMatrix.getAsObject(dataFileIndex[0], matrixIndex[1]));
			
	    }
		
		
		rtChart.plotFeatureValues(feature, map);
		c13MzChart.plotFeatureValues(feature, map);
		areaChart.plotFeatureAreas(feature, map);
		
		
	}



	@Override
	public void actionPerformed(ActionEvent e) {
		
		
		
	}


	/**
	 * Exceptions from reading or writing the XML are printed and otherwise ignored, so the current
	 * layout remains in place when loading fails.
	 */
	@Override
	public void setTemplateFile(File file) {
		
		// load the saved layout, or save the current one if there is none yet
	    if (layoutFile.exists()) {
	        try { control.readXML(file); }
	        catch (Exception e) { e.printStackTrace(); }
	    }
	    else {
	        try { control.writeXML(file); } 
	        catch (IOException e) { e.printStackTrace(); }
	        
	    }
	    
	}


	/**
	 * Writes the inner layout to the given file. Then every inner dockable that also handles
	 * project files is passed its own current project file back.
	 */
	@Override
	public void setProjectFile(File projectFile) {
        
	    try { control.writeXML(projectFile); } 
        catch (IOException e) { e.printStackTrace(); }
    
    
    	for (int i=0; i<control.getCDockableCount(); i++) {
    		
    		CDockable dockable = control.getCDockable(i);
    		if (dockable instanceof ProjectFileHandler) {
    			
    			((ProjectFileHandler) dockable).setProjectFile(((ProjectFileHandler) dockable).getProjectFile());

    		}
    	}
    	
		
	}


	/**
	 * Returns the layout file path, not the file last passed to setProjectFile.
	 */
	@Override
	public File getProjectFile() {
		
		return layoutFile;
	}

}
