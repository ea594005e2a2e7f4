package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.DataFile;

/**
 * Platform-portable path handling helpers.
 */
public final class FilePaths {

	/** The separator used for all persisted file paths. */
	public static final String PATH_SEPARATOR = "/";

	/**
	 * Only static helpers; no instances.
	 */
	private FilePaths() {
	}

	/**
	 * Replaces backslashes with forward slashes.
	 *
	 * @param path
	 *            the path to normalize (may be null)
	 * @return the normalized path, or null if the input was null
	 */
	public static String toForwardSlashes(final String path) {
		// Null passes through. Only backslashes change; nothing else in the path is altered.
		return (path != null) ? path.replace('\\', '/') : null;
	}

	/**
	 * Sets the stored local path of each data file that has one again
	 * through its setter.
	 *
	 * @param dataFiles
	 *            the data files to process
	 */
	public static void normalizeLocalPaths(final Iterable<DataFile> dataFiles) {
		for (final DataFile dataFile : dataFiles) {
			// Null paths are skipped, so the setter never receives null. The value is passed back
			// unchanged, so any conversion is whatever setLocalPath does.
			if (dataFile.getLocalPath() != null) {
				dataFile.setLocalPath(dataFile.getLocalPath());
			}
		}
	}

}
