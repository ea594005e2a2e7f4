/*
 * Hosts a mass difference table in a scroll pane inside a non-closable dockable. The owning panel
 * fills and clears the table through getTable and reads the chosen row through
 * getSelectedMassDifference.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class MassDifferencePanel extends DefaultSingleCDockable {

    private static final Icon ASSIGN_DELTAS_ICON = SwingComponents.loadSizedIcon("assignDeltas", 16);
    private MassDifferenceTable table;

    public MassDifferencePanel(CorrelationPanel correlationPanel) {
        super("Identified mass differences", ASSIGN_DELTAS_ICON, "Identified mass differences", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);

        // Unlike the formula and pairwise panels, this panel attaches no popup menu to its table.
        table = new MassDifferenceTable();
        add(new JScrollPane(table));
    }

    /**
     * @return the table
     */
    public MassDifferenceTable getTable() {
        return table;
    }

    /**
     * @return the selected mass difference from the table
     */
    public ChemicalModification getSelectedMassDifference() {
        // Null when no row is selected.
        return table.getSelectedMassDifference();
    }
}
