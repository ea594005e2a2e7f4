package com.solleren.clusterfinder.gui.helpers.table;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser that selects folders unless the caller sets another selection mode.
 */
public class DirectoryChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public DirectoryChooser() {
		super();
		// Without this the chooser would pick files only, the JFileChooser default.
		setFileSelectionMode(DIRECTORIES_ONLY);
	}

	public DirectoryChooser(File currentDirectory) {
		super(currentDirectory);
		setFileSelectionMode(DIRECTORIES_ONLY);
	}
}
