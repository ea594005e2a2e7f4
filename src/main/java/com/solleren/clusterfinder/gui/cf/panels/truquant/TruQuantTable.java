/*
 * Read-only table of per-file numeric values whose columns change with every load. Automatic
 * column creation is turned off, so loadBins builds the columns from the model itself after the
 * model is refilled. It then reapplies the bin renderer and picks the Double renderer for the
 * chosen data type.
 */
package com.solleren.clusterfinder.gui.cf.panels.truquant;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.renderer.BinCellRenderer;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.text.DecimalFormat;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class TruQuantTable extends BaseTable {
	private static final long serialVersionUID = -9185494285152885397L;

	private TruQuantTableModel model;
	private DoubleFormatRenderer scoreRenderer = new DoubleFormatRenderer(new DecimalFormat("##.###"), true);
	private DoubleFormatRenderer areaRenderer = new DoubleFormatRenderer(ClusterFinderConfiguration.getIntensityFormat(), true);
	
	private TableRowSorter<TruQuantTableModel> idSorter;

	public TruQuantTable() {
		
		setAutoCreateColumnsFromModel(false);
		
		model = new TruQuantTableModel();
		setModel(model);

		this.getTableHeader().setReorderingAllowed(false);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		addTablePopupMenu(new CopyTableDataPopupMenu(this));
	}


	public void loadBins(Collection<IROAFeatureBin> bins, IroaNumericDataType dataType) {
		model.loadBins(bins, dataType);
		
		// New TableColumn objects replace the old ones here, so the bin renderer below must be set
		// again on every load.
		createDefaultColumnsFromModel();
		this.getTableHeader().setReorderingAllowed(false);
		
		columnModel.getColumnByName(TruQuantTableModel.BIN_COLUMN).setCellRenderer(new BinCellRenderer());
		
		// Ratios use the three-decimal format and all other types use the configured intensity
		// format. Every data file column is typed Double by the model, so this default renderer
		// reaches them all.
		if(dataType.equals(IroaNumericDataType.C12_C13_RATIO)) {
			setDefaultRenderer(Double.class, scoreRenderer);
		} else
			setDefaultRenderer(Double.class, areaRenderer);
	}

}
