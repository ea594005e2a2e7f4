/*
 * Table model with four read-only-declared columns: assay, polarity, MS depth and data file count.
 * setProject rebuilds all rows from a project, one row per assay method.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

public class MethodTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 7387427636234648515L;
	public static final String ASSAY_COLUMN = "Assay";
	public static final String POLARITY_COLUMN = "Polarity";
	public static final String MS_DEPTH_COLUMN = "MS depth";
	public static final String DATA_FILES_COLUMN = "# of data files";

	public MethodTableModel() {
		
		super();
		
		// The order of this array defines the column order, and the row arrays built in setProject
		// must list their values in the same order.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ASSAY_COLUMN, AssayMethod.class, false),
				new ColumnInfo(POLARITY_COLUMN, Polarity.class, false),
				new ColumnInfo(MS_DEPTH_COLUMN, Integer.class, false),
				new ColumnInfo(DATA_FILES_COLUMN, Integer.class, false),
		};
	}

	public void setProject(ClusterFinderProject project) {
		
		// Old rows are always dropped first, so passing a null project leaves an empty table.
		setRowCount(0);
		
		if(project==null){
			return;
		}
		
		for (AssayMethod method : project.getAssays()) {
			
			// A method with no data file list counts as zero files rather than failing.
			int sampleCount = 0;
			if(project.getDataFilesForMethod(method)!=null){
				sampleCount=project.getDataFilesForMethod(method).size();
			}

			super.addRow(new Object[] {
					method,
					method.getPolarity(),
					method.getMsDepth(),
					sampleCount
			});
		}
	}
	
	
}
