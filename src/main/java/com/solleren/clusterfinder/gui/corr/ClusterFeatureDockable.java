/*
 * Shows a ClusterFeatureTable inside a scroll pane as a dockable panel that can be minimized,
 * maximized or stacked but not closed. The CorrelationPanel passed to the constructor hears the
 * table's row-selection changes, and clearFeatures empties the table.
 */
package com.solleren.clusterfinder.gui.corr;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class ClusterFeatureDockable extends DefaultSingleCDockable {
	private ClusterFeatureTable featureTable;
	private static final Icon featureIcon = SwingComponents.loadSizedIcon("clusterFeatureTable", 16);

	public ClusterFeatureDockable(CorrelationPanel listener) {
		super("Cluster features", featureIcon, "Cluster features", null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		featureTable = new ClusterFeatureTable();
		add(new JScrollPane(featureTable));
		// Registering on the selection model means the listener is notified when the selected row
		// changes, not when cell values change.
		featureTable.getSelectionModel().addListSelectionListener(listener);
	}
	public ClusterFeatureTable getFeatureTable() {
		return featureTable;
	}

	public void clearFeatures() {
		featureTable.clearTable();
	}
}
