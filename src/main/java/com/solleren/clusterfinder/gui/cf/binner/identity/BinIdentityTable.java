/*
 * Shows the identities of one feature bin in a single-selection, sortable and filterable table
 * built on a BinIdentityTableModel. The constructor wires a row sorter, cell renderers, a filter
 * header and a column adjuster. All of these compare and show the ID column's identity objects by
 * database ID. The identity renderer also listens for mouse events, and a motion listener shows a
 * hand cursor over the ID column. setBin refills the model while the filter header is detached,
 * then re-fits the column widths.
 */
package com.solleren.clusterfinder.gui.cf.binner.identity;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.renderer.BinCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class BinIdentityTable extends BaseTable
{
	private static final long serialVersionUID = -1142695811575252369L;

	private BinIdentityTableModel tableModel;
	private TableRowSorter<BinIdentityTableModel> idSorter;

	private MouseMotionAdapter mma;

	private IROAFeatureBin currentBin;

	public BinIdentityTable()
	{
		tableModel = new BinIdentityTableModel();

		setModel(tableModel);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The sorter is built on this table's own model, so its row indices and the model's column
		// indices stay in step.
		idSorter = new TableRowSorter<>(tableModel);
		setRowSorter(idSorter);
		// The ID column holds MsFeatureIdentity objects rather than strings, so it needs its own
		// comparator; here rows are ordered by the identity's ID property.
		idSorter.setComparator(tableModel.getColumnIndex(BinIdentityTableModel.ID), new MsFeatureIdentityComparator(SortProperty.ID));

		columnModel.getColumnByName(BinIdentityTableModel.BIN).setCellRenderer(new BinCellRenderer());
		
		// The same instance is later registered as a mouse listener, so the ID column is rendered
		// and handles clicks through one object.
		msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);
		columnModel.getColumnByName(BinIdentityTableModel.DEFAULT).setCellRenderer(new BooleanCellRenderer());
		columnModel.getColumnByName(BinIdentityTableModel.ID).setCellRenderer(msfIdRenderer);

		mma = new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				// Get the current mouse position
				Point p = e.getPoint();

				// The hand cursor shows only while the ID column is visible and the pointer is
				// over it; every other position resets to the default cursor.
				if (columnModel.isColumnVisible(columnModel.getColumnByName(BinIdentityTableModel.ID)) && columnAtPoint(p) == columnModel.getColumnIndex(BinIdentityTableModel.ID))
				{
					setCursor((Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)));
				} else
				{
					setCursor((Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)));
				}

			}
		};

		addMouseMotionListener(mma);
		addMouseListener(msfIdRenderer);
		addMouseMotionListener(msfIdRenderer);

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		// Filter text for the ID column is parsed and matched by database ID, the same field the
		// ID renderer displays.
		thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));
		thf.getParserModel().setComparator(MsFeatureIdentity.class, new MsFeatureIdentityComparator(SortProperty.ID));

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	public MsFeatureIdentity getSelectedIdentity()
	{
		// Returns null when no row is selected; otherwise the selected view row is read, so the
		// result follows the current sort and filter.
		return getSelectedRow() == -1 ? null
				: (MsFeatureIdentity) getValueAt(getSelectedRow(), getColumnIndex(BinIdentityTableModel.ID));
	}

	public void clearTable()
	{
		super.clearTable();
		// Resetting the field after the inherited clear means the table no longer holds the last
		// bin it displayed.
		currentBin = null;
	}

	public void setBin(IROAFeatureBin bin)
	{
		currentBin = bin;

		// The filter header is detached while the model's rows are replaced, and reattached once
		// the new rows are in place.
		thf.setTable(null);
		tableModel.setBin(currentBin);
		thf.setTable(this);

		try
		{
			// Any failure while fitting widths is ignored, so a new bin is still shown even if its
			// columns are not resized.
			tca.adjustColumns();
		} catch (Exception ex)
		{
		}
	}
}
