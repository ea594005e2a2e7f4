/*
 * Builds a sortable, filterable, multi-select table over FeatureTableModel, where each row shows
 * an LTRS bin next to its matching IS bin. The constructor gives identity and bin columns their
 * own sort comparators, assigns number formatting renderers column by column, and tells the filter
 * header how to format and order identities and bins. It then fits the columns and adds the copy
 * popup and the column selector. setBins refills the model while the filter header is detached,
 * then refits the columns. mzRenderer, rtRenderer, areaRenderer, thf and tca are inherited from
 * BaseTable.
 */
package com.solleren.clusterfinder.gui.cf.b.c.features;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.IROAFeatureBinFormat;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.BinCellRenderer;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;
import com.solleren.clusterfinder.gui.renderer.RangeRenderer;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.text.DecimalFormat;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

/**
 * Table displaying IROA bins
 * 
 *
 */
public class FeatureTable extends BaseTable {

	private static final long serialVersionUID = -9185494285152885397L;

	private FeatureTableModel model;

	/**
	 * Scores are shown with up to three decimals and shares found with up to two. The RT ranges
	 * use the application's configured RT format.
	 */
	private DoubleFormatRenderer scoreRenderer = new DoubleFormatRenderer(new DecimalFormat("##.###"), true);
	private DoubleFormatRenderer foundRenderer = new DoubleFormatRenderer(new DecimalFormat("##.##"), true);
	private RangeRenderer rtRangeRenderer = new RangeRenderer(ClusterFinderConfiguration.getRtFormat());

	public FeatureTable() {
		model = new FeatureTableModel();
		this.setModel(model);

		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// The comparators are keyed by model column index. Here identities sort by name, while
		// bins in both bin columns sort by ID.
		TableRowSorter sorter = new TableRowSorter<>(model);
		setRowSorter(sorter);
		sorter.setComparator(model.getColumnIndex(FeatureTableModel.ID_COLUMN),
				new MsFeatureIdentityComparator(SortProperty.Name));
		sorter.setComparator(model.getColumnIndex(FeatureTableModel.LTRS_BIN_COLUMN),
				new IROAFeatureBinComparator(SortProperty.ID));
		sorter.setComparator(model.getColumnIndex(FeatureTableModel.IS_BIN_COLUMN),
				new IROAFeatureBinComparator(SortProperty.ID));

		// This renderer is registered by class, so it covers both the LTRS and the IS bin columns,
		// which the model declares as IROAFeatureBin.
		setDefaultRenderer(IROAFeatureBin.class, new BinCellRenderer());
		columnModel.getColumn(FeatureTableModel.ID_COLUMN)
				.setCellRenderer(new IdentityCellRenderer(CompoundIdentityField.NAME));

		// The IS side has no C12 columns, so the IS block below sets renderers only for C13 m/z
		// and C13 area.
		columnModel.getColumn(FeatureTableModel.LTRS_C12_MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumn(FeatureTableModel.LTRS_C13_MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumn(FeatureTableModel.LTRS_RT_COLUMN).setCellRenderer(rtRenderer);
		columnModel.getColumn(FeatureTableModel.LTRS_RT_RANGE_COLUMN).setCellRenderer(rtRangeRenderer);
		columnModel.getColumn(FeatureTableModel.LTRS_C12_AREA_COLUMN).setCellRenderer(areaRenderer);
		columnModel.getColumn(FeatureTableModel.LTRS_C13_AREA_COLUMN).setCellRenderer(areaRenderer);
		columnModel.getColumn(FeatureTableModel.LTRS_SHARE_FOUND_COLUMN).setCellRenderer(foundRenderer);
		columnModel.getColumn(FeatureTableModel.LTRS_SCORE_COLUMN).setCellRenderer(scoreRenderer);

		columnModel.getColumn(FeatureTableModel.IS_C13_MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumn(FeatureTableModel.IS_RT_COLUMN).setCellRenderer(rtRenderer);
		columnModel.getColumn(FeatureTableModel.IS_RT_RANGE_COLUMN).setCellRenderer(rtRangeRenderer);
		columnModel.getColumn(FeatureTableModel.IS_C13_AREA_COLUMN).setCellRenderer(areaRenderer);
		columnModel.getColumn(FeatureTableModel.IS_SHARE_FOUND_COLUMN).setCellRenderer(foundRenderer);
		columnModel.getColumn(FeatureTableModel.IS_SCORE_COLUMN).setCellRenderer(scoreRenderer);

		// The filter header is given the same name format and the same comparators as the sort, so
		// filter choices for identities and bins are listed the same way the columns sort.
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.NAME));
		thf.getParserModel().setComparator(MsFeatureIdentity.class,
				new MsFeatureIdentityComparator(SortProperty.Name));
		thf.getParserModel().setFormat(IROAFeatureBin.class, new IROAFeatureBinFormat());
		thf.getParserModel().setComparator(IROAFeatureBin.class,
				new IROAFeatureBinComparator(SortProperty.ID));

		// Column widths are first fitted to the empty table and are fitted again after every
		// setBins.
		this.tca = new ColumnAdjuster(this);
		this.tca.adjustColumns();

		addTablePopupMenu(new CopyTableDataPopupMenu(this));
		addColumnSelectorPopup();
	}

	/**
	 * Set bins to the table
	 * 
	 * @param ltrsBins
	 * @param isBins
	 */
	public void setBins(final Collection<IROAFeatureBin> ltrsBins, final Collection<IROAFeatureBin> isBins) {
		// The header is detached while the model is refilled and reattached afterwards, so its
		// automatic choices are rebuilt once from the new rows.
		thf.setTable(null);
		model.setBins(ltrsBins, isBins);
		thf.setTable(this);

		// Any failure while fitting widths is ignored, so it never stops the table update.
		try {
			this.tca.adjustColumns();
		} catch (Exception e) {
		}

	}
}
