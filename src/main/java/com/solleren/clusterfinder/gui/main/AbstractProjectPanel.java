/*
 * Base Swing panel that keeps a project and its active assay for subclasses to display. The pair
 * is set directly, cleared, or reloaded from the core's current project. Subclasses supply
 * refreshContent and receive task and action events.
 */
package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.task.TaskListener;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

public abstract class AbstractProjectPanel extends JPanel implements TaskListener, ActionListener {

	private static final long serialVersionUID = -3308277141646420981L;

	protected ClusterFinderProject currentProject;
	protected AssayMethod activeAssay;

	public abstract void refreshContent();
	
	/**
	 * Only re-reads the project and assay from the core; it does not call refreshContent, so what
	 * the panel shows stays the same until that is called.
	 */
	public void reloadDesign ()
	{
		loadCurrentProject();
	}

	public void setProjectAndAssay(ClusterFinderProject currentProject,
			AssayMethod activeAssay) {
		this.currentProject = currentProject;
		this.activeAssay = activeAssay;
	}

	public void refreshProjectState() {
		loadCurrentProject();
	}

	private void loadCurrentProject() {
		this.currentProject = ClusterFinderCore.getCurrentProject();
		// The assay is reset before the null check, so when no project is open no assay from an
		// earlier project remains.
		this.activeAssay = null;
		if (currentProject != null)
			activeAssay = currentProject.getActiveAssay();
	}

	public void clearProject() {
		this.currentProject = null;
		this.activeAssay = null;
	}

}
