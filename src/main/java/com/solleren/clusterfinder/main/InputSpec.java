/*
 * Immutable description of one input: an optional file, an accepted flag, free-text notes and an
 * optional set of names. Every factory sets accepted to true except empty().
 */
package com.solleren.clusterfinder.main;

import java.io.File;
import java.util.Set;

public final class InputSpec {
    private final File file;
    private final boolean accepted;
    private final String notes;
    private final Set<String> names;

    public InputSpec(File file, boolean accepted, String notes, Set<String> names) {
        this.file = file;
        this.accepted = accepted;
        this.notes = notes;
        this.names = names;
    }

    public File getFile() {
        return file;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String notes() {
        return notes;
    }

    public Set<String> getNames() {
        return names;
    }

    public static InputSpec withNotes(String notes) {
        return new InputSpec(null, true, notes, null);
    }

    public static InputSpec withNotesAndNames(String notes, Set<String> names) {
        return new InputSpec(null, true, notes, names);
    }

    /**
     * The only factory that marks the spec not accepted. Its notes are an empty string, while the
     * file-based factories leave notes null.
     */
    public static InputSpec empty() {
        return new InputSpec(null, false, "", null);
    }

    public static InputSpec ofFile(File file) {
        return new InputSpec(file, true, null, null);
    }

    public static InputSpec ofFileAndNames(File file, Set<String> names) {
        return new InputSpec(file, true, null, names);
    }

    /**
     * True for the results of ofFile and ofFileAndNames; every other factory passes a null file.
     */
    public boolean hasFile() {
        return file != null;
    }
}
