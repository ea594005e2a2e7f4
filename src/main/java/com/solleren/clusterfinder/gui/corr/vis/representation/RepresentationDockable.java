/*
 * Hosts the representation table in a docking panel that cannot be closed, and passes cluster
 * display, clearing and data-file selection through to that table. The panel remembers the last
 * shown cluster and an on/off flag for the table header. Each display call reapplies that flag,
 * and turning the header on rebuilds the table from the stored cluster.
 */
package com.solleren.clusterfinder.gui.corr.vis.representation;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.plaf.TableHeaderUI;

public class RepresentationDockable extends DefaultSingleCDockable {

    private static final Icon icon = SwingComponents.loadSizedIcon("sortByClusterNum", 16);
    private RepresentationTable table;
    private MsFeatureCluster cluster;
    /**
     * Header state that survives redisplay. It starts true and is applied again after every
     * showCluster.
     */
    private boolean headerEnabled;
    /**
     * The header's original UI delegate, captured at construction before any disabling, so it can
     * be put back after the header UI has been set to null.
     */
    private TableHeaderUI headerUI;

    public RepresentationDockable() {
        super("Representation table", icon, "Representation table", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        setCloseable(false);
        headerEnabled = true;
        table = new RepresentationTable();
        headerUI = table.getTableHeader().getUI();
        JScrollPane sp = new JScrollPane(table);
        add(sp);
    }

    public void showCluster(MsFeatureCluster cluster) {
        this.cluster = cluster;
        table.showCluster(this.cluster);
        setHeaderEnabled(headerEnabled);
    }

    public void showCluster(MsFeatureCluster cluster, SortProperty property) {
        this.cluster = cluster;
        table.showCluster(this.cluster, property);
        setHeaderEnabled(headerEnabled);
        // Enabling the header has just rebuilt the table unsorted from the stored cluster, so the
        // sorted view is built again to restore the requested order. With the header off, no
        // rebuild happened and the sorted columns stand.
        if (headerEnabled) {
            table.showCluster(this.cluster, property);
        }
    }

    public void clearTable() {
        table.clearTable();
    }

    public DataFile getSelectedDataFile() {
        return table.getSelectedDataFile();
    }

    /**
     * When b is true this needs a cluster shown first, because enabling re-displays the stored
     * cluster without sorting.
     */
    public void setHeaderEnabled(boolean b) {
        this.headerEnabled = b;

        if (b) {
            if (table.getTableHeader() != null) {
                table.getTableHeader().setUI(headerUI);
            }
            table.showCluster(this.cluster);
        } else {
            if (table.getTableHeader() != null) {
                table.getTableHeader().setUI(null);
            }
        }

        // Revalidate and repaint so the swapped header delegate and any rebuilt columns take
        // effect in layout and on screen.
        table.revalidate();
        table.repaint();
    }

    public RepresentationTable getTable() {
        return table;
    }

    public void selectDataFile(DataFile file) {
        table.selectDataFile(file);
    }

}
