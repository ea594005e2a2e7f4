/*
 * Wraps a batch results table in a scroll pane as a fixed, non-closable dock panel and forwards
 * file-list and status calls to that table. Status updates are queued onto the Swing event thread,
 * so they may be called from worker threads, while the other calls act on the table at once.
 */
package com.solleren.clusterfinder.gui.batch;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.task.TaskState;

import java.io.File;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FileProcessingPanel extends DefaultSingleCDockable {

    private static final Icon icon = SwingComponents.loadSizedIcon("findLTRS", 16);
    private BatchResultsTable table;

    public FileProcessingPanel() {
        super("DockableFileProcessingTable", icon, "Processing status", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);

        table = new BatchResultsTable();
        this.add(new JScrollPane(table));
    }

    public void clearTable() {
        table.clearTable();
    }

    public void loadProject(CFBatchProject project) {
        table.loadProject(project);
    }

    public void addFile(DataFile file) {
        table.addDataFile(file);
    }

    public void setFiles(Collection<DataFile> files, boolean includeFileControl) {
        table.setDataFiles(files, includeFileControl);
    }

    /**
     * Returns the table's selected data files, not every file that was loaded.
     */
    public Collection<DataFile> getFiles() {
        return table.getSelectedDataFiles();
    }

    public void updateStatus(DataFile file, TaskState state, File resultFile) {
        // Posts the update to the event dispatch thread, so it runs after this method returns.
        // Callers must not expect the row to show the new state yet.
        SwingUtilities.invokeLater(() -> table.updateDataFileStatus(file, state, resultFile));
    }
}
