/*
 * Table model with one row per IROA feature, flattening a collection of bins so each feature row
 * repeats its bin identifier. setBins empties the table first, so each call replaces the contents,
 * and the value order in each row must follow the column order set in the constructor.
 */
package com.solleren.clusterfinder.gui.mlsreview.bins;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.Collection;

public class BinTableModel extends ColumnTableModel{
	
	private static final long serialVersionUID = -1567896355396191940L;

	public static final String COLUMN_BIN = "Bin";
	public static final String COLUMN_DATA_FILE = "Data File";

	public static final String COLUMN_C12_MZ = "C12 M/Z";
	public static final String COLUMN_C13_MZ = "C13 M/Z";
	public static final String COLUMN_NUM_CARBONS = "#C";
	public static final String COLUMN_CHARGE = "Charge";

	
	public static final String COLUMN_RT = "RT";
	public static final String COLUMN_RT_RANGE = "RT range";

	public static final String COLUMN_C12_AREA_RAW = "C12 area Raw";	
	public static final String COLUMN_C12_AREA_SUPCORR = "C12 area SupCorr";	
	public static final String COLUMN_C12_AREA_NORM = "C12 area Norm.";
	public static final String COLUMN_C13_AREA_RAW = "C13 area Raw";	
	public static final String COLUMN_C13_AREA_SUPCORR = "C13 area SupCorr.";
	
	public static final String COLUMN_SCORE = "Score";
	

	
	public BinTableModel() {
		// Array order fixes column positions; setBins builds each row in this same order.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(COLUMN_BIN, String.class, false),
				new ColumnInfo(COLUMN_DATA_FILE, IROAFeature.class, false),
				new ColumnInfo(COLUMN_C12_MZ, Double.class, false),
				new ColumnInfo(COLUMN_C13_MZ, Double.class, false),
				new ColumnInfo(COLUMN_NUM_CARBONS, Integer.class, false),
				new ColumnInfo(COLUMN_CHARGE, Integer.class, false),
				new ColumnInfo(COLUMN_RT, Double.class, false),
				new ColumnInfo(COLUMN_RT_RANGE, String.class, false),
				new ColumnInfo(COLUMN_C12_AREA_RAW, Double.class, false),
				new ColumnInfo(COLUMN_C12_AREA_SUPCORR, Double.class, false),
				new ColumnInfo(COLUMN_C12_AREA_NORM, Double.class, false),
				new ColumnInfo(COLUMN_C13_AREA_RAW, Double.class, false),
				new ColumnInfo(COLUMN_C13_AREA_SUPCORR, Double.class, false),
				new ColumnInfo(COLUMN_SCORE, Double.class, false),
		};
	}
	
	public void setBins(Collection<IROAFeatureBin> bins) {
		setRowCount(0);
		
		// Nested loops make the row count the total feature count: bins with 2 and 3 features
		// yield 5 rows, and an empty collection leaves the table empty.
		for(IROAFeatureBin bin : bins) {
			
			for(IROAFeature f : bin.getFeatures()) {
				
				// RT range text is the formatted minimum and maximum joined by " ~ "; with a
				// two-decimal format, 1.2 and 1.5 give "1.20 ~ 1.50".
				String rtrange = ClusterFinderConfiguration.getRtFormat().format(f.getRtRange().getMin()) + " ~ "
						+ ClusterFinderConfiguration.getRtFormat().format(f.getRtRange().getMax());
				
				double c12rawIntensity = f.getTotalC12Intensity();
				double c12supcorIntensity = f.getTotalC12Intensity();
				double c13supcorIntensity = f.getTotalC13Intensity();
				
				// m/z cells stay null when a feature lacks the matching monoisotopic peak, instead
				// of failing on the missing peak.
				Double c12mz = null;
				if(f.getC12monoisotopicPeak() != null)
					c12mz = f.getC12monoisotopicPeak().getMz();
				Double c13mz = null;
				if(f.getC13monoisotopicPeak() != null)
					c13mz = f.getC13monoisotopicPeak().getMz();

				
		        Object[] fdata = {
		        		bin.getBinIdentifier(),
		        		f.getDataFile().getFileName(),
		        		c12mz,
		        		c13mz,
		        		f.getNumberOfCarbons(),
		        		f.getAbsoluteCharge(),
		        		f.getRt(),
		        		rtrange, 
		        		f.getTotalC12Intensity(),
		        		c12supcorIntensity,
		        		c12rawIntensity,
		        		f.getTotalC13Intensity(),
		        		c13supcorIntensity,
		        		f.getQualityScore(),
		        };
		        // Rows are added one at a time after the model was emptied, so the table holds one
		        // row for each feature of the last call.
		        super.addRow(fdata);
			}
		}
	}

}
