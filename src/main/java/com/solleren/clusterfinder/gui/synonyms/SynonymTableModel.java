/*
 * Defines a two-column model for SynonymTable: a Boolean primary flag and the name. loadSynonyms
 * rebuilds every row from the name set's synonym map, with the flag true only for entries whose
 * category is PRI. Row order follows the map's iteration; the table's sorter decides the order
 * shown.
 */
package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.data.CompoundNameSet;
import com.solleren.clusterfinder.data.enums.CompoundNameCategory;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Map;

public class SynonymTableModel extends ColumnTableModel {
	
	private static final long serialVersionUID = 3429946667191482613L;
	
	public static final String PRIMARY_COLUMN = "Primary";
	public static final String NAME_COLUMN = "Name";

	public SynonymTableModel() {
		columnArray = new ColumnInfo [] {
				new ColumnInfo (PRIMARY_COLUMN, Boolean.class, false),
				new ColumnInfo (NAME_COLUMN, String.class, false),
		};
	}
	
	public void loadSynonyms(CompoundNameSet nameset) {
		// Clearing first makes each load replace the rows and never append to them.
		this.setRowCount(0);
		for(Map.Entry <String, CompoundNameCategory> entry : nameset.getSynonyms().entrySet()) {
			Object [] row = new Object [] {
					entry.getValue().equals(CompoundNameCategory.PRI),
					entry.getKey(),
			};
			super.addRow(row);
		}
	}
}
