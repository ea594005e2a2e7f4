/*
 * Shows the target compounds of one sample in a single-column table where only one row can be
 * selected. setSample hands the sample to the table's own model, which rebuilds the rows.
 * getSelectedIdentity reads the chosen compound back out, and a renderer draws each compound cell
 * from its name field.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.gui.renderer.CompoundIdRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;

import javax.swing.ListSelectionModel;

public class CompoundTable2 extends BaseTable
{
    private static final long serialVersionUID = -8435602402047618770L;
    
    private CompoundTableModel2 model;

    public CompoundTable2()
    {
        model = new CompoundTableModel2();
        this.setModel(model);
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // create custom renderers
        this.setDefaultRenderer(MLSCompoundIdentity.class, new CompoundIdRenderer(CompoundIdentityField.NAME));
    }
    
    public void setSample(ExperimentalSample sample)
    {
        model.setSample(sample);
    }    
    
    /**
     * Returns null when no row is selected. Otherwise it reads the selected row's cell in the
     * column found by the model's column name, not by a fixed index.
     */
    public MLSCompoundIdentity getSelectedIdentity()
    {
        if (this.getSelectedRow() == -1)
            return null;
        
        return (MLSCompoundIdentity) this.getValueAt(this.getSelectedRow(), 
                this.getColumnIndex(CompoundTableModel2.COMPOUND_COLUMN));
    }    
}
