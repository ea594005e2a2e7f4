/*
 * Shows a library's features in a docked grid: a feature table at top left, a molecular structure
 * view at top right and a feature detail panel across the bottom, all built once in the
 * constructor and handed out through getters. The dock layout is kept as XML in a fixed file
 * inside the library directory. On construction that file is read back if it exists, or written
 * out from the new grid if not, and the detail panel then handles its own layout file the same
 * way. Every listener callback is empty here, so this panel reacts to no events itself.
 */
package com.solleren.clusterfinder.gui.mslib;

import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignSubsetChangeEvent;
import com.solleren.clusterfinder.gui.mslib.detail.FeatureDetailPanel;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;

public class LibraryListingPanel extends DockablePanel {

    private final static Icon LIBRARY_ICON = SwingComponents.loadSizedIcon("text", 16);

    /**
     * Fixed per library directory, so every panel built for the same directory shares one layout
     * file; getProjectFile always returns it.
     */
    private final File layoutFile;

    private LibraryFeatureDockable featureTable;
    private StructureView molStructurePanel;
    private FeatureDetailPanel detailPanel;

    public LibraryListingPanel(LibraryManagementPanel libraryManagementPanel, Path libraryDirectory) {

        super("LIBRARY_LISTING", LIBRARY_ICON, "Library listing", DefaultCDockable.Permissions.MIN_MAX_STACK);

        layoutFile = libraryDirectory.resolve("LibraryListingPanel.layout").toFile();

        featureTable = new LibraryFeatureDockable("Library features", libraryManagementPanel);
        molStructurePanel = new StructureView();
        detailPanel = new FeatureDetailPanel(libraryManagementPanel, libraryDirectory);

        // Arguments are x, y, width and height on the grid. The table takes 75 of the width and
        // the top 40 of the height, the structure view fills the remaining 25 beside it, and the
        // detail panel spans the full width below from 40 downwards.
        grid.add(0, 0, 75, 40, featureTable);
        grid.add(75, 0, 25, 40, molStructurePanel);
        grid.add(0, 40, 100, 60, detailPanel);
        // The grid is deployed before the layout file is handled, so a stored layout is applied
        // to, or a new file is written from, the dockables just built.
        control.getContentArea().deploy(grid);
        setTemplateFile(layoutFile);

        // Dock actions and the panels menu are created last, once all three dockables exist.
        createDockActions();
        populatePanelsMenu();
    }

    public LibraryFeatureDockable getFeatureTable() {
        return featureTable;
    }

    public StructureView getMolStructurePanel() {
        return molStructurePanel;
    }

    public FeatureDetailPanel getDetailPanel() {
        return detailPanel;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

    }

    /**
     * Empties the table, the structure view and the detail panel together, so nothing from an
     * earlier library stays visible.
     */
    @Override
    public void clear() {
        featureTable.clearTable();
        molStructurePanel.clearStructure();
        detailPanel.clear();
    }

    @Override
    public void experimentDesignChanged(ExperimentDesignChangeEvent oecc) {

    }

    @Override
    public void experimentDesignSubsetChanged(ExperimentDesignSubsetChangeEvent oecc) {

    }

    @Override
    public void statusChanged(TaskStatusEvent tse) {

    }

    @Override
    public void itemStateChanged(ItemEvent ie) {

    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {

    }

    @Override
    public void onProjectChanged(ClusterFinderProject cfp, AssayMethod am) {

    }

    /**
     * The existence check is made on layoutFile while the read or write uses the argument; the
     * constructor passes layoutFile, so on a first run the default grid is written out and later
     * runs read it back. Failures are only printed, so construction carries on with the grid as
     * built.
     */
    @Override
    public void setTemplateFile(File projectFile) {

        if (layoutFile.exists()) {
            try {
                control.readXML(projectFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                control.writeXML(projectFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // The detail panel keeps its layout in its own file and is handed that file, not the one
        // passed in.
        detailPanel.setTemplateFile(detailPanel.getProjectFile());
    }

    @Override
    public void setProjectFile(File projectFile) {
        // The detail panel is passed its own file again, and the current dock layout is then
        // written to the given file; a write failure is only printed.
        detailPanel.setProjectFile(detailPanel.getProjectFile());
        try {
            control.writeXML(projectFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }
}
