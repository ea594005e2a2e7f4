/*
 * Wraps the library feature table in a scroll pane as a non-closable dockable and hooks a
 * caller-supplied listener to the table's selection. Library loading, clearing and selection
 * lookup are passed on to the table.
 */
package com.solleren.clusterfinder.gui.batch.a;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROALibrary;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class LibraryFeatureListPanel extends DefaultSingleCDockable {

    private LibraryFeatureTable table;
    private static final Icon icon = SwingComponents.loadSizedIcon("text", 16);


    /**
     * The title is used both as the dockable's id and its title text, so two panels with the same
     * title share an id.
     */
    public LibraryFeatureListPanel(String title, ListSelectionListener listener) {
        super(title, icon, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);

        table = new LibraryFeatureTable();
        // The listener gets the table's selection events directly; BatchLibraryPanel relies on
        // this to refresh its detail views.
        table.getSelectionModel().addListSelectionListener(listener);
        this.add(new JScrollPane(table));
    }

    public LibraryFeatureTable getTable() {
        return table;
    }

    public void clearTable() {
        // Any exception from clearing is discarded, so callers continue even if the table could
        // not be cleared.
        try{
            table.clearTable();
        } catch (Exception e){

        }
    }

    public IROALibraryFeature getSelectedFeature() {
        return table.getSelectedFeature();
    }

    public void setLibrary(IROALibrary lib) {
        table.loadLibrary(lib);
    }
}
