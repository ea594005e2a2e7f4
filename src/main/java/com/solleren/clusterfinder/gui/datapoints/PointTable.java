/*
 * Displays the rows of a PointTableModel and gives the m/z and intensity columns their own number
 * renderers. After each load into the model, the column widths are recalculated to fit the new
 * values.
 */
package com.solleren.clusterfinder.gui.datapoints;

import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.Collection;

import org.openscience.cdk.formula.IsotopePattern;

public class PointTable extends BaseTable {

	private static final long serialVersionUID = -8676053519610503975L;
	private PointTableModel model = new PointTableModel();

	public PointTable() {
		
		setModel(model);
		
		// Column order is fixed, so the model's two columns always show as m/z, then intensity.
		getTableHeader().setReorderingAllowed(false);
		
		//setup renderer
		columnModel.getColumnByName(PointTableModel.MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(PointTableModel.INTENSITY_COLUMN)
			.setCellRenderer(new DoubleFormatRenderer(ClusterFinderConfiguration.getSpectrumIntensityFormat()));
		
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}
	
	public void showPattern(IsotopePattern pattern) {
		this.model.loadPattern(pattern);
		// Widths are recalculated after every load because a new pattern's values can be wider
		// than the last ones.
		tca.adjustColumns();
	}

	public void setPoints(Collection<MsPoint> measuredPoints) {
		this.model.loadPoints(measuredPoints);
		tca.adjustColumns();
	}



}
