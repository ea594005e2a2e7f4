/*
 * Single-selection table of experimental samples, each drawn by its name. setSamples refills its
 * model, and getSelectedSample reads the chosen row. selectSample reselects a given sample so
 * callers can refresh views after changing it.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.renderer.SamplePropertyRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;

import java.util.Collection;

import javax.swing.ListSelectionModel;

public class SampleTable extends BaseTable
{
    private static final long serialVersionUID = -8435602402047618770L;
    
    private SampleTableModel model;

    public SampleTable()
    {
        model = new SampleTableModel();
        this.setModel(model);
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // create custom renderers
        this.setDefaultRenderer(ExperimentalSample.class, new SamplePropertyRenderer(SortProperty.Name));
    }

    public void setSamples(Collection<ExperimentalSample> samples)
    {
        model.setSamples(samples);
    }
    
    /**
     * Returns null when nothing is selected. Otherwise it reads the cell found by the model's
     * sample column name.
     */
    public ExperimentalSample getSelectedSample()
    {
        if (this.getSelectedRow() == -1)
            return null;
        return (ExperimentalSample) this.getValueAt(this.getSelectedRow(), 
                this.getColumnIndex(SampleTableModel.SAMPLE_COLUMN));
    }   

    /**
     * Scans the rows top to bottom and selects the first one whose sample equals the argument. If
     * there is no match, including a null argument, the selection is unchanged. Every cell is
     * assumed to hold a sample.
     */
    public void selectSample(ExperimentalSample sample)
    {
        int index = this.getColumnIndex(SampleTableModel.SAMPLE_COLUMN);
        
        for (int i = 0; i < this.getRowCount(); i++)
        {
            ExperimentalSample findSample = (ExperimentalSample) this.getValueAt(i, index);
            if (findSample.equals(sample))
            {
                this.setRowSelectionInterval(i, i);
                break;
            }
        }
    }     
}
