/*
 * Builds a plot's toolbar from its PlotModel. The plot type picks which toggle button and x-axis
 * unit text are added, and zoom, export and settings groups follow between separators. The toggles
 * are then synced to the model's current data-point, legend and label visibility, and the toolbar
 * registers itself with the model through setToolBar. An optional IROA class button steps through
 * three area modes, and cycleIroaClassButton advances it after each command.
 */
package com.solleren.clusterfinder.gui.plot;

import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JButton;

public class PlotToolBar extends BaseToolBar{
	private static final long serialVersionUID = 3326538358094303867L;
	private PlotType plotType;
	private JButton toggleIroaClassButton;
    
    private static final Icon iroaIcon = SwingComponents.loadSizedIcon("IROAIcon", 24);
    private static final Icon c12OrphanBinIcon = SwingComponents.loadSizedIcon("C12OrphanBin", 24);
    private static final Icon c13OrphanBinIcon = SwingComponents.loadSizedIcon("C13OrphanBin", 24);

    /**
     * Only SPECTRUM and CHROMATOGRAM get a type-specific toggle and unit string; any other type
     * gets neither, and xAxisUnits keeps its inherited value.
     */
    public PlotToolBar(PlotModel plotModel) {
        super(plotModel);
        plotType = plotModel.getPlotType();

		if (plotType.equals(PlotType.SPECTRUM)) {
			toggleLabelsButton = SwingComponents.createSizedButton(this, null, hideLabelsIcon,
			        commandListener, "TOGGLE_ANNOTATIONS", "Hide labels", buttonDimension);
    		xAxisUnits = "m/z";
		}
		if (plotType.equals(PlotType.CHROMATOGRAM)) {
	        toggleDataPointsButton = SwingComponents.createSizedButton(this, null, showDataPointsIcon,
	                commandListener, "TOGGLE_DATA_POINTS", "Show data points", buttonDimension);
    		xAxisUnits = "time";
		}
        
        addSeparator(buttonDimension);
        
        addZoomButtons();
        addSeparator(buttonDimension);
        addExportButtons();
        addSeparator(buttonDimension);
        addSettingsButtons();
      
        // Syncing runs after all buttons exist, so each toggle starts matching the model rather
        // than the defaults passed above.
        updateDataPointsToggle(plotModel.isDataPointsVisible());
        updateLegendToggle(plotModel.isLegendVisible());
        updateLabelsToggle(plotModel.isLabelsVisible());
        
        // Registration comes last, so the model only receives a toolbar whose buttons are already
        // built.
        plotModel.setToolBar(this);        
    }
    
    /**
     * Icon and action command match the state cycleIroaClassButton sets for PLOT_TOTAL_AREA, so
     * the first click requests C12-only areas. This has to be called before cycleIroaClassButton,
     * which dereferences the button.
     */
    public void addIroaClassButton() {
    	toggleIroaClassButton = SwingComponents.createSizedButton(this, null, iroaIcon,
                commandListener, ClusterFinderCommand.PLOT_C12_AREA_ONLY.getName(), 
                ClusterFinderCommand.PLOT_TOTAL_AREA.getName(), buttonDimension);
    }
    
    /**
     * Steps the cycle C12 only, then C13 only, then total, then back to C12 only: the next command
     * becomes the following mode, while tooltip and icon show the mode passed in. Example:
     * PLOT_C12_AREA_ONLY's name sets the command to PLOT_C13_AREA_ONLY and shows c12OrphanBinIcon.
     * A string matching none of the three leaves the button unchanged.
     */
    public void cycleIroaClassButton(String command) {
    	
    	if (command.equals(ClusterFinderCommand.PLOT_C12_AREA_ONLY.getName())) {
    		toggleIroaClassButton.setActionCommand(ClusterFinderCommand.PLOT_C13_AREA_ONLY.getName());
    		toggleIroaClassButton.setToolTipText(ClusterFinderCommand.PLOT_C12_AREA_ONLY.getName());
    		toggleIroaClassButton.setIcon(c12OrphanBinIcon);
    	}
    	
    	if (command.equals(ClusterFinderCommand.PLOT_C13_AREA_ONLY.getName())) {
    		toggleIroaClassButton.setActionCommand(ClusterFinderCommand.PLOT_TOTAL_AREA.getName());
    		toggleIroaClassButton.setToolTipText(ClusterFinderCommand.PLOT_C13_AREA_ONLY.getName());
    		toggleIroaClassButton.setIcon(c13OrphanBinIcon);
    	}
    	
    	if (command.equals(ClusterFinderCommand.PLOT_TOTAL_AREA.getName())) {
    		toggleIroaClassButton.setActionCommand(ClusterFinderCommand.PLOT_C12_AREA_ONLY.getName());
    		toggleIroaClassButton.setToolTipText(ClusterFinderCommand.PLOT_TOTAL_AREA.getName());
    		toggleIroaClassButton.setIcon(iroaIcon);
    	}
    	
    }
}
