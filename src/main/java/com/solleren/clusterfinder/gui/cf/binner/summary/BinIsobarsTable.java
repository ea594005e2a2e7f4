/*
 * Lists the candidate identities of the loaded bins in a sortable, filterable, single-selection
 * table. Its ID column renders, sorts and filters identities by their database ID. The table keeps
 * its own list of the last loaded bins, so rows can be rebuilt later without the caller passing
 * them again. The selected identity is read through view coordinates, so it matches the
 * highlighted row while the table is sorted or filtered.
 */
package com.solleren.clusterfinder.gui.cf.binner.summary;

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
import com.solleren.clusterfinder.gui.editors.RadioButtonCellEditor;
import com.solleren.clusterfinder.gui.renderer.BinCellRenderer;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class BinIsobarsTable extends BaseTable
{
	private static final long serialVersionUID = -1142695811575252369L;
	private BinIdentitySummaryModel tableModel;
	/**
	 * Only the ID column gets a custom comparator; the other columns use the sorter's default
	 * comparison.
	 */
	private TableRowSorter<BinIdentitySummaryModel> idSorter;
	
	private MouseMotionAdapter mma;
	private IROAFeatureBin currentBin;
	private Collection<IROAFeatureBin> activeBins;
	
	public BinIsobarsTable()
	{
		tableModel = new BinIdentitySummaryModel();
		setModel(tableModel);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		idSorter = new TableRowSorter<>(tableModel);
		setRowSorter(idSorter);
		idSorter.setComparator(tableModel.getColumnIndex("ID"), new MsFeatureIdentityComparator(SortProperty.ID));
		
		columnModel.getColumnByName("Bin").setCellRenderer(new BinCellRenderer());
		// msfIdRenderer is inherited from BaseTable. It is also registered below as a mouse and
		// mouse-motion listener on the table.
		msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);
		columnModel.getColumnByName("Default").setCellRenderer(new BooleanCellRenderer());
		// The Default column draws booleans and edits them with a radio-button style editor built
		// on a check box.
		columnModel.getColumnByName("Default").setCellEditor(new RadioButtonCellEditor(new JCheckBox()));
		columnModel.getColumnByName("ID").setCellRenderer(msfIdRenderer);
		
		mma = new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				Point point = e.getPoint();
				// Checks visibility first, so a hidden ID column never turns the cursor into a
				// hand.
				if (columnModel.isColumnVisible(
						columnModel.getColumnByName("ID")) &&
						columnAtPoint(
								point) == columnModel.getColumnIndex("ID"))
				{
					
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				else
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		};
		// sets the mouse cursor to a hand when hovering over the ID column
		addMouseMotionListener(mma);
		addMouseListener(msfIdRenderer);
		addMouseMotionListener(msfIdRenderer);
		addTablePopupMenu(new CopyTableDataPopupMenu(this));
		
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		// The filter header formats and compares identities by database ID, matching the renderer
		// and the sorter.
		thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));
		thf.getParserModel().setComparator(MsFeatureIdentity.class, new MsFeatureIdentityComparator(SortProperty.ID));
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
		
		activeBins = new ArrayList<>();
	}
	
	public MsFeatureIdentity getSelectedIdentity()
	{
		if (getSelectedRow() == -1)
			return null;
		// getSelectedRow gives a view index and getValueAt reads in view coordinates, so the
		// identity matches the highlighted row even after sorting.
		return (MsFeatureIdentity) getValueAt(getSelectedRow(), getColumnIndex("ID"));
	}
	
	@Override
	public void clearTable()
	{
		super.clearTable();
		// activeBins is left as is, so calling refreshRows after clearing reloads the bins shown
		// before.
		currentBin = null;
	}
	
	public void refreshRows()
	{
		if (activeBins != null)
		{
			tableModel.setBins(activeBins);
		}
	}
	
	public void setBins(Collection<IROAFeatureBin> bins)
	{
		// Copies the given bins into the table's own list, so later changes to the caller's
		// collection do not alter what refreshRows reloads.
		activeBins.clear();
		activeBins.addAll(bins);
		
		// detach the filter header while the rows are reloaded
		thf.setTable(null);
		tableModel.setBins(activeBins);
		thf.setTable(this);
		
		try
		{
			// Column-fit errors are ignored so the reload itself still completes.
			tca.adjustColumns();
		}
		catch (Exception e){ }
	}
}
