/*
 * Defines sixteen columns keyed by the public name constants and fills them by flattening bins
 * into one row per feature. Each load empties the model first, so it reflects only the last
 * collection passed in. Measurement cells use the RT format and peak intensity measure configured
 * at load time. Changing those settings therefore shows only after the next load.
 */
package com.solleren.clusterfinder.gui.cf.binner.summary;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.Collection;

public class BinFeatureTableModel extends ColumnTableModel
{
	private static final long serialVersionUID = -1567896355396191940L;
	
	/**
	 * These names are looked up by BinFeatureTable to attach renderers, so renaming one here must
	 * be matched there.
	 */
	public static final String binColumn = "Bin";
	public static final String dataFileColumn = "Data File";
	public static final String c12MzColumn = "C12 M/Z";
	public static final String c13MzColumn = "C13 M/Z";
	public static final String carbonCountColumn = "#C";
	public static final String chargeColumn = "Charge";
	public static final String rtColumn = "RT";
	public static final String rtRangeColumn = "RT range";
	public static final String c12AreaRawColumn = "C12 area Raw";
	public static final String c12AreaSupCorrColumn = "C12 area SupCorr";
	public static final String c12AreaNormColumn = "C12 area Norm";
	public static final String c13AreaRawColumn = "C13 area Raw";
	public static final String c13AreaSupCorrColumn = "C13 area SupCorr";
	public static final String scoreColumn = "Score";
	public static final String supCorrSourceColumn = "SupCorr source";
	public static final String snCoefColumn = "SN coef";
	
	public BinFeatureTableModel()
	{
		// The order of this array must match the order of values in the row built by loadBins,
		// since cells are placed by position.
		columnArray = new ColumnInfo[]
				{
						new ColumnInfo(binColumn, String.class, false),
						new ColumnInfo(dataFileColumn, IROAFeature.class, false),
						new ColumnInfo(c12MzColumn, Double.class, false),
						new ColumnInfo(c13MzColumn, Double.class, false),
						new ColumnInfo(carbonCountColumn, Integer.class, false),
						new ColumnInfo(chargeColumn, Integer.class, false),
						new ColumnInfo(rtColumn, Double.class, false),
						new ColumnInfo(rtRangeColumn, String.class, false),
						new ColumnInfo(c12AreaRawColumn, Double.class, false),
						new ColumnInfo(c12AreaSupCorrColumn, Double.class, false),
						new ColumnInfo(c12AreaNormColumn, Double.class, false),
						new ColumnInfo(c13AreaRawColumn, Double.class, false),
						new ColumnInfo(c13AreaSupCorrColumn, Double.class, false),
						new ColumnInfo(scoreColumn, Double.class, false),
						new ColumnInfo(supCorrSourceColumn, String.class, false),
						new ColumnInfo(snCoefColumn, Double.class, false),
				};
	}
	
	public void loadBins(Collection<IROAFeatureBin> bins)
	{
		// clear table
		setRowCount(0);
		
		// Rows follow bin order, then feature order within each bin. For example, two bins holding
		// three and two features give five rows, the first three tagged with the first bin's
		// identifier.
		for (IROAFeatureBin bin : bins)
		{
			for (IROAFeature f : bin.getFeatures())
			{
				String rtRange = f.getRtRange().getFormattedString(ClusterFinderConfiguration.getRtFormat());
				// Left null when the feature has no monoisotopic peak for that isotope, so the
				// cell stays empty instead of failing on a missing peak.
				Double c12mz = null;
				Double c13mz = null;

				if (f.getC12monoisotopicPeak() != null)
				{
					c12mz = f.getC12monoisotopicPeak().getMz();
				}
				if (f.getC13monoisotopicPeak() != null)
				{
					c13mz = f.getC13monoisotopicPeak().getMz();
				}
				
				String supCorSource = null;
				// The source is a property of the bin, so every feature row of the same bin shows
				// the same name, or nothing if the bin has none.
				if (bin.getSuppressionCorrectionValueSource() != null)
					supCorSource = bin.getSuppressionCorrectionValueSource().getName();
				
				// The area columns read the same feature through different data types, each with
				// the peak intensity measure from the configuration.
				addRow(new Object[]{
						bin.getBinIdentifier(),
						f.getDataFile().getFileName(),
						c12mz,
						c13mz,
						f.getNumberOfCarbons(),
						f.getAbsoluteCharge(),
						f.getRt(),
						rtRange,
						f.getQuantitativeMeasure(IroaNumericDataType.C12_RAW, ClusterFinderConfiguration.getPeakIntensityMeasure()), 
						f.getQuantitativeMeasure(IroaNumericDataType.C12_SUP_CORR, ClusterFinderConfiguration.getPeakIntensityMeasure()),
						f.getQuantitativeMeasure(IroaNumericDataType.C12_NORMALIZED, ClusterFinderConfiguration.getPeakIntensityMeasure()),
						f.getQuantitativeMeasure(IroaNumericDataType.C13_RAW, ClusterFinderConfiguration.getPeakIntensityMeasure()),
						f.getQuantitativeMeasure(IroaNumericDataType.C13_SUP_CORR, ClusterFinderConfiguration.getPeakIntensityMeasure()),
						f.getQualityScore(),
						supCorSource,
						f.getSampleCorrectionCoefficient()});
			}
		}
	}
}
