package com.solleren.clusterfinder.gui.design;

public enum WizardStage {

	EDIT_METHODS_COMMAND,
	EDIT_PROJECT_INFO_COMMAND,
	FINISH_AND_EXIT_COMMAND;
}
