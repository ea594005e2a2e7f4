/*
 * Provides a toolbar holding one export-design button whose clicks go to the listener passed in.
 * The button starts disabled, and refresh enables it only when the current project has an
 * experiment design with at least one sample.
 */
package com.solleren.clusterfinder.gui.experimentdesign;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class ExportDesignPanel  extends ProjectToolBar {
	
	private static final long serialVersionUID = 5936373806717737221L;
	private static final Icon exportIcon = SwingComponents.loadSizedIcon("exportDesign", 32);
	
	private JButton saveDesignButton;

	/**
	 * Constructor
	 * 
	 * @param listener receives the export command
	 */
	public ExportDesignPanel(ActionListener listener) {
		super(listener);

		saveDesignButton = SwingComponents
				.createSizedButton(this, null, exportIcon, listener, ClusterFinderCommand.EXPORT_DESIGN_COMMAND.getName(),
						ClusterFinderCommand.EXPORT_DESIGN_COMMAND.getName(), buttonSize);
		// Stays disabled until refresh finds something to export.
		saveDesignButton.setEnabled(false);
	}

	@Override
	public void refresh(ClusterFinderProject currentProject, AssayMethod activeAssay) {
		

		// Each missing step leaves the button disabled: no project, no experiment design, or a
		// design with an empty sample list.
		if (currentProject == null) {
			saveDesignButton.setEnabled(false);
			return;
		}
		else{
			if (currentProject.getExperimentDesign()==null) {
				saveDesignButton.setEnabled(false);
				
			}else{
				if (currentProject.getExperimentDesign().getSamples().isEmpty()) {
					saveDesignButton.setEnabled(false);
						return;
				}
				else {
					saveDesignButton.setEnabled(true);
				}
			}
		}

	}

}
