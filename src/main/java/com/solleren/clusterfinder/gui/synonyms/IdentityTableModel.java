/*
 * Defines a two-column model for IdentityTable: the primary database name as text, and the
 * CompoundIdentity itself for the ID renderer. loadIdentities rebuilds every row from a list.
 */
package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.List;

public class IdentityTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 4216625502632331217L;
	
	public static final String DATABASE_COLUMN = "Database";
	public static final String ID_COLUMN = "ID";
	
	public IdentityTableModel() {
		columnArray = new ColumnInfo [] {
				new ColumnInfo (DATABASE_COLUMN, String.class, false),
				new ColumnInfo (ID_COLUMN, CompoundIdentity.class, false),
		};
	}
	
	public void loadIdentities(List <CompoundIdentity> cids) {
		// Clearing first makes each call replace the rows, so an empty list leaves an empty table.
		this.setRowCount(0);
		for(CompoundIdentity cid : cids) {
			Object [] row = new Object [] { 
					cid.getPrimaryDatabase().getName(),
					cid,
			};
			super.addRow(row);
		}
	}
	
}
