package com.solleren.clusterfinder.gui.design;

/**
 * Steps of the new project wizard in the order Back and Next move through them; the last value
 * is not a step but the command that creates the project. The name is the command and tooltip of
 * the step buttons and the text of Next on the step before the last.
 */
public enum WizardStage {

	EDIT_PROJECT_INFO_COMMAND("Edit project details"),
	EDIT_METHODS_COMMAND("Edit acquisition methods"),
	/**
	 * Must stay last: the constants' order is the order Back and Next follow, and this one creates
	 * the project.
	 */
	FINISH_AND_EXIT_COMMAND("Finish");

	private final String name;

	private WizardStage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
