/*
 * Non-closable dockable that wraps a ScanDataTable in a scroll pane and passes showFeature and
 * clearTable on to it for the enclosing feature window.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class ScanDataPanel extends DefaultSingleCDockable {

    private ScanDataTable scanTable;
    private static final Icon scanIcon = SwingComponents.loadSizedIcon("parallel", 16);

    public ScanDataPanel() {
        super("Data points by scan", scanIcon, "Data points by scan", null, Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        scanTable = new ScanDataTable();
        // The scroll pane lets wide matrices with many isotopes scroll sideways as well as down.
        add(new JScrollPane(scanTable));
    }

    public void showFeature(IROAFeature feature) {
        scanTable.showFeature(feature);
    }

    public void clearTable() {
        scanTable.clearTable();
    }


}
