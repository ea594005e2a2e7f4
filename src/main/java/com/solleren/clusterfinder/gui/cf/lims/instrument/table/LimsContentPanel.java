/*
 * Builds a non-closable dockable holding two sortable, single-selection tables in a vertical
 * split, with instruments above and manufacturers below. Both tables are filled by loadData, which
 * runs once in the constructor and again from a reload button placed among the dockable's title
 * actions. loadData replaces the rows of both table models each time, so a reload shows the
 * database as it is at that moment.
 */
package com.solleren.clusterfinder.gui.cf.lims.instrument.table;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.Manufacturer;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * LIMS dockable listing the instruments and the instrument manufacturers stored in the database.
 * The lists are read through InstrumentQueries when the panel is built and again with the
 * refresh button on the title, e.g. after instruments were edited in the detail panel.
 */
public class LimsContentPanel extends DefaultSingleCDockable {

	private static final Icon instrumentIcon = SwingComponents.loadSizedIcon("instrument", 16);
	private static final Icon refreshIcon = SwingComponents.loadSizedIcon("rerun", 16);

	private final InstrumentTableModel instrumentModel;
	private final ManufacturerTableModel manufacturerModel;

	public LimsContentPanel() {
		// The first argument is the unique id of this dockable within the docking layout.
		super("LimsContentPanel", instrumentIcon, "Instruments", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		instrumentModel = new InstrumentTableModel();
		JTable instrumentTable = new JTable(instrumentModel);
		// Rows can be sorted by a header click, so view row indices can differ from model indices
		// when reading a selection.
		instrumentTable.setAutoCreateRowSorter(true);
		instrumentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		manufacturerModel = new ManufacturerTableModel();
		JTable manufacturerTable = new JTable(manufacturerModel);
		manufacturerTable.setAutoCreateRowSorter(true);
		manufacturerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Both manufacturer columns hold the manufacturer itself; the web page column shows its
		// catalog address.
		manufacturerTable.getColumnModel().getColumn(manufacturerModel.getColumnIndex(ManufacturerTableModel.WEB_PAGE))
				.setCellRenderer(new DefaultTableCellRenderer() {
					private static final long serialVersionUID = 1L;

					@Override
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {
						super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						// Any value that is not a Manufacturer, including null, is shown as an
						// empty cell.
						setText(value instanceof Manufacturer ? ((Manufacturer) value).getCatalogWebAddress() : "");
						return this;
					}
				});

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				new JScrollPane(instrumentTable), new JScrollPane(manufacturerTable));
		// The instrument table receives 60 percent of any extra height and the manufacturer table
		// 40 percent.
		splitPane.setResizeWeight(0.6);
		add(splitPane, BorderLayout.CENTER);

		// Places the reload button to the left of all other actions in the title bar.
		DefaultDockActionSource actions = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));
		SimpleButtonAction refreshAction = SwingComponents.createButtonAction("Reload instruments and manufacturers",
				"Reload instruments and manufacturers", refreshIcon, e -> loadData());
		actions.add(refreshAction);
		intern().setActionOffers(actions);

		loadData();
	}

	/**
	 * Reads both lists from the database; on failure the tables are left empty and the error is
	 * shown.
	 */
	private void loadData() {
		// Each list is filled in place, so if the instrument query succeeds and the manufacturer
		// query then fails, the instruments are still shown.
		Collection<Instrument> instruments = new ArrayList<>();
		Collection<Manufacturer> manufacturers = new ArrayList<>();
		try {
			instruments.addAll(InstrumentQueries.loadInstruments());
			manufacturers.addAll(InstrumentQueries.loadManufacturers());
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to read instruments from the database:\n" + e.getMessage(), getContentPane());
		}
		// Also runs after the error dialog, so the old rows are always replaced, with empty lists
		// when nothing was read.
		instrumentModel.setInstruments(instruments);
		manufacturerModel.setManufacturers(manufacturers);
	}

	/**
	 * One row per instrument, with its manufacturer.
	 */
	private static class InstrumentTableModel extends ColumnTableModel {

		private static final long serialVersionUID = 3117046542017446102L;

		InstrumentTableModel() {
			// The column order must match the order of the values in each row built by
			// setInstruments.
			columnArray = new ColumnInfo[] {
					new ColumnInfo("ID", String.class, false),
					new ColumnInfo("Name", Instrument.class, false),
					new ColumnInfo("Description", String.class, false),
					new ColumnInfo("Manufacturer", Manufacturer.class, false),
					new ColumnInfo("Model", String.class, false),
					new ColumnInfo("Serial number", String.class, false)
			};
		}

		void setInstruments(Collection<Instrument> instruments) {
			// Clears the earlier rows so that repeated loads do not add duplicates.
			setRowCount(0);
			for (Instrument instrument : instruments) {
				super.addRow(new Object[] {
						instrument.getInstrumentId(),
						instrument,
						instrument.getDescription(),
						instrument.getManufacturer(),
						instrument.getModel(),
						instrument.getSerialNumber()
				});
			}
		}
	}
}
