package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.main.ClusterFinderCore;

import javax.swing.SwingUtilities;

/**
 * Brings the main window's title, toolbar, menu and status bar up to date after new results are
 * shown in a panel. May be called from a task thread; the update runs on the event thread.
 */
public final class GuiRefresher {

	private GuiRefresher() {
	}

	public static void refresh() {
		SwingUtilities.invokeLater(() -> {
			// Checked when the queued update runs, so a call before the main window exists does
			// nothing.
			if (ClusterFinderCore.getMainWindow() != null) {
				ClusterFinderCore.getMainWindow().refreshViews();
			}
		});
	}
}
