/*
 * Places a formula table in a scroll pane inside a non-closable dockable and attaches a formula
 * popup menu whose commands go to the correlation panel passed in. The owning panel fills and
 * clears the table through getTable and reads the user's choice through getSelectedFormula.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Panel that holds the molecular formulas table
 * 
 * 
 */
public class FormulaPanel extends DefaultSingleCDockable {

    private static final Icon FORMULA_ICON = SwingComponents.loadSizedIcon("MFG", 16);
    
    private FormulaTable table;
    

    public FormulaPanel(CorrelationPanel correlationPanel) {
        super("Molecular formulas", FORMULA_ICON, "Molecular formulas", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.setCloseable(false);
        
        table = new FormulaTable();
        add(new JScrollPane(table));
        
        // The correlation panel serves as the ActionListener for every command of this popup menu.
        table.addTablePopupMenu(new FormulaPopupMenu(correlationPanel));
    }
    
    /**
     * @return the selected formula
     */
    public String getSelectedFormula() {
        return table.getSelectedFormula();
    }
    
    /**
     * @return the table
     */
    public FormulaTable getTable() {
        return table;
    }

}
