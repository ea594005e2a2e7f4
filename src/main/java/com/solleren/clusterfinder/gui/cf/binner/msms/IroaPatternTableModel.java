/*
 * Table model that starts with one column headed by msmsColumnName and can be emptied completely
 * through clearTable.
 */
package com.solleren.clusterfinder.gui.cf.binner.msms;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.table.DefaultTableModel;

public class IroaPatternTableModel extends DefaultTableModel
{

	private static final long serialVersionUID = -5258413272049243747L;

	private static final DecimalFormat decimalFormat = new DecimalFormat("###.###");
	private static final NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();

	private double ppmError;
	
	private boolean[][] editable_cells;
	
	public static final String msmsColumnName = "MSMS IROA patterns";
	
	
	public IroaPatternTableModel()
	{
		addColumn(msmsColumnName);
	}
	
	
	/**
	 * Removes the rows and also every column, so the column added by the constructor is gone and
	 * has to be added again before the model can show data.
	 */
	public void clearTable()
	{
		setRowCount(0);
		setColumnCount(0);
	}
	
	
	public void addFeature(IROAFeature feature, double ppm)
	{		
		
	}
	
}
