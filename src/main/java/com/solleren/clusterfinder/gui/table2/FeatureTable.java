/*
 * Base for tables that list MS features: the constructor installs shared percent, feature,
 * boolean, intensity and radio-button renderers and an editor, and subclasses supply the features,
 * the selected feature, row lookup and cluster display.
 */
package com.solleren.clusterfinder.gui.table2;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.editors.RadioButtonCellEditor;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IntensityRenderer;
import com.solleren.clusterfinder.gui.renderer.PercentRenderer;

import java.util.Collection;

import javax.swing.JCheckBox;

public abstract class FeatureTable extends BaseTable {

    private static final long serialVersionUID = 421614380932687896L;

    public FeatureTable() {
        this.percentRenderer = new PercentRenderer();
        // Feature cells are rendered with name as the sort property.
        this.cfRenderer = new FeatureCellRenderer(SortProperty.Name);
        this.radioRenderer = new BooleanCellRenderer();
        this.radioEditor = new RadioButtonCellEditor(new JCheckBox());
        // The table listens to the radio editor so it is told when an edit stops or is cancelled.
        this.radioEditor.addCellEditorListener(this);

        this.intensityRenderer = new IntensityRenderer();
    }

    /**
     * get all the features in this table
     */
    public abstract Collection<? extends MsFeature> getFeatures();

    public abstract MsFeature getSelectedFeature();

    
    public abstract int findRow(MsFeature feature);
    
    
    public abstract void showCluster(MsFeatureCluster cluster);

}
