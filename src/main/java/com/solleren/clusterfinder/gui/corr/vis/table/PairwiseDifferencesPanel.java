/*
 * Hosts a correlation table in a scroll pane inside a non-closable dockable and attaches a
 * correlation popup menu whose commands go to the correlation panel. The other methods pass
 * straight through to the table: setDataObject fills it for one pair, and clearTable empties it.
 * The getters report the two modifications, the neutral mass and the carbon count of the selected
 * row, which the owning panel passes on.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Panel that holds the pairwise differences table
 * 
 * 
 */
public class PairwiseDifferencesPanel extends DefaultSingleCDockable {

    private CorrelationTable table;
    
    private static final Icon PAIRWISE_ICON = SwingComponents
			.loadSizedIcon("msAnnotation", 16);
    

    public PairwiseDifferencesPanel(CorrelationPanel correlationPanel) {
        super("Pairwise differences", PAIRWISE_ICON, "Pairwise differences", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        
        table = new CorrelationTable();
        add(new JScrollPane(table));
        
        // Commands from this popup menu go to the correlation panel as their ActionListener.
        table.addTablePopupMenu(new CorrelationPopupMenu(correlationPanel));
    }

    /**
     * @return the table
     */
    public CorrelationTable getTable() {
        return table;
    }
    
    public void clearTable() {
        table.clearTable();
    }
    
    /**
     * Called from the formula loading task of the owning panel, after the formula and mass
     * difference tables are filled.
     */
    public void setDataObject(CorrelationDataObject cdo) {
        table.setDataObject(cdo);
    }
    
    public ChemicalModification getSelectedModificationOne() {
        return table.getSelectedModificationOne();
    }
    
    public ChemicalModification getSelectedModificationTwo() {
        return table.getSelectedModificationTwo();
    }
    
    public double getSelectedNeutralMass() {
        return table.getSelectedNeutralMass();
    }
    
    public int getSelectedCarbonCount() {
        return table.getSelectedCarbonCount();
    }
}
