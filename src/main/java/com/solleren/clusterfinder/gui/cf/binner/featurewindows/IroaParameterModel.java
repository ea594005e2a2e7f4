/*
 * Table model with two string columns that lists a feature's summary values as name/value rows.
 * Each call to fillParameters first drops all rows and then appends a fixed sequence. Every value
 * is turned into a string beforehand, using the configured m/z, intensity, retention-time or ppm
 * format. The last two rows appear only when their data is present.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

public class IroaParameterModel extends ColumnTableModel {

    private static final long serialVersionUID = 1397804017542600586L;

    public static final String parameterNameColumn = "Parameter name";
    public static final String valueColumn = "Value";

    public IroaParameterModel() {

        // The column order must match the two-element rows, with the name first and the value
        // second.
        columnArray = new ColumnInfo[]{
            new ColumnInfo(parameterNameColumn, String.class, false),
            new ColumnInfo(valueColumn, String.class, false)
        };

    }

    public void fillParameters(IROAFeature feature) {
        // The model is emptied first, so showing a second feature replaces the rows instead of
        // appending to them.
        super.setRowCount(0);

        //Add m/z parameter information
        String mz12 = null;
        if (feature.getC12monoisotopicPeak() != null) {
            mz12 = ClusterFinderConfiguration.getMzFormat().format(feature.getC12monoisotopicPeak().getMz());
        }

        String mz13 = null;
        if (feature.getC13monoisotopicPeak() != null) {
            mz13 = ClusterFinderConfiguration.getMzFormat().format(feature.getC13monoisotopicPeak().getMz());
        }

        super.addRow(new Object[]{"C12 monoisotopic M/Z", mz12});
        super.addRow(new Object[]{"C13 monoisotopic M/Z", mz13});

        //Add basic IROA information
        super.addRow(new Object[]{"Number of carbons", Integer.toString(feature.getNumberOfCarbons())});
        super.addRow(new Object[]{"Charge", Integer.toString(feature.getAbsoluteCharge())});
        // The isotope count is the length of the isotopic pattern array, so that array must not be
        // null.
        super.addRow(new Object[]{"Number of isotopes", Integer.toString(feature.getIsotopicPattern().length)});

        super.addRow(new Object[]{"Representative scan", Integer.toString(feature.getRepresentativeScanNumber())});
        super.addRow(new Object[]{"C12 total area", ClusterFinderConfiguration.getIntensityFormat().format(feature.getTotalC12Intensity())});
        super.addRow(new Object[]{"C13 total area", ClusterFinderConfiguration.getIntensityFormat().format(feature.getTotalC13Intensity())});

        // All three ratio rows are formatted with the retention-time number format.
        super.addRow(new Object[]{"C12/C13 ratio", ClusterFinderConfiguration.getRtFormat().format(feature.getC12toC13ThreeApexScansIntensityRatio())});
        super.addRow(new Object[]{"C12 + 1/C12 ratio", ClusterFinderConfiguration.getRtFormat().format(feature.getObservedC12PlusOneRatio())});
        super.addRow(new Object[]{"C13 - 1/C13 ratio", ClusterFinderConfiguration.getRtFormat().format(feature.getObservedC13MinusOneRatio())});

        // getParentBin must return a bin; the source row appears only when that bin has a source
        // set.
        if (feature.getParentBin().getSuppressionCorrectionValueSource() != null) {
            super.addRow(new Object[]{"Suppression correction source", feature.getParentBin().getSuppressionCorrectionValueSource().getName()});
        }

        double supCorr = feature.getQuantitativeMeasure(IroaNumericDataType.CALCULATED_SUP_CORR_COEFF, ClusterFinderConfiguration.getPeakIntensityMeasure());
        // The coefficient is taken for the configured peak intensity measure. A value of zero or
        // below, for example 0.0, leaves out the row.
        if (supCorr > 0) {
            super.addRow(new Object[]{"Suppression correction coefficient", ClusterFinderConfiguration.getPpmFormat().format(supCorr)});
        }
    }

}
