/*
 * Sortable, filterable single-selection table of the library MS features of one CompoundLibrary.
 * loadLibrary replaces the rows, with the filter header detached while the model changes. The
 * "Entry name" column holds LibraryMsFeature objects and the "ID" column holds MsFeatureIdentity
 * objects. The lookup methods scan those columns in view order and return view row indexes or cell
 * objects. A custom mouse-motion handler and the ID renderer react to the pointer over the ID
 * column.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms.library;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.CompoundIdentificationConfidenceComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.CompoundIdentificationConfidenceFormat;
import com.solleren.clusterfinder.data.format.MsFeatureFormat;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class LibraryEntryTable extends BaseTable
{

	private static final long serialVersionUID = 875362189565616630L;

	/**
	 * Single model instance reused for every library, shared with the sorter below.
	 */
	private PatternTableModel model = new PatternTableModel();

	private TableRowSorter<PatternTableModel> featureSorter;

	private MouseMotionAdapter mouseMotionHandler;

	private CompoundLibrary library;

	private BooleanCellRenderer radioRenderer;

	public LibraryEntryTable()
	{
		super();

		setModel(model);

		// The cells hold feature and identity objects, so sorting by entry name and ID uses these
		// comparators rather than the default one.
		featureSorter = new TableRowSorter<PatternTableModel>();
		setRowSorter(featureSorter);
		featureSorter.setModel(model);
		featureSorter.setComparator(model.getColumnIndex("Entry name"), new MsFeatureComparator(SortProperty.Name));
		featureSorter.setComparator(model.getColumnIndex("ID"), new MsFeatureIdentityComparator(SortProperty.ID));

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// One boolean renderer serves both the MS and MS-MS flag columns.
		radioRenderer = new BooleanCellRenderer();
		// cfRenderer, msfIdRenderer, rtRenderer, mzRenderer, columnModel, thf and tca are not
		// declared here and come from BaseTable.
		cfRenderer = new FeatureCellRenderer(SortProperty.Name);
		msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);

		columnModel.getColumnById("Has MS").setCellRenderer(radioRenderer);
		columnModel.getColumnById("Has MS-MS").setCellRenderer(radioRenderer);

		columnModel.getColumnById("Entry name").setCellRenderer(cfRenderer);
		columnModel.getColumnById("ID").setCellRenderer(msfIdRenderer);
		columnModel.getColumnById("RT").setCellRenderer(rtRenderer);
		columnModel.getColumnById("Monoisotopic mass").setCellRenderer(mzRenderer);

		// show a hand cursor over the ID column when it is visible
		mouseMotionHandler = new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent evt)
			{
				Point pt = evt.getPoint();
				if ( columnModel.isColumnVisible(columnModel.getColumnById("ID")) )
				{
					if ( columnAtPoint(pt) == columnModel.getColumnIndex("ID") )
						LibraryEntryTable.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					else
						LibraryEntryTable.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				else
					LibraryEntryTable.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		};

		addMouseMotionListener(mouseMotionHandler);
		// The ID renderer also listens for mouse clicks and motion on the table, in addition to
		// the cursor handler above.
		addMouseListener(msfIdRenderer);
		addMouseMotionListener(msfIdRenderer);

		addColumnSelectorPopup();

		// The filter header gets the same formats and comparators as the renderers and sorter, so
		// its choices and typed text match the object columns as displayed.
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));
		thf.getParserModel().setComparator(MsFeatureIdentity.class, new MsFeatureIdentityComparator(SortProperty.ID));

		thf.getParserModel().setFormat(MsFeature.class, new MsFeatureFormat(SortProperty.Name));
		thf.getParserModel().setComparator(MsFeature.class, new MsFeatureComparator(SortProperty.Name));

		thf.getParserModel().setFormat(CompoundIdentificationConfidence.class, new CompoundIdentificationConfidenceFormat());
		thf.getParserModel().setComparator(CompoundIdentificationConfidence.class, new CompoundIdentificationConfidenceComparator());

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	public void loadLibrary(CompoundLibrary library)
	{
		// Detaching the filter header before the model changes means it is attached again only
		// after new data is in place; on null the rows are cleared, the header stays detached, and
		// the previous library reference is kept.
		thf.setTable(null);
		if ( library == null )
		{
			model.setRowCount(0);
			return;
		}

		this.library = library;

		// Non-library features are dropped, and the rest are ordered by name before they reach the
		// model.
		Collection<LibraryMsFeature> features = library.getFeatures().stream()
				.filter(LibraryMsFeature.class::isInstance).map(LibraryMsFeature.class::cast).sorted(new MsFeatureComparator(SortProperty.Name)).collect(Collectors.toList());

		// Each of the three steps has its own try block, so an exception in one still lets the
		// later steps run.
		try
		{
			model.setTableData(features);
		}
		catch ( Exception exc0 )
		{
		}

		try
		{
			thf.setTable(this);
		}
		catch ( Exception exc2 )
		{
		}

		try
		{
			tca.adjustColumns();
		}
		catch ( Exception exc3 )
		{
		}
	}

	public void selectCompound(CompoundIdentity identity)
	{
		// Rows are read through the view, so the loop index is already a view index that can go
		// straight to setRowSelectionInterval; each ID cell is expected to be non-null.
		int idColumn = getColumnIndex("ID");
		for ( int row = 0; row < getRowCount(); row++ )
		{
			MsFeatureIdentity cf = (MsFeatureIdentity) getValueAt(row, idColumn);
			// The first matching row wins; if none matches, the current selection and scroll
			// position stay as they were.
			if ( cf.getCompoundIdentity().equals(identity) )
			{

				setRowSelectionInterval(row, row);
				scrollToSelected();
				return;
			}
		}
	}

	/**
	 * Returns the view row whose entry-name cell equals feat, or -1 if there is none; feat must be
	 * non-null.
	 */
	public int indexOfFeature(LibraryMsFeature feat)
	{
		int idx = -1;

		int entryNameColumn = getColumnIndex("Entry name");
		for ( int i = 0; i < getRowCount(); i++ )
		{
			if ( feat.equals((LibraryMsFeature) getValueAt(i, entryNameColumn)) )
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	public LibraryMsFeature getSelectedFeature()
	{
		LibraryMsFeature feature = null;
		;
		if ( getSelectedRow() > -1 )
		{
			int entryNameColumn = getColumnIndex("Entry name");
			feature = (LibraryMsFeature) getValueAt(getSelectedRow(), entryNameColumn);
		}
		return feature;
	}

	/**
	 * popupRow comes from BaseTable; the result is null when the table is empty, when no popup row
	 * is set (negative), or when that row's entry-name cell is null.
	 */
	public LibraryMsFeature getPopupFeature()
	{
		LibraryMsFeature feature = null;

		if ( getRowCount() == 0 )
			return feature;

		if ( popupRow > -1 )
		{
			int entryNameColumn = getColumnIndex("Entry name");
			if ( getValueAt(popupRow, entryNameColumn) == null )
				return feature;

			feature = (LibraryMsFeature) getValueAt(popupRow, entryNameColumn);
		}
		return feature;
	}

	
	
	
}
