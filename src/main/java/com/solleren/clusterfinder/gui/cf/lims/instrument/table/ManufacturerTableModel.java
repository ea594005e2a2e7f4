/*
 * Table model listing manufacturers in two columns, company name and web page, both declared with
 * Manufacturer as their column class; setManufacturers replaces every row with one row per
 * manufacturer.
 */
package com.solleren.clusterfinder.gui.cf.lims.instrument.table;

import com.solleren.clusterfinder.data.Manufacturer;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class ManufacturerTableModel extends ColumnTableModel {

	private static final long serialVersionUID = -1135263422810449762L;
	public static final String COMPANY_NAME = "Company name";
	public static final String WEB_PAGE = "Web page";
	
	public ManufacturerTableModel(){
		columnArray = new ColumnInfo[]{
				new ColumnInfo(COMPANY_NAME, Manufacturer.class, false),
				new ColumnInfo(WEB_PAGE, Manufacturer.class, false)
		};
	}
	
	public void setManufacturers(Collection<Manufacturer> manufacturers){
		// Existing rows are cleared first, so an empty collection leaves an empty table; the
		// collection must not be null because isEmpty is called on it.
		setRowCount(0);
		if(manufacturers.isEmpty())
			return;
		for(Manufacturer m : manufacturers)
			super.addRow(new Object[]{m, m});
	}

}
