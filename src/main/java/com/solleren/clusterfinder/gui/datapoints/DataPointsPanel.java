/*
 * Shows m/z and intensity rows in a dockable panel. A PointTable fills the panel inside a scroll
 * pane, and the three public methods pass measured points, an isotope pattern or a clear request
 * straight to that table.
 */
package com.solleren.clusterfinder.gui.datapoints;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;

import org.openscience.cdk.formula.IsotopePattern;

public class DataPointsPanel extends DefaultSingleCDockable {

	private PointTable table;

	private static final Icon ICON = SwingComponents.loadSizedIcon("datapointsicon", 16);

	/**
	 * Create the panel.
	 */
	public DataPointsPanel(String title) {
		super(title, ICON, title, null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);

		// Closing is turned off, so the panel can't be removed by closing it.
		setCloseable(false);

		setLayout(new BorderLayout(0, 0));

		table = new PointTable();
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void setPoints(Collection<MsPoint> measuredPoints) {
		this.table.setPoints(measuredPoints);
	}
	
	public void showPattern(IsotopePattern pattern) {
		this.table.showPattern(pattern);
	}
	
	public void clearTable() {
		this.table.clearTable();
	}
}
