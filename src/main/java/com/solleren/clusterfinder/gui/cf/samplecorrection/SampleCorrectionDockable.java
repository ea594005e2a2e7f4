/*
 * Puts the sample correction table, inside a scroll pane, into a docking frame that can be
 * minimized, maximized and stacked but not closed. Loading and clearing are passed straight to the
 * table, and the listener supplied at construction is told of each selection change in the table's
 * rows.
 */
package com.solleren.clusterfinder.gui.cf.samplecorrection;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class SampleCorrectionDockable extends DefaultSingleCDockable {

    private SampleCorrectionTable table;

    private static final Icon SAMPLE_ICON = SwingComponents.loadSizedIcon("sampleCorrection", 16);

    public SampleCorrectionDockable(ListSelectionListener listener) {
        super("DockableSampleCorrectionTable", SAMPLE_ICON, "Sample correction coefficients", null,
                DefaultCDockable.Permissions.MIN_MAX_STACK);

        setCloseable(false);

        table = new SampleCorrectionTable();

        add(new JScrollPane(table));

        // The table sets single selection, so this listener sees at most one selected coefficient
        // row at a time.
        table.getSelectionModel().addListSelectionListener(listener);
    }

    public SampleCorrectionTable getTable() {
        return table;
    }

    public void clearTable() {
        table.clearTable();
    }

    /**
     * Loads the correction coefficients from one or more IROAFeatureBins.
     */
    public void loadBins(Collection<IROAFeatureBin> bins) {
        table.loadBins(bins);
    }
}
