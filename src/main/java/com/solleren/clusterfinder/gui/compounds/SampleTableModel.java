/*
 * One-column model holding ExperimentalSample objects. setSamples replaces all rows with one per
 * sample, in the collection's iteration order.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class SampleTableModel extends ColumnTableModel 
{
    private static final long serialVersionUID = -4212986175281118469L;
    
    // column names
    public static final String SAMPLE_COLUMN = "Sample";

    public SampleTableModel()
    {
        this.columnArray = new ColumnInfo[] {
            new ColumnInfo(SAMPLE_COLUMN, ExperimentalSample.class, false),
        };
    }
    
    /**
     * Set samples for display in table.
     * 
     */
    public void setSamples(Collection<ExperimentalSample> samples)
    {
        // There is no null check after clearing, so callers must pass a collection, which may be
        // empty.
        this.setRowCount(0);
        for (ExperimentalSample es : samples)                 
            super.addRow(new Object[] { es });
    }    
}
