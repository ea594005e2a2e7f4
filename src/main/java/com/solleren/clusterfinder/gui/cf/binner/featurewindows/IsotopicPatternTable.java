/*
 * Table that displays IsotopicPatternModel rows. The m/z and delta columns use the configured m/z
 * format and the intensity column uses the intensity format, while the cells keep their raw Double
 * values. Columns cannot be reordered, a copy popup is attached, and widths are refitted after
 * every fill.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

public class IsotopicPatternTable extends BaseTable {

    private static final long serialVersionUID = -1392921552229899560L;
    private IsotopicPatternModel model = new IsotopicPatternModel();

    public IsotopicPatternTable() {
        super();
        super.setModel(model);
        super.getTableHeader().setReorderingAllowed(false);
        // Renderers are found through the model's column-name constants, so renaming a column in
        // the model keeps them attached.
        super.columnModel.getColumnByName(IsotopicPatternModel.mzColumn).setCellRenderer(new DoubleFormatRenderer(ClusterFinderConfiguration.getMzFormat()));
        super.columnModel.getColumnByName(IsotopicPatternModel.deltaMzColumn).setCellRenderer(new DoubleFormatRenderer(ClusterFinderConfiguration.getMzFormat()));
        super.columnModel.getColumnByName(IsotopicPatternModel.intensityColumn).setCellRenderer(new DoubleFormatRenderer(ClusterFinderConfiguration.getIntensityFormat()));
        super.addTablePopupMenu(new CopyTableDataPopupMenu(this));
        super.tca = new ColumnAdjuster(this);
        super.tca.adjustColumns();
    }

    public void showFeature(IROAFeature feature) {
        model.fillIsotopicRows(feature);
        // Widths are refitted because the formatted value lengths change with each feature.
        super.tca.adjustColumns();
    }

}
