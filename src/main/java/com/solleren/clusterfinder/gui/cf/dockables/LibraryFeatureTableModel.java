package com.solleren.clusterfinder.gui.cf.dockables;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

/**
 * TableModel for the LTRS library feature table.
 * Specifies only the properties contained in the LibraryMsFeature object. 
 * @see LibraryFeatureTable
 */
public class LibraryFeatureTableModel extends ColumnTableModel {
	
	private static final long serialVersionUID = 5813283372948501348L;
	
	// The order of columns defined here 
	// is their order as displayed in the table
	public final static String COLUMN_STD = "STD"; // Boolean - true if the feature is in the QC standards, false otherwise
	public final static String COLUMN_ID = "ID"; // Primary identity of the feature
	public final static String COLUMN_LTRS_ID = "LTRS ID"; // LTRS reference ID of the primary identity
	public final static String COLUMN_COMPOUND_NAME = "Compound name";
	public final static String COLUMN_ADDUCT = "Adduct";
	public final static String COLUMN_FORMULA = "Formula";
	public final static String COLUMN_MONOISOTOPIC_MASS = "Monoisotopic mass";
	public final static String COLUMN_RT = "RT";
	
	/**
	 * Create TableModel with specified ColumnInfo.
	 */
	public LibraryFeatureTableModel() 
	{
		super();
		// The STD column is the only editable one; this order must match the value order in
		// setFeatures.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(COLUMN_STD, Boolean.class, true),
				new ColumnInfo(COLUMN_ID, MsFeatureIdentity.class, false),
				new ColumnInfo(COLUMN_LTRS_ID, String.class, false),
				new ColumnInfo(COLUMN_COMPOUND_NAME, LibraryMsFeature.class, false),	
				new ColumnInfo(COLUMN_ADDUCT, String.class, false),
				new ColumnInfo(COLUMN_FORMULA, String.class, false),
				new ColumnInfo(COLUMN_MONOISOTOPIC_MASS, Double.class, false),
				new ColumnInfo(COLUMN_RT, Double.class, false)
		};
	}
	
	// _________ Convenience methods _________ //
	
	/**
	 * Replace the rows of the model with the specified features
	 * @param features
	 */
	public void setFeatures(Collection<LibraryMsFeature> features) {
				
		// The model is emptied first, so an empty collection leaves no rows. A null collection
		// throws.
		setRowCount(0);
		
		// If the features collection is empty, don't add anything
		if(features.isEmpty()) ;
		else {
			
			for(LibraryMsFeature feature : features){
				
				MsFeatureIdentity id = feature.getPrimaryIdentity();
				
				String formula = "";
				String ltrsId = "";
				
				// Features without a primary identity get empty formula and LTRS ID cells but are
				// still listed.
				if(id!=null) {
					formula = id.getCompoundIdentity().getFormula();
					ltrsId = id.getLtrsReferenceId();
				}
				
				// The values are given in the same order as columnArray. The feature's
				// getPrimaryAdduct must not be null.
				super.addRow(new Object[]{
						
						feature.isQcStandard(),
						id,
						ltrsId,
						feature,						
						feature.getPrimaryAdduct().getName(),						
						formula,						
						feature.getNeutralMass(),
						feature.getRt()
				});				
			}			
		}		
	}
}
