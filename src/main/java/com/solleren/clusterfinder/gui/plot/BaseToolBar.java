package com.solleren.clusterfinder.gui.plot;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Plot toolbar. Subclasses pick the button groups they need (zoom, display, export,
 * settings); every button sends its command to the chart given at construction. The toggle
 * buttons always offer the opposite of what the chart shows, and the charts keep them in step
 * through the update methods.
 */
public abstract class BaseToolBar extends JToolBar {

	private static final long serialVersionUID = -1457307622213745125L;

	/** Whether the legend, the item labels and the data point markers are shown. */
	public record DisplaySettings(boolean legendVisible, boolean labelsVisible, boolean dataPointsVisible) {
	}

	public static final String TOGGLE_LEGEND = "TOGGLE_LEGEND";
	public static final String TOGGLE_ANNOTATIONS = "TOGGLE_ANNOTATIONS";
	public static final String TOGGLE_DATA_POINTS = "TOGGLE_DATA_POINTS";

	protected static final Icon hideLabelsIcon = SwingComponents.loadSizedIcon("plotLabelInactive", 24);
	protected static final Icon showLabelsIcon = SwingComponents.loadSizedIcon("plotLabelActive", 24);
	/**
	 * The labels toggle starts on the hide icon, matching labels shown.
	 */
	protected static final Icon toggleLabelsIcon = hideLabelsIcon;
	protected static final Icon showDataPointsIcon = SwingComponents.loadSizedIcon("chromatogram", 24);
	protected static final Icon hideDataPointsIcon = SwingComponents.loadSizedIcon("chromatogramDotted", 24);
	protected static final Icon hideLegendIcon = SwingComponents.loadSizedIcon("hideLegend", 24);
	protected static final Icon showLegendIcon = SwingComponents.loadSizedIcon("showLegend", 24);
	protected static final Icon zoomResetIcon = SwingComponents.loadSizedIcon("autorangeBoth", 24);
	protected static final Icon fitDomainIcon = SwingComponents.loadSizedIcon("autorangeHorizontal", 24);
	protected static final Icon fitRangeIcon = SwingComponents.loadSizedIcon("autorangeVertical", 24);
	protected static final Icon zoomInHorizontalIcon = SwingComponents.loadSizedIcon("zoom-in-horizontal", 24);
	protected static final Icon zoomOutHorizontalIcon = SwingComponents.loadSizedIcon("zoom-out-horizontal", 24);
	protected static final Icon zoomInVerticalIcon = SwingComponents.loadSizedIcon("zoom-in-vertical", 24);
	protected static final Icon zoomOutVerticalIcon = SwingComponents.loadSizedIcon("zoom-out-vertical", 24);
	protected static final Icon savePngIcon = SwingComponents.loadSizedIcon("savePng", 24);
	protected static final Icon savePdfIcon = SwingComponents.loadSizedIcon("savePdf", 24);
	protected static final Icon saveSvgIcon = SwingComponents.loadSizedIcon("saveSvg", 24);
	protected static final Icon copyIcon = SwingComponents.loadSizedIcon("copy", 24);
	protected static final Icon printIcon = SwingComponents.loadSizedIcon("print", 24);
	protected static final Icon plotSettingsIcon = SwingComponents.loadSizedIcon("plotSettings", 24);

	/**
	 * 28 x 28 buttons around 24 px icons leave 2 px on each side.
	 */
	protected final Dimension buttonDimension = new Dimension(28, 28);
	protected final ActionListener commandListener;
	/** Name of the x axis quantity used in the zoom tooltips, e.g. "m/z" or "time". */
	protected String xAxisUnits = "x";

	/**
	 * These stay null unless a subclass creates them; the update methods then do nothing.
	 */
	protected JButton toggleLabelsButton;
	protected JButton toggleDataPointsButton;
	protected JButton toggleLegendButton;

	public BaseToolBar(ActionListener commandListener) {
		super(JToolBar.HORIZONTAL);
		this.commandListener = commandListener;
		// The toolbar cannot be dragged out of the plot.
		setFloatable(false);
	}

	/** About one button wide at the natural height: a narrower toolbar clips its buttons. */
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(buttonDimension.width, super.getMinimumSize().height);
	}

	private JButton button(Icon icon, String command, String tooltip) {
		return SwingComponents.createSizedButton(this, null, icon, commandListener, command, tooltip, buttonDimension);
	}

	/** Zoom in and out along x and along the intensity axis, and fit each axis to the data. */
	protected void addZoomButtons() {
		// Tooltips read xAxisUnits when the buttons are made, so a subclass must set it before
		// calling this.
		button(zoomInHorizontalIcon, "ZOOM_IN_DOMAIN", "Zoom in " + xAxisUnits);
		// The chart's listener matches these command strings; zooming out uses the _BOTH commands.
		button(zoomOutHorizontalIcon, "ZOOM_DOMAIN_BOTH", "Zoom out " + xAxisUnits);
		button(fitDomainIcon, "ZOOM_RESET_DOMAIN", "Fit to " + xAxisUnits + " range");
		button(zoomInVerticalIcon, "ZOOM_IN_RANGE", "Zoom in intensity");
		button(zoomOutVerticalIcon, "ZOOM_RANGE_BOTH", "Zoom out intensity");
		button(fitRangeIcon, "ZOOM_RESET_RANGE", "Fit to intensity range");
	}

	protected void createZoomControls() {
		addZoomButtons();
	}

	/** The legend toggle. */
	protected void addDisplayButtons() {
		// Starts as "Hide legend", which assumes a visible legend until updateLegendToggle is
		// called.
		toggleLegendButton = button(hideLegendIcon, TOGGLE_LEGEND, "Hide legend");
	}

	/** Save as PNG, PDF and SVG, copy to the clipboard and print. */
	protected void addExportButtons() {
		// The command's display name serves as both action command and tooltip.
		button(savePngIcon, ClusterFinderCommand.SAVE_AS_PNG.getName(), ClusterFinderCommand.SAVE_AS_PNG.getName());
		button(savePdfIcon, ClusterFinderCommand.SAVE_AS_PDF.getName(), ClusterFinderCommand.SAVE_AS_PDF.getName());
		button(saveSvgIcon, ClusterFinderCommand.SAVE_AS_SVG.getName(), ClusterFinderCommand.SAVE_AS_SVG.getName());
		button(copyIcon, "COPY", "Copy plot");
		button(printIcon, "PRINT", "Print plot");
	}

	protected void createExportControls() {
		addExportButtons();
	}

	/** The legend toggle and the chart properties editor. */
	protected void addSettingsButtons() {
		// This adds the legend toggle too; calling addDisplayButtons as well would make a second
		// toggle, and the field would keep only the later one.
		addDisplayButtons();
		button(plotSettingsIcon, "PROPERTIES", "Plot properties");
	}

	public void updateLegendToggle(boolean legendVisible) {
		if (toggleLegendButton == null) {
			return;
		}
		// The icon and tooltip show what a click does: a visible legend offers "Hide legend".
		toggleLegendButton.setIcon(legendVisible ? hideLegendIcon : showLegendIcon);
		toggleLegendButton.setToolTipText(legendVisible ? "Hide legend" : "Show legend");
	}

	public void updateLegendButton(boolean legendVisible) {
		updateLegendToggle(legendVisible);
	}

	public void updateLabelsToggle(boolean labelsVisible) {
		if (toggleLabelsButton == null) {
			return;
		}
		toggleLabelsButton.setIcon(labelsVisible ? hideLabelsIcon : showLabelsIcon);
		toggleLabelsButton.setToolTipText(labelsVisible ? "Hide labels" : "Show labels");
	}

	public void updateLabelsButton(boolean labelsVisible) {
		updateLabelsToggle(labelsVisible);
	}

	public void updateDataPointsToggle(boolean dataPointsVisible) {
		if (toggleDataPointsButton == null) {
			return;
		}
		toggleDataPointsButton.setIcon(dataPointsVisible ? hideDataPointsIcon : showDataPointsIcon);
		toggleDataPointsButton.setToolTipText(dataPointsVisible ? "Hide data points" : "Show data points");
	}

	/**
	 * Toggles this toolbar does not have are skipped.
	 */
	public void applyDisplaySettings(DisplaySettings settings) {
		updateLegendToggle(settings.legendVisible());
		updateLabelsToggle(settings.labelsVisible());
		updateDataPointsToggle(settings.dataPointsVisible());
	}
}
