/*
 * Wraps a point table in a scrollable dockable titled "MS table". Isotope patterns and MS point
 * collections are passed straight through to that table.
 */
package com.solleren.clusterfinder.gui.msTable;

import bibliothek.gui.dock.DefaultDockable;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.datapoints.PointTable;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.JScrollPane;

import org.openscience.cdk.formula.IsotopePattern;

public class MsTableDockable extends DefaultDockable {

    private static final long serialVersionUID = 7076640216905702137L;
    private PointTable msTable;

    public MsTableDockable() {
        super("MS table");
        setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane = new JScrollPane();
        add(scrollPane, BorderLayout.CENTER);

        // The table is created once here; showPattern and setPoints both use it, so it is non-null
        // for the life of the dockable.
        msTable = new PointTable();
        scrollPane.setViewportView(msTable);
    }

    public void showPattern(IsotopePattern pattern) {
        msTable.showPattern(pattern);
    }

    public void setPoints(Collection<MsPoint> points) {
        msTable.setPoints(points);
    }

}
