package com.solleren.clusterfinder.gui.main;

/**
 * Brings the main window's title, toolbar, menu and status bar up to date after the batch
 * project's assay was changed. May be called from a task thread; the update runs on the event
 * thread.
 */
public final class ProjectViewUpdater {

	private ProjectViewUpdater() {
	}

	public static void updateProjectView() {
		// Same queued refresh as GuiRefresher; without a main window nothing happens.
		GuiRefresher.refresh();
	}
}
