/*
 * A dockable that contains its own nested docking area with three views: a feature list, a QC data
 * table and a metric chart, stacked in one grid cell. setData stores a matrix of QC objects along
 * with its feature and data-file labels, then fills the list. Selecting a feature collects that
 * feature's QC object for each data file, ordered by injection timestamp, and hands the result to
 * the table and the chart. A Panels title menu toggles each nested view, and the nested layout is
 * saved or loaded as XML through the ProjectFileHandler methods.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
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
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.compare.DataFileTimeStampComparator;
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
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.ujmp.core.Matrix;

public class QcTimelinePanel extends DefaultSingleCDockable implements ProjectFileHandler, ActionListener,
		ListSelectionListener {
	private static final Icon timelineIcon = SwingComponents.loadSizedIcon("qcTimeline", 16);

	/**
	 * The layout file has a fixed name inside the project folder, and getProjectFile returns it.
	 */
	private final File layoutFile;
	private CControl control;

	private CGrid grid;

	private LtrsFeatureListDockable featureList;

	private QcFeatureDataDockable timelineChart;

	private QcMetricChartDockable timelineGraph;

	/**
	 * Rows follow data files and columns follow features, as showFeatureDetails reads them. Each
	 * cell holds an LTRSQCDataObject or null.
	 */
	private Matrix matrix;

	private LibraryMsFeature[] features;

	private DataFile[] dataFiles;

	protected static final Icon layoutIcon = SwingComponents.loadSizedIcon("windowLayout", 16);

	protected DefaultDockActionSource panelActions;

	public QcTimelinePanel(Path projectFolder) {
		// The panel can be minimized, maximized and stacked, and setCloseable(false) below stops
		// users from closing it.
		super("QCTimelinePanel", timelineIcon, "Detailed QC Timeline", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		this.layoutFile = projectFolder.resolve("QCDetailedTimelinePanel.layout").toFile();
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		// A separate CControl that owns the nested views. Its content area fills this dockable.
		control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
		control.setTheme("eclipse");
		DockablePanel.applyEclipseColors(control);
		this.add(control.getContentArea(), BorderLayout.CENTER);

		grid = new CGrid(control);

		featureList = new LtrsFeatureListDockable();
		featureList.getTable().getSelectionModel().addListSelectionListener(this);
		timelineChart = new QcFeatureDataDockable();
		timelineGraph = new QcMetricChartDockable("QC timeline graph");

		// All three views share the same grid cell, so they open stacked as tabs.
		grid.add(0, 0, 25, 100, featureList, timelineChart, timelineGraph);

		control.getContentArea().deploy(grid);

		add(control.getContentArea(), BorderLayout.CENTER);

		// The menu must exist first, because the toggles are added into the panelActions source it
		// creates.
		this.addPanelsMenu();
		this.addPanelToggles();
	}

	/**
	 * Puts a "Panels" menu on the left of this dockable's title. The menu's source starts empty
	 * and is filled by addPanelToggles.
	 */
	protected void addPanelsMenu() {
		DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE,
				LocationHint.LEFT));
		this.panelActions = new DefaultDockActionSource();
		SimpleMenuAction menu = new SimpleMenuAction(this.panelActions);
		menu.setIcon(layoutIcon);
		menu.setText("Panels");

		source.add(new DockAction[] { menu });
		this.intern().setActionOffers(source);
	}

	/**
	 * Adds one check item for each single dockable registered in the nested control at the time of
	 * the call, starting from its current visibility. Ticking the item shows the dockable and
	 * unticking hides it.
	 */
	public void addPanelToggles() {
		for (SingleCDockable dockable : control.getRegister().getSingleDockables()) {
			SimpleSelectableAction check = new SimpleSelectableAction.Check();
			check.setSelected(dockable.isVisible());
			// Assumes every registered single dockable is a DefaultCDockable.
			check.setText(((DefaultCDockable) dockable).getTitleText());
			check.addSelectableListener(new SelectableDockActionListener() {
				@Override
				public void selectedChanged(SelectableDockAction action, Set<Dockable> destination) {
					dockable.setVisible(check.isSelected());
				}
			});
			this.panelActions.add(new DockAction[] { check });
		}
	}
	
	/**
	 * Clears the three views only. The stored matrix, features and data files are kept.
	 */
	public void resetViews() {
		this.featureList.clearTable();
		this.timelineChart.clearTable();
		this.timelineGraph.clearChart();
	}

	/**
	 * The selection listener is removed while the list is refilled, so selection changes during
	 * the refill do not trigger showFeatureDetails. The listener is added back for user
	 * selections.
	 */
	public void setData(Matrix matrix, LibraryMsFeature[] features, DataFile[] dataFiles) {
		this.matrix = matrix;
		this.features = features;
		this.dataFiles = dataFiles;
		this.featureList.getTable().getSelectionModel().removeListSelectionListener(this);
		this.featureList.setFeatures(features);
		this.featureList.getTable().getSelectionModel().addListSelectionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {		
	}

	/**
	 * If the layout file exists, the nested layout is read from the given file. Otherwise the
	 * current layout is written to it. Failures are only printed.
	 */
	@Override
	public void setTemplateFile(File file) {
		if (layoutFile.exists()) {
			try {
				control.readXML(file);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				control.writeXML(file);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the nested layout to the given file, then has each nested ProjectFileHandler dockable
	 * save again to its own project file.
	 */
	@Override
	public void setProjectFile(File file) {
		try {
			control.writeXML(file);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < control.getCDockableCount(); i++) {
			CDockable dockable = control.getCDockable(i);
			if (dockable instanceof ProjectFileHandler) {
				((ProjectFileHandler) dockable).setProjectFile(((ProjectFileHandler) dockable).getProjectFile());
			}
		}
	}

	@Override
	public File getProjectFile() {
		return layoutFile;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while the user is still dragging a selection, and acts once
		// the selection settles.
		if (e.getValueIsAdjusting()) {
			return;
		}

		LibraryMsFeature f2 = featureList.getSelectedFeature();
		if (f2 == null) {
			return;
		}

		showFeatureDetails(f2);
	}

	/**
	 * Orders data files by timestamp for the table and chart. Two files that the comparator ranks
	 * equal share a single entry, which holds the value from the later put.
	 */
	private void showFeatureDetails(LibraryMsFeature feature) {
		Map<DataFile, LTRSQCDataObject> map = new TreeMap<DataFile, LTRSQCDataObject>(
				new DataFileTimeStampComparator());
		long[] featurePosition = matrix.getPositionForLabel(0, feature);

		for (DataFile dataFile : dataFiles) {
			long[] dataFilePosition = matrix.getPositionForLabel(1, dataFile);
			// The data file's row position and the feature's column position pick the cell. A file
			// with no result for this feature puts null in the map.
			LTRSQCDataObject qcData = (LTRSQCDataObject) matrix.getAsObject(dataFilePosition[0], featurePosition[1]);

			map.put(dataFile, qcData);
		}

		timelineChart.setData(map);
		timelineGraph.showFeature(feature, map);
	}
}
