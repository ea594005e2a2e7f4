/*
 * Contract for holders of the current project file and a template file.
 */
package com.solleren.clusterfinder.gui.main;

import java.io.File;

public interface ProjectFileHandler {

	
	 public void setProjectFile (File f);
	 public void setTemplateFile (File f);
	 
	 public File getProjectFile ();
}
