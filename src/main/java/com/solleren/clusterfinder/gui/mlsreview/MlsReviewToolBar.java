/*
 * Toolbar for the MLS review panel whose buttons report their command names to the given listener,
 * which is the review panel in this package. Two buttons are toggles: setTreeExpanded and
 * updateGrouping swap their icon, action command and tooltip so that the next click asks for the
 * opposite state. The rest fire fixed commands for filtering, showing all compound features and
 * exports, split into groups by separators.
 */
package com.solleren.clusterfinder.gui.mlsreview;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class MlsReviewToolBar extends ProjectToolBar {

	private static final long serialVersionUID = 6033931302817233862L;
	// ICONS
	private static final Icon EXPAND_ICON = SwingComponents.loadSizedIcon("expandTree", 24);
	private static final Icon COLLAPSE_ICON = SwingComponents.loadSizedIcon("collapseTree", 24);
	private static final Icon GROUP_BY_BIN_ICON = SwingComponents.loadSizedIcon("groupByBin", 24);
	private static final Icon GROUP_BY_FILE_ICON = SwingComponents.loadSizedIcon("groupByFile", 24);
	private static final Icon FILTER_ICON = SwingComponents.loadSizedIcon("filter", 24);
	private static final Icon RESET_FILTER_ICON = SwingComponents.loadSizedIcon("resetFilterClusters", 24);
	private static final Icon EXPORT_LIBRARY_ICON = SwingComponents.loadSizedIcon("exportLibrary", 24);
	private static final Icon EXPORT_TSV_ICON = SwingComponents.loadSizedIcon("exportTsv", 24);

	// BUTTONS
	private JButton expandCollapseTreeButton;
	private JButton toggleTreeGroupingButton;
	private JButton exportResultsButton;
	private JButton exportLibraryButton;
	private JButton filterCompoundsButton;
	private JButton showAllCompoundsButton;
	private JButton helpButton;
	

	public MlsReviewToolBar(ActionListener listener) {
		super(listener);

		
		// Starts in the collapsed state, offering EXPAND_TREE; the panel flips it after each
		// expand or collapse.
		expandCollapseTreeButton = SwingComponents.createSizedButton(this, null, EXPAND_ICON,
				listener, ClusterFinderCommand.EXPAND_TREE.getName(), ClusterFinderCommand.EXPAND_TREE.getName(), buttonSize);

		// Starts offering grouping by file, the same state updateGrouping sets for library-feature
		// grouping.
		toggleTreeGroupingButton = SwingComponents.createSizedButton(this, null,
				GROUP_BY_FILE_ICON, listener, ClusterFinderCommand.GROUP_TREE_BY_FILE.getName(),
				ClusterFinderCommand.GROUP_TREE_BY_FILE.getName(), buttonSize);

		addSeparator(buttonSize);

		filterCompoundsButton = SwingComponents.createSizedButton(this, null, FILTER_ICON, listener,
				ClusterFinderCommand.SHOW_COMPOUND_FEATURE_FILTER.getName(),
				ClusterFinderCommand.SHOW_COMPOUND_FEATURE_FILTER.getName(), buttonSize);

		showAllCompoundsButton = SwingComponents.createSizedButton(this, null, RESET_FILTER_ICON, listener,
				ClusterFinderCommand.SHOW_ALL_COMPOUND_FEATURES.getName(), ClusterFinderCommand.SHOW_ALL_COMPOUND_FEATURES.getName(),
				buttonSize);

		addSeparator(buttonSize);

		exportLibraryButton = SwingComponents.createSizedButton(this, null, EXPORT_LIBRARY_ICON,
				listener, ClusterFinderCommand.EXPORT_LIBRARY.getName(), ClusterFinderCommand.EXPORT_LIBRARY.getName(), buttonSize);

		exportResultsButton = SwingComponents.createSizedButton(this, null, EXPORT_TSV_ICON,
				listener, ClusterFinderCommand.EXPORT_ALL_FOR_STATS.getName(), ClusterFinderCommand.EXPORT_ALL_FOR_STATS.getName(),
				buttonSize);


	}
	

	/**
	 * Expanded shows the collapse icon and sends COLLAPSE_TREE next; collapsed shows the expand
	 * icon and sends EXPAND_TREE. The panel calls this after acting on the current command,
	 * keeping icon and command in step with the tree.
	 */
	public void setTreeExpanded(boolean isExpanded) {
		if (isExpanded) {
			expandCollapseTreeButton.setIcon(COLLAPSE_ICON);
			expandCollapseTreeButton.setActionCommand(ClusterFinderCommand.COLLAPSE_TREE.getName());
			expandCollapseTreeButton.setToolTipText("Collapse all bins");
		} else {
			expandCollapseTreeButton.setIcon(EXPAND_ICON);
			expandCollapseTreeButton.setActionCommand(ClusterFinderCommand.EXPAND_TREE.getName());
			expandCollapseTreeButton.setToolTipText("Expand all bins");			
		}
	}


	/**
	 * The icon shows the current grouping while the command and tooltip offer the other one:
	 * BY_DATA_FILE leads to GROUP_TREE_BY_COMPOUND, BY_LIBRARY_FEATURE to GROUP_TREE_BY_FILE.
	 * Show-all is enabled only under library-feature grouping. Any other GroupBy value changes
	 * nothing, and groupingType must not be null because equals is called on it.
	 */
	public void updateGrouping(GroupBy groupingType) {
		if(groupingType.equals(GroupBy.BY_DATA_FILE)) {
			toggleTreeGroupingButton.setIcon(GROUP_BY_FILE_ICON);
			toggleTreeGroupingButton.setActionCommand(ClusterFinderCommand.GROUP_TREE_BY_COMPOUND.getName());
			toggleTreeGroupingButton.setToolTipText("Group tree by compound");
			
			showAllCompoundsButton.setEnabled(false);
		}
		if(groupingType.equals(GroupBy.BY_LIBRARY_FEATURE)) {
			toggleTreeGroupingButton.setIcon(GROUP_BY_BIN_ICON);
			toggleTreeGroupingButton.setActionCommand(ClusterFinderCommand.GROUP_TREE_BY_FILE.getName());
			toggleTreeGroupingButton.setToolTipText("Group tree by data file");
			
			showAllCompoundsButton.setEnabled(true);
		}
	}


	@Override
	public void refresh(ClusterFinderProject project, AssayMethod assay) {
		
	}

}
