/*
 * Reacts to clicks on the correlation matrix table. A click on any column after the first two
 * highlights that column, and a click on a cell holding a correlation result opens it in the
 * panel.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class CorrelationTableMouseListener extends MouseAdapter {
    private CorrelationMatrixTable table;
    private CorrelationTablePanel tablePanel;

    public CorrelationTableMouseListener(CorrelationMatrixTable table, CorrelationTablePanel tablePanel) {
        this.table = table;
        this.tablePanel = tablePanel;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
    
        int col = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        
        if(col > 1){
            table.highlightColumn(col);
        }

        // Both indices are -1 when the click falls outside the table, so they are checked before
        // the cell is read.
        if (col >= 0 && row >= 0) {
            Object o = table.getValueAt(row, col);
            if (o instanceof CorrelationDataObject) {
                tablePanel.showCorrelation((CorrelationDataObject) o);
            }
        }
    
   }

}
