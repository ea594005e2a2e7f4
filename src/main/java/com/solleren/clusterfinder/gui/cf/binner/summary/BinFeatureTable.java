/*
 * Shows the features of one or more bins as a single-selection table. It wires type-specific
 * renderers for the file name, m/z, retention time and area columns, and adds a column chooser, a
 * copy menu and a filter header. Loading replaces all rows through the model and then resizes the
 * columns to fit the new content.
 */
package com.solleren.clusterfinder.gui.cf.binner.summary;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.cf.panels.CopyTableDataPopupMenu;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.FeatureFileNameRenderer;

import java.util.Collection;
import java.util.Collections;

import javax.swing.ListSelectionModel;

public class BinFeatureTable extends BaseTable
{
	private static final long serialVersionUID = -9185494285152885397L;
	private BinFeatureTableModel model;
	private FeatureFileNameRenderer featureRenderer;
	
	public BinFeatureTable()
	{
		model = new BinFeatureTableModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		featureRenderer = new FeatureFileNameRenderer();
		// mzRenderer, rtRenderer and areaRenderer are inherited from BaseTable, as are thf and
		// tca. The column names must match those declared in BinFeatureTableModel, since columns
		// are found by name.
		columnModel.getColumnByName(BinFeatureTableModel.dataFileColumn).setCellRenderer(featureRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.c12MzColumn).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.c13MzColumn).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.rtColumn).setCellRenderer(rtRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.c12AreaRawColumn).setCellRenderer(areaRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.c12AreaSupCorrColumn).setCellRenderer(areaRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.c12AreaNormColumn).setCellRenderer(areaRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.c13AreaRawColumn).setCellRenderer(areaRenderer);
		columnModel.getColumnByName(BinFeatureTableModel.c13AreaSupCorrColumn).setCellRenderer(areaRenderer);
		
		addColumnSelectorPopup();
		addTablePopupMenu(new CopyTableDataPopupMenu(this));
		
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		tca = new ColumnAdjuster(this);
	}
	
	public void setBin(IROAFeatureBin bin)
	{
		// The filter header is detached while the single bin is loaded and reattached afterwards,
		// so it is rebuilt against the new rows.
		thf.setTable(null);
		model.loadBins(Collections.singletonList(bin));
		thf.setTable(this);
		
		try
		{
			// Any failure while fitting column widths is swallowed, so the loaded rows still stay
			// visible.
			tca.adjustColumns();
		}
		catch (Exception e){ }	}
	
	public void setBins(Collection<IROAFeatureBin> bins)
	{
		model.loadBins(bins);
		
		try
		{
			// Same as for a single bin: column-fit errors are ignored once the rows are loaded.
			tca.adjustColumns();
		}
		catch (Exception e){ }
	}
}
