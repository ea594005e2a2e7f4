/*
 * Table listing the peaks of a tandem mass spectrum. The m/z column uses the inherited mzRenderer
 * and the intensity column a renderer built from the configured intensity format. A filter header
 * without automatic choices sits above the columns. Column widths are recalculated after each new
 * spectrum.
 */
package com.solleren.clusterfinder.gui.mslib.msms;

import com.solleren.clusterfinder.data.TandemMassSpectrum;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import javax.swing.ListSelectionModel;

public class SpectrumTable extends BaseTable {
	private static final long serialVersionUID = 5088486364694169431L;
	private SpectrumTableModel model;
	
	public SpectrumTable() {
		super();
		model = new SpectrumTableModel();
		setModel(model);
		// Several separate ranges of peaks can be selected at the same time.
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		columnModel.getColumnByName(SpectrumTableModel.MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(SpectrumTableModel.INTENSITY_COLUMN).setCellRenderer(
				new DoubleFormatRenderer(ClusterFinderConfiguration.getSpectrumIntensityFormat()));
		
		this.thf = new TableFilterHeader(this, AutoChoices.DISABLED);
		this.tca = new ColumnAdjuster(this);
        tca.adjustColumns();
	}
	
	public void setSpectrum(TandemMassSpectrum spectrum) {
		model.setSpectrum(spectrum);
		// Widths are adjusted after the rows change, so they fit the new values.
		this.tca.adjustColumns();
	}
}
