/*
 * Exercises InputFileValidator.validateFile and FileNames.changeExtension. validateFile returns a
 * collection of problem messages, empty when the file can be read. changeExtension swaps the last
 * extension of a File or appends one.
 */
package com.solleren.clusterfinder.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A chosen input file is refused with one message per problem before a task reads it, and a
 * saved file gets the extension its format needs.
 */
class InputFileRulesTest {

    /**
     * JUnit creates a fresh temporary folder for each test, so files made in one test are not seen
     * by another.
     */
    @TempDir
    Path dir;

    @Test
    void validatorRefusesMissingFoldersAndEmptyFilesAndAcceptsAReadableFile() throws IOException {
        // Null, a path that does not exist and a folder each give exactly one message.
        assertEquals(1, InputFileValidator.validateFile(null).size());
        assertEquals(1, InputFileValidator.validateFile(dir.resolve("missing.cflib").toFile()).size());
        assertEquals(1, InputFileValidator.validateFile(dir.toFile()).size());

        // A zero-length file is refused with a single message that contains the word "empty".
        Collection<String> emptyProblems = InputFileValidator.validateFile(Files.createFile(dir.resolve("empty.cflib")).toFile());
        assertEquals(1, emptyProblems.size());
        assertTrue(emptyProblems.iterator().next().contains("empty"));

        // A header line plus one tab-separated data row is enough to pass with no problems.
        File library = Files.writeString(dir.resolve("library.cflib"), "Name\tRT\nGlucose\t1.5\n").toFile();
        assertTrue(InputFileValidator.validateFile(library).isEmpty());
    }

    @Test
    void changeExtensionReplacesTheLastExtensionOrAddsOne() {
        File folder = dir.toFile();
        // design.csv becomes design.txt, and a name with no extension gets .txt appended.
        assertEquals(new File(folder, "design.txt"), FileNames.changeExtension(new File(folder, "design.csv"), "txt"));
        assertEquals(new File(folder, "design.txt"), FileNames.changeExtension(new File(folder, "design"), "txt"));
    }
}
