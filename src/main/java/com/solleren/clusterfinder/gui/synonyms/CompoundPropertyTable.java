/*
 * Fills a two-column name/value table from one CompoundIdentity. showCompound empties the model
 * and adds one row per present value in a fixed order. It then fetches the description through
 * CompoundDao by the primary database id and refits the columns. Every row goes through
 * addProperty, which drops null or empty values. The nested PropertyTable defines the columns and
 * holds the column adjuster used after each fill.
 */
package com.solleren.clusterfinder.gui.synonyms;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.renderer.RowHeightAdjustingRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Non-closeable dockable listing the properties of one compound as name/value rows: names,
 * formula, mass, structure codes, logP, database ids and the stored description.
 */
public class CompoundPropertyTable extends DefaultSingleCDockable {

	private static final Icon COMPOUND_PROPERTIES_ICON = SwingComponents.loadSizedIcon("compoundInfo", 16);

	/**
	 * Used both as header text and to look up the value column by name for its renderer.
	 */
	public static final String PROPERTY_COLUMN = "Property";
	public static final String VALUE_COLUMN = "Value";

	private PropertyTable propertyTable;

	public CompoundPropertyTable() {
		super("Compound properties", COMPOUND_PROPERTIES_ICON, "Compound properties", null, Permissions.MIN_MAX_STACK);
		setCloseable(false);

		propertyTable = new PropertyTable();
		add(new JScrollPane(propertyTable));
	}

	/**
	 * Shows the compound's properties; a missing value leaves its row out.
	 */
	public void showCompound(CompoundIdentity compound) {
		// The cast holds because PropertyTable installs a ColumnTableModel. Rows are cleared
		// before the null check, so a null compound leaves an empty table without refitting the
		// columns.
		ColumnTableModel model = (ColumnTableModel) propertyTable.getModel();
		model.setRowCount(0);
		if (compound == null)
			return;

		addProperty(model, "Name", compound.getName());
		addProperty(model, "Systematic name", compound.getSysName());
		addProperty(model, "Class", compound.getClassName());
		addProperty(model, "Formula", compound.getFormula());
		// A mass of zero or less counts as absent and gets no row.
		if (compound.getExactMass() > 0)
			addProperty(model, "Exact mass", ClusterFinderConfiguration.getMzFormat().format(compound.getExactMass()));
		addProperty(model, "SMILES", compound.getSmiles());
		addProperty(model, "InChI", compound.getInChi());
		addProperty(model, "InChIKey", compound.getInChiKey());
		if (compound.getXLogP3() != null)
			addProperty(model, "XLogP3", compound.getXLogP3().toString());
		// One row per database id, labelled with the database name plus " ID", in the map's
		// iteration order.
		for (Map.Entry<CompoundDatabase, String> dbId : compound.getDbIdMap().entrySet())
			addProperty(model, dbId.getKey().getName() + " ID", dbId.getValue());

		// An empty primary id skips the lookup; the id is expected to be non-null here.
		if (!compound.getPrimaryDatabaseId().isEmpty()) {
			try {
				// A failed lookup is printed and leaves out only the description row; rows added
				// earlier stay.
				addProperty(model, "Description", CompoundDao.getDescription(compound.getPrimaryDatabaseId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Refits only after all rows are in, so the widths follow the new contents.
		propertyTable.adjustColumns();
	}

	private static void addProperty(ColumnTableModel model, String property, String value) {
		// For example, an empty formula "" adds no Formula row.
		if (value == null || value.isEmpty())
			return;

		model.addRow(new Object[] { property, value });
	}

	public void clearTable() {
		// BaseTable.clearTable empties the rows only when the model is a DefaultTableModel.
		propertyTable.clearTable();
	}

	/**
	 * Two read-only text columns; long values wrap and make their row taller.
	 */
	private static class PropertyTable extends BaseTable {

		private static final long serialVersionUID = 1L;

		PropertyTable() {
			super();
			// The instance initializer fills columnArray while the model is built, before setModel
			// passes it to the table.
			setModel(new ColumnTableModel() {
				private static final long serialVersionUID = 1L;
				{
					columnArray = new ColumnInfo[] {
							new ColumnInfo(PROPERTY_COLUMN, String.class, false),
							new ColumnInfo(VALUE_COLUMN, String.class, false),
					};
				}
			});
			// Fixed column order keeps Property to the left of Value.
			getTableHeader().setReorderingAllowed(false);
			// Looked up by header name in BaseTable's NamedColumnModel, which setModel has just
			// filled.
			columnModel.getColumnByName(VALUE_COLUMN).setCellRenderer(new RowHeightAdjustingRenderer());
			// tca is BaseTable's adjuster field. This first fit sizes the columns of the
			// still-empty table to their headers.
			tca = new ColumnAdjuster(this);
			tca.adjustColumns();
		}

		void adjustColumns() {
			tca.adjustColumns();
		}
	}
}
