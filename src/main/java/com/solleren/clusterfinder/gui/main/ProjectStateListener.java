/*
 * Contract for views that take a project and assay and can be told to refresh, reload or clear
 * them; AbstractProjectPanel declares the same methods.
 */
package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

public interface ProjectStateListener {
	
	public void refreshContent();
    public void reloadDesign ();
	public void setProjectAndAssay(ClusterFinderProject currentProject,
			AssayMethod activeAssay);
	public void refreshProjectState();
	public void clearProject();
}
