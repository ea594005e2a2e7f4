/*
 * A table model with nine fixed columns for MLS library compounds. setLibraries replaces all rows
 * with one row per compound across the given libraries. Each row holds the library, the plate
 * position, the identity object itself, descriptive fields and an optional vendor catalog
 * reference. The column name constants serve both as headers and as the keys CompoundTable uses to
 * find columns.
 */
package com.solleren.clusterfinder.gui.compounds;

import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.data.VendorCompoundReference;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

public class CompoundTableModel extends ColumnTableModel{

	private static final long serialVersionUID = 5386878957594040910L;

	/**
	 * These names are both the header texts and the lookup keys used by CompoundTable, so changing
	 * one changes both.
	 */
	public static final String LIBRARY_COLUMN = "Library";
	public static final String PLATE_COLUMN = "Plate #";
	public static final String ROW_COLUMN = "Row";
	public static final String COLUMN_COLUMN = "Column";
	public static final String ACCESSION_COLUMN = "Accession";
	public static final String NAME_COLUMN = "Name";
	public static final String FORMULA_COLUMN = "Formula";
	public static final String EXACT_MASS_COLUMN = "Exact mass";
	public static final String CATALOG_COLUMN = "Catalog #";
	
	public CompoundTableModel(){
		super();
		// The order of this array is the column order, and the value arrays built in setLibraries
		// must list their values in the same order.
		columnArray = new ColumnInfo[]{
				new ColumnInfo(LIBRARY_COLUMN, StandardLibrary.class, false),
				new ColumnInfo(PLATE_COLUMN, Integer.class, false),
				new ColumnInfo(ROW_COLUMN, String.class, false),
				new ColumnInfo(COLUMN_COLUMN, Integer.class, false),
				new ColumnInfo(ACCESSION_COLUMN, MLSCompoundIdentity.class, false),
				new ColumnInfo(NAME_COLUMN, String.class, false),
				new ColumnInfo(FORMULA_COLUMN, String.class, false),
				new ColumnInfo(EXACT_MASS_COLUMN, Double.class, false),
				new ColumnInfo(CATALOG_COLUMN, VendorCompoundReference.class, false),
		};
	}
	
	/** 
	 * Fill the table with the compounds from the selected libraries
	 */
	public void setLibraries(Collection<StandardLibrary> libraries){
		Collection<MLSCompoundIdentity> compounds;
		VendorCompoundReference cat;
		
		// reset table data
		setRowCount(0);

		// fill table with compounds from libraries
		for(StandardLibrary library : libraries){
			compounds = library.getLibraryCompounds();
			// A compound found in two libraries produces two rows, one for each library.
			for(MLSCompoundIdentity compound : compounds){
				cat = null;
				// A catalog reference is built only when both the number and the URL exist. If
				// either is missing, the catalog cell is null.
				if(compound.getVendorCatalogNumber() != null && compound.getVendorUrl() != null){
					cat = new VendorCompoundReference(compound.getVendorCatalogNumber(), 
							compound.getVendorUrl());
				}
				
				// The identity object itself fills the accession cell, so tables can read a full
				// MLSCompoundIdentity back from a selected row.
				addRow(new Object[]{
						library, 
						compound.getPlateId(), 
						compound.getRow(), 
						compound.getColumn(), 
						compound, 
						compound.getName(),
						compound.getFormula(), 
						compound.getExactMass(), 
						cat});				
			}
		}
		
	}

}
