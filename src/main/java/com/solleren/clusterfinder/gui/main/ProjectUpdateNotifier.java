package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.main.ClusterFinderCore;

import javax.swing.SwingUtilities;

/**
 * Brings the main window's title, toolbar, menu and status bar up to date after a search has added
 * results to the project. May be called from a task thread; the update runs on the event thread.
 */
public final class ProjectUpdateNotifier {

	private ProjectUpdateNotifier() {
	}

	public static void notifyProjectUpdated() {
		SwingUtilities.invokeLater(() -> {
			if (ClusterFinderCore.getMainWindow() != null) {
				ClusterFinderCore.getMainWindow().refreshViews();
			}
		});
	}
}
