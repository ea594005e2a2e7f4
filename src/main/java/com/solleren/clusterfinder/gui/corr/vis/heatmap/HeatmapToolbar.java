package com.solleren.clusterfinder.gui.corr.vis.heatmap;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.plot.ClusterSelection;
import com.solleren.clusterfinder.gui.plot.ColorScheme;
import com.solleren.clusterfinder.gui.plot.ScaleType;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Heatmap settings: colour scheme, colour scale and which cluster features to show. Each choice
 * goes to the dockable's itemStateChanged, which hands it to the chart.
 */
public class HeatmapToolbar extends ProjectToolBar {

	private static final long serialVersionUID = -8217352283694019873L;

	/**
	 * Each selector passes its item events to the dockable, so the dockable must tell the three
	 * choices apart by the item's type.
	 */
	public HeatmapToolbar(ClusterHeatmapDockable dockable) {
		super(dockable);
		addSelector("Colors: ", new JComboBox<>(ColorScheme.values()), dockable);
		// The initial scale is set before the listener is attached, so the dockable gets no event
		// for LINEAR here.
		addSelector("Scale: ", new JComboBox<>(ScaleType.values()), dockable, ScaleType.LINEAR);
		addSelector("Features: ", new JComboBox<>(ClusterSelection.values()), dockable);
		add(Box.createHorizontalGlue());
	}

	private <T> void addSelector(String label, JComboBox<T> selector, ClusterHeatmapDockable dockable) {
		addSelector(label, selector, dockable, null);
	}

	/**
	 * A null initial keeps the combo box's own first item selected.
	 */
	private <T> void addSelector(String label, JComboBox<T> selector, ClusterHeatmapDockable dockable, T initial) {
		if (initial != null) {
			selector.setSelectedItem(initial);
		}
		// The cap keeps the combo boxes from stretching, so the glue added last takes the spare
		// width.
		selector.setMaximumSize(new Dimension(180, 28));
		selector.addItemListener(dockable);
		add(Box.createHorizontalStrut(5));
		add(new JLabel(label));
		add(selector);
	}

	/**
	 * The heatmap settings do not depend on the project or assay, so nothing changes here.
	 */
	@Override
	public void refresh(ClusterFinderProject activeProject, AssayMethod activePanelMethod) {
	}
}
