package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

/**
 * Receives the open project with its active assay (either may be null), and the request to clear
 * when the project closes. The main window calls updateProject and clear (resetPanel is the same
 * as clear); listeners override the one name they were written with. Each default hands the call
 * on to the next name, so both calls reach whichever name a listener implements, and a listener
 * that implements none ignores them.
 */
public interface ProjectListener {

	/**
	 * The main window calls this; a listener overriding two of the names in this chain gets only
	 * the earlier one, unless its override calls on.
	 */
	default void updateProject(ClusterFinderProject project, AssayMethod assay) {
		setProjectAndAssay(project, assay);
	}

	default void setProjectAndAssay(ClusterFinderProject project, AssayMethod assay) {
		onProjectLoaded(project, assay);
	}

	default void onProjectLoaded(ClusterFinderProject project, AssayMethod assay) {
		onProjectChanged(project, assay);
	}

	default void onProjectChanged(ClusterFinderProject project, AssayMethod assay) {
		setProject(project, assay);
	}

	default void setProject(ClusterFinderProject project, AssayMethod assay) {
		loadProject(project, assay);
	}

	default void loadProject(ClusterFinderProject project, AssayMethod assay) {
		updateForProject(project, assay);
	}

	default void updateForProject(ClusterFinderProject project, AssayMethod assay) {
		refresh(project, assay);
	}

	/**
	 * End of the update chain: a listener that overrides no name in it ignores the call.
	 */
	default void refresh(ClusterFinderProject project, AssayMethod assay) {
	}

	/**
	 * Enters the clear chain one step before clear, so both calls reach the same override.
	 */
	default void resetPanel() {
		clear();
	}

	default void clear() {
		refreshAllPanels();
	}

	default void refreshAllPanels() {
		clearView();
	}

	default void clearView() {
		clearAll();
	}

	default void clearAll() {
		clearPanel();
	}

	default void clearPanel() {
		clearPanels();
	}

	default void clearPanels() {
		clearSelection();
	}

	default void clearSelection() {
		clearAssayPanels();
	}

	default void clearAssayPanels() {
		reset();
	}

	/**
	 * End of the clear chain: a listener that overrides no name in it ignores the call.
	 */
	default void reset() {
	}
}
