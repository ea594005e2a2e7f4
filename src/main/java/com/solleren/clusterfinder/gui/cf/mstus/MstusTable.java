/*
 * Sortable, filterable table of IROA feature bins with one row per bin, built on the
 * MstusTableModel columns. The constructor wires the model, a row sorter, per-column renderers, a
 * filter header, a column-width adjuster and popups. setBins then refills the model, reattaches
 * the filter header around that refill and refits the column widths.
 */
package com.solleren.clusterfinder.gui.cf.mstus;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.BinCellRenderer;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;

import java.text.DecimalFormat;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class MstusTable extends BaseTable {
	private static final long serialVersionUID = -9185494285152885397L;
	
	private MstusTableModel model;
	/**
	 * Formats scores with at most three decimals, e.g. 1.23456 shows as 1.235.
	 */
	private DoubleFormatRenderer scoreRenderer = new DoubleFormatRenderer(new DecimalFormat("##.###"), true);

	public MstusTable() {
		model = new MstusTableModel();
		setModel(model);

		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		TableRowSorter<MstusTableModel> rowSorter = new TableRowSorter<>(model);
		setRowSorter(rowSorter);
		
		// Identity cells sort by name rather than by the identity objects' default order; the
		// filter header below gets the same comparator and name format, so filtering and sorting
		// agree.
		rowSorter.setComparator(model.getColumnIndex(MstusTableModel.ID_COLUMN), new MsFeatureIdentityComparator(SortProperty.Name));
		setDefaultRenderer(IROAFeatureBin.class, new BinCellRenderer());
		
		// Renderers are looked up by column name, so they depend on the names declared in
		// MstusTableModel; the m/z and RT renderers are inherited from the base table.
		columnModel.getColumnByName(MstusTableModel.ID_COLUMN).setCellRenderer(new IdentityCellRenderer(CompoundIdentityField.NAME));
		columnModel.getColumnByName(MstusTableModel.C12_MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(MstusTableModel.C13_MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(MstusTableModel.RT_COLUMN).setCellRenderer(rtRenderer);
		columnModel.getColumnByName(MstusTableModel.SCORE_COLUMN).setCellRenderer(scoreRenderer);
		
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.NAME));
		thf.getParserModel().setComparator(MsFeatureIdentity.class, new MsFeatureIdentityComparator(SortProperty.Name));

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();

		addTablePopupMenu(new CopyTableDataPopupMenu(this));
		
		addColumnSelectorPopup();
	}


	public void setBins(Collection<IROAFeatureBin> bins) {
		// The filter header is detached while the model is cleared and refilled, then attached
		// again so it is set up against the new rows.
		thf.setTable(null);
		model.setBins(bins);
		thf.setTable(this);
		try {
			// Column widths are refit to the new contents.
			tca.adjustColumns();
		} catch (Exception e) {
		}
	}

}
