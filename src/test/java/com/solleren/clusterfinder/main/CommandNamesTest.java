package com.solleren.clusterfinder.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.gui.main.CFPanels;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Listeners dispatch on the action command string, and the main window receives both command and
 * panel names, so every name must be unique across both enums.
 */
class CommandNamesTest {

    @Test
    void commandAndPanelNamesAreDistinct() {
        Set<String> names = new HashSet<>();
        for (ClusterFinderCommand command : ClusterFinderCommand.values()) {
            // A blank name could not be told apart in dispatch.
            assertFalse(command.getName().isBlank(), command.name());
            assertTrue(names.add(command.getName()), "duplicate command name " + command.getName());
        }
        for (CFPanels panel : CFPanels.values()) {
            // Panel names go into the same set, so a clash with any command name, or with another
            // panel name, fails.
            assertTrue(names.add(panel.getName()), "panel name clashes: " + panel.getName());
        }
    }
}
