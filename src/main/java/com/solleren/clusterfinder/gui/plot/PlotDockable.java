/*
 * Provides a non-closable docking panel for a plot, whose commands sit in a single "Commands"
 * drop-down menu offered to the dockable. createActions builds that menu. It creates each button
 * action from a display text, a command string and an icon, passes plotModel along with each, and
 * groups them with separators into view toggles, autorange, zoom, export, copy/print and settings.
 * The three update methods later swap icon and text of the toggle actions to match the plot's
 * state. They dereference the action fields, so createActions has to have run first.
 */
package com.solleren.clusterfinder.gui.plot;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;

import javax.swing.Icon;

public class PlotDockable extends DefaultSingleCDockable {

	/**
	 * Passed to every button action in createActions; each action receives the reference held at
	 * that moment, so reassigning this field later does not reach existing actions.
	 */
	protected PlotModel plotModel;
	protected PlotToolBar toolBar;

	/**
	 * Icons are loaded once per class, at 16 pixels for small uses such as the dockable's own icon
	 * and the menu, and 24 for the button actions.
	 */
	protected static final Icon spectrumIcon = SwingComponents.loadSizedIcon("spectrumicon", 16);
	protected static final Icon chromatogramDottedSmallIcon = SwingComponents.loadSizedIcon("chromatogramDotted", 16);
	protected static final Icon autorangeHorizontalIcon = SwingComponents.loadSizedIcon("autorangeHorizontal", 24);
	protected static final Icon autorangeBothIcon = SwingComponents.loadSizedIcon("autorangeBoth", 24);
	protected static final Icon autorangeVerticalIcon = SwingComponents.loadSizedIcon("autorangeVertical", 24);
	protected static final Icon copyIcon = SwingComponents.loadSizedIcon("copy", 24);
	protected static final Icon chromatogramIcon = SwingComponents.loadSizedIcon("chromatogram", 24);
	protected static final Icon chromatogramDottedIcon = SwingComponents.loadSizedIcon("chromatogramDotted", 24);
	protected static final Icon hideLegendIcon = SwingComponents.loadSizedIcon("hideLegend", 24);
	protected static final Icon plotLabelActiveIcon = SwingComponents.loadSizedIcon("plotLabelActive", 24);
	protected static final Icon plotLabelInactiveIcon = SwingComponents.loadSizedIcon("plotLabelInactive", 24);
	protected static final Icon printIcon = SwingComponents.loadSizedIcon("print", 24);
	protected static final Icon savePlotIcon = SwingComponents.loadSizedIcon("savePlot", 24);
	protected static final Icon savePdfIcon = SwingComponents.loadSizedIcon("savePdf", 24);
	protected static final Icon savePngIcon = SwingComponents.loadSizedIcon("savePng", 24);
	protected static final Icon saveSvgIcon = SwingComponents.loadSizedIcon("saveSvg", 24);
	protected static final Icon plotSettingsIcon = SwingComponents.loadSizedIcon("plotSettings", 24);
	protected static final Icon showLegendIcon = SwingComponents.loadSizedIcon("showLegend", 24);
	protected static final Icon zoomInHorizontalIcon = SwingComponents.loadSizedIcon("zoom-in-horizontal", 24);
	protected static final Icon zoomInVerticalIcon = SwingComponents.loadSizedIcon("zoom-in-vertical", 24);
	protected static final Icon zoomOutHorizontalIcon = SwingComponents.loadSizedIcon("zoom-out-horizontal", 24);
	protected static final Icon zoomOutVerticalIcon = SwingComponents.loadSizedIcon("zoom-out-vertical", 24);
	protected static final Icon actionsIcon = SwingComponents.loadSizedIcon("actions", 16);

	/**
	 * Content of the Commands menu: the button actions and separators in insertion order; null
	 * until createActions runs.
	 */
	protected DefaultDockActionSource actionSource;

	/**
	 * Kept as protected fields so subclasses and the update methods can change icon, text or
	 * enabled state after creation.
	 */
	protected SimpleButtonAction
	hideLegendAction,
	hideLabelsAction,
	showDataPointsAction,
	savePngAction, savePdfAction, saveSvgAction,
	copyAction,
	printAction,
	plotPropertiesAction,
	zoomInDomainAction, zoomOutDomainAction,
	fitDomainAction,
	zoomInRangeAction, zoomOutRangeAction,
	fitIntensityAction,
	zoomToFitAction;

	public PlotDockable(String title) {
		// The title doubles as the unique id given to DefaultSingleCDockable; no content component
		// is passed, and the permissions allow the minimize, maximize and stack modes.
		super(title, chromatogramDottedSmallIcon,
				title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// Closing is switched off, and the BorderLayout is set for content that is added after
		// construction.
		this.setCloseable(false);
		this.setLayout(new BorderLayout(0, 0));
	}

	/**
	 * Builds two levels: an outer source offered to the dockable holding only the Commands menu,
	 * and actionSource as that menu's content.
	 */
	protected void createActions() {

		// LocationHint DOCKABLE/LEFT is the placement preference handed to the docking framework
		// for the outer source.
		DefaultDockActionSource source = new DefaultDockActionSource(
				new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

		actionSource = new DefaultDockActionSource();

		// The menu is built on actionSource, so every action added to actionSource below becomes
		// one of its entries.
		SimpleMenuAction action = new SimpleMenuAction(actionSource);
		action.setIcon(actionsIcon);
		action.setText("Commands");

		source.add(new DockAction[]{action});
		// Replaces the dockable's action offers with the outer source; the button actions reach
		// the user only through the menu.
		intern().setActionOffers(source);

		// create button actions
		// view settings

		hideLegendAction = SwingComponents.createButtonAction("Hide legend", 
				"TOGGLE_LEGEND", hideLegendIcon, plotModel);
		// The three toggles start out as "Hide legend", "Hide labels" and "Show data points"; the
		// update methods switch them to match the model.
		actionSource.add(hideLegendAction);

		hideLabelsAction = SwingComponents.createButtonAction("Hide labels", 
				"TOGGLE_ANNOTATIONS", plotLabelInactiveIcon, plotModel);
		actionSource.add(hideLabelsAction);

		showDataPointsAction = SwingComponents.createButtonAction("Show data points", 
				"TOGGLE_DATA_POINTS", chromatogramIcon, plotModel);
		actionSource.add(showDataPointsAction);

		// autorange
		actionSource.addSeparator();

		fitIntensityAction = SwingComponents.createButtonAction("Fit to intensity range", 
				"ZOOM_RESET_RANGE", autorangeVerticalIcon, plotModel);
		actionSource.add(fitIntensityAction);

		fitDomainAction = SwingComponents.createButtonAction("Fit to horizontal data range", 
				"ZOOM_RESET_DOMAIN", autorangeHorizontalIcon, plotModel);
		actionSource.add(fitDomainAction);

		zoomToFitAction = SwingComponents.createButtonAction("Zoom to fit", 
				"ZOOM_RESET_BOTH", autorangeHorizontalIcon, plotModel);
		actionSource.add(zoomToFitAction);

		// zoom horizontal
		actionSource.addSeparator();

		zoomInDomainAction = SwingComponents.createButtonAction("Zoom in horizontal", 
				"ZOOM_IN_DOMAIN", zoomInHorizontalIcon, plotModel);
		actionSource.add(zoomInDomainAction);

		zoomOutDomainAction = SwingComponents.createButtonAction("Zoom out horizontal", 
				"ZOOM_DOMAIN_BOTH", zoomOutHorizontalIcon, plotModel);
		actionSource.add(zoomOutDomainAction);

		// zoom vertical
		zoomInRangeAction = SwingComponents.createButtonAction("Zoom in vertical", 
				"ZOOM_IN_RANGE", zoomInVerticalIcon, plotModel);
		actionSource.add(zoomInRangeAction);

		zoomOutRangeAction = SwingComponents.createButtonAction("Zoom out vertical", 
				"ZOOM_RANGE_BOTH", zoomOutVerticalIcon, plotModel);
		actionSource.add(zoomOutRangeAction);

		// save plot
		actionSource.addSeparator();

		// Export actions use the command's name both as visible text and as command string, so
		// renaming a ClusterFinderCommand also changes the label.
		savePngAction = SwingComponents.createButtonAction(ClusterFinderCommand.SAVE_AS_PNG.getName(), 
				ClusterFinderCommand.SAVE_AS_PNG.getName(), savePngIcon, plotModel);
		actionSource.add(savePngAction);

		savePdfAction = SwingComponents.createButtonAction(ClusterFinderCommand.SAVE_AS_PDF.getName(), 
				ClusterFinderCommand.SAVE_AS_PDF.getName(), savePdfIcon, plotModel);
		actionSource.add(savePdfAction);

		saveSvgAction = SwingComponents.createButtonAction(ClusterFinderCommand.SAVE_AS_SVG.getName(), 
				ClusterFinderCommand.SAVE_AS_SVG.getName(), saveSvgIcon, plotModel);
		actionSource.add(saveSvgAction);

		// copy, print
		actionSource.addSeparator();

		copyAction = SwingComponents.createButtonAction("Copy plot", "COPY", copyIcon, plotModel);
		actionSource.add(copyAction);

		printAction = SwingComponents.createButtonAction("Print plot", "PRINT", printIcon, plotModel);
		actionSource.add(printAction);

		// settings
		actionSource.addSeparator();

		plotPropertiesAction = SwingComponents.createButtonAction("Plot properties", "PROPERTIES", plotSettingsIcon, plotModel);
		actionSource.add(plotPropertiesAction);

	}

	/**
	 * With the legend visible the button offers "Hide legend", otherwise "Show legend". A disabled
	 * action is left untouched, so its label can lag until this is called again while it is
	 * enabled.
	 */
	public void updateLegendToggle(boolean legendVisible) {
		if (!hideLegendAction.isEnabled()) {
			return;
		}
		if (legendVisible) {
			hideLegendAction.setIcon(hideLegendIcon);
			hideLegendAction.setText("Hide legend");
		} else {
			hideLegendAction.setIcon(showLegendIcon);
			hideLegendAction.setText("Show legend");
		}
	}

	/**
	 * Same scheme for labels: visible labels get the inactive-label icon with "Hide labels",
	 * hidden labels the active-label icon with "Show labels".
	 */
	public void updateLabelsToggle(boolean labelsVisible) {
		if (!hideLabelsAction.isEnabled()) {
			return;
		}
		if (labelsVisible) {
			hideLabelsAction.setIcon(plotLabelInactiveIcon);
			hideLabelsAction.setText("Hide labels");
		} else {
			hideLabelsAction.setIcon(plotLabelActiveIcon);
			hideLabelsAction.setText("Show labels");
		}
	}


	/**
	 * Visible points pair the dotted chromatogram icon with "Hide data points", hidden points the
	 * plain icon with "Show data points"; a disabled action is skipped.
	 */
	public void updateDataPointsToggle(boolean dataPointsVisible) {
		if (!showDataPointsAction.isEnabled()) {
			return;
		}
		if (dataPointsVisible) {
			showDataPointsAction.setIcon(chromatogramDottedIcon);
			showDataPointsAction.setText("Hide data points");
		} else {
			showDataPointsAction.setIcon(chromatogramIcon);
			showDataPointsAction.setText("Show data points");
		}
	}
}
