package com.solleren.clusterfinder.gui.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Checks an input file chosen by the user before a task reads it.
 */
public class InputFileValidator {

	/**
	 * Returns one message per problem found; an empty collection means the file can be read. A
	 * missing file is reported alone, since nothing else can be checked.
	 */
	public static Collection<String> validateFile(File file) {
		Collection<String> problems = new ArrayList<String>();
		if (file == null) {
			problems.add("No input file specified.");
			return problems;
		}
		if (!file.exists()) {
			problems.add("File \"" + file.getAbsolutePath() + "\" does not exist.");
			return problems;
		}
		if (file.isDirectory()) {
			problems.add("\"" + file.getAbsolutePath() + "\" is a folder, not a file.");
			return problems;
		}
		// Unreadability and emptiness are checked separately, so both may be reported.
		if (!file.canRead())
			problems.add("File \"" + file.getAbsolutePath() + "\" can not be read.");
		// File.length also returns 0 when the size cannot be read, so an unreadable file may be
		// reported as empty too.
		if (file.length() == 0)
			problems.add("File \"" + file.getAbsolutePath() + "\" is empty.");
		return problems;
	}
}
