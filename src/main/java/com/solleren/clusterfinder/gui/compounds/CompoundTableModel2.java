/*
 * Table model with a single "Compound" column of MLSCompoundIdentity values. setSample replaces
 * all rows with one row per entry of the sample's MLS target list, kept in that list's order.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class CompoundTableModel2 extends ColumnTableModel 
{
    private static final long serialVersionUID = -4212986175281118469L;
    
    // column names
    public static final String COMPOUND_COLUMN = "Compound";

    public CompoundTableModel2()
    {
        this.columnArray = new ColumnInfo[] {
            new ColumnInfo(COMPOUND_COLUMN, MLSCompoundIdentity.class, false),
        };
    }
    
    /**
     * Set the target compounds of a sample for display in table.
     * 
     */
    public void setSample(ExperimentalSample sample)
    {
        // Rows are cleared before the null check, so passing null leaves an empty table instead of
        // the previous sample's compounds.
        this.setRowCount(0);
        if (sample == null) 
            return;        
        for (CompoundIdentity compound : sample.getMlsTargetList())                 
            super.addRow(new Object[] { compound });
    }    
}
