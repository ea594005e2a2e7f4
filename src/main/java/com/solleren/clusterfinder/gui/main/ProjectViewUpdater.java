package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.main.ClusterFinderCore;

import javax.swing.SwingUtilities;

/**
 * Brings the main window's title, toolbar, menu and status bar up to date after the batch
 * project's assay was changed. May be called from a task thread; the update runs on the event
 * thread.
 */
public final class ProjectViewUpdater {

	private ProjectViewUpdater() {
	}

	public static void updateProjectView() {
		SwingUtilities.invokeLater(() -> {
			if (ClusterFinderCore.getMainWindow() != null) {
				ClusterFinderCore.getMainWindow().refreshViews();
			}
		});
	}
}
