package com.solleren.clusterfinder.gui.main;

/**
 * Brings the main window's title, toolbar, menu and status bar up to date after a search has added
 * results to the project. May be called from a task thread; the update runs on the event thread.
 */
public final class ProjectUpdateNotifier {

	private ProjectUpdateNotifier() {
	}

	public static void notifyProjectUpdated() {
		// Same queued refresh as GuiRefresher; without a main window nothing happens.
		GuiRefresher.refresh();
	}
}
