/*
 * Builds a sortable, filterable, multi-select table over CompoundTableModel, with one row per bin
 * identification. The constructor sets up the sorter, which compares identities by ID, and
 * installs the bin and identity renderers. It also adds a hand cursor over the ID column, the copy
 * popup, the filter header and the column width adjuster. setBins refills the model while the
 * filter header is detached and then refits the columns. The msfIdRenderer, thf and tca fields are
 * inherited from BaseTable.
 */
package com.solleren.clusterfinder.gui.cf.b.c.compounds;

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
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

/**
 * Table displaying IROA bins
 * 
 *
 */
public class CompoundTable extends BaseTable {

	private static final long serialVersionUID = -9185494285152885397L;

	private CompoundTableModel model = new CompoundTableModel();

	private TableRowSorter<CompoundTableModel> idSorter;

	private MouseMotionAdapter motionListener;

	public CompoundTable() {
		this.setModel(model);

		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		idSorter = new TableRowSorter<>(model);
		setRowSorter(idSorter);
		// Sorter comparators are keyed by model column index, so the ID column keeps its identity
		// ordering even if the user moves it in the view.
		idSorter.setComparator(model.getColumnIndex(CompoundTableModel.ID_COLUMN),
				new MsFeatureIdentityComparator(SortProperty.ID));

		columnModel.getColumn(CompoundTableModel.BIN_COLUMN).setCellRenderer(new BinCellRenderer());

		msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);
		columnModel.getColumn(CompoundTableModel.ID_COLUMN).setCellRenderer(msfIdRenderer);

		// add mouse motion listener for hover effect
		motionListener = new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				// columnAtPoint gives a view index, which is compared with the ID column's current
				// view position. If the ID column is hidden, the cursor stays the default one.
				if (columnModel.isColumnVisible(columnModel.getColumn(CompoundTableModel.ID_COLUMN))
						&& columnAtPoint(p) == columnModel.getColumnIndex(CompoundTableModel.ID_COLUMN)) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		addMouseMotionListener(motionListener);

		// add mouse listeners for identity renderer:
		addMouseListener(msfIdRenderer);
		addMouseMotionListener(msfIdRenderer);

		addTablePopupMenu(new CopyTableDataPopupMenu(this));

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));
		thf.getParserModel().setComparator(MsFeatureIdentity.class,
				new MsFeatureIdentityComparator(SortProperty.ID));

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	public void setBins(Collection<IROAFeatureBin> bins) {
		// The filter header is taken off the table while the rows are replaced, so it does not
		// react to each row event. Reattaching it makes the header pick up the new rows for its
		// automatic filter choices.
		thf.setTable(null);
		model.setBins(bins);
		thf.setTable(this);

		// Any failure while fitting column widths is ignored, so a width problem never cancels the
		// data update.
		try {
			tca.adjustColumns();
		} catch (Exception e) {
		}
	}

}
