/*
 * Wraps a BinStatisticsPanel in a scroll pane inside a dock that the user can minimize, maximize
 * or stack but not close. showResults clears the panel's counts and then refreshes them for the
 * given discovery result type, so each refresh starts from cleared counts.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.enums.DiscoverySearchResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.gui.cf.binner.statistics.BinStatisticsPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class FeatureStatsDockable extends DefaultSingleCDockable{
	
	private final static Icon tableIcon = SwingComponents.loadSizedIcon("table", 16);
	private SearchType searchType;
	private BinStatisticsPanel featureTable;

	public FeatureStatsDockable(final SearchType searchType) {
		
		super("Feature stats", tableIcon,
				"Feature stats", null, 
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		
		// The dock cannot be closed, so the panel stays available for later showResults calls.
		this.setCloseable(false);
		
		this.searchType = searchType;
		featureTable = new BinStatisticsPanel(searchType);
		add(new JScrollPane(featureTable));
	}
	
	public void clearFeatures() {
		featureTable.clearCounts();
	}

	public void showResults(final DiscoverySearchResultType discoveryResultTypes) {
		clearFeatures();
		featureTable.refreshCounts(discoveryResultTypes);
	}	
}
