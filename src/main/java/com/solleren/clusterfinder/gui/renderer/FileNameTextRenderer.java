package com.solleren.clusterfinder.gui.renderer;

/**
 * Shows a file by its file name (the renderer of the results file columns).
 */
public class FileNameTextRenderer extends FileNameRenderer {

	/**
	 * All rendering comes from FileNameRenderer; this class adds no behaviour of its own.
	 */
	private static final long serialVersionUID = 1L;
}
