/*
 * Builds a matrix with one row per scan and one column per isotopic peak. Rows come from the
 * feature's scan-to-retention map in ascending scan number. The first two columns hold the scan
 * number and retention time. Each further column holds the intensity of that peak's extracted ion
 * chromatogram (XIC) point at the scan, or an empty string if there is none. The whole data
 * vector, headers included, is replaced on every call, so the column count follows the feature's
 * pattern length.
 */
package com.solleren.clusterfinder.gui.cf.binner.featurewindows;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;

public class ScanDataModel extends DefaultTableModel {

    private static final long serialVersionUID = -9179872597686822806L;

    @SuppressWarnings("unchecked")
    public void fillScanMatrix(IROAFeature feature) {
        //Isotopic peaks
        MsPoint[] isoPeaks = feature.getIsotopicPattern();

        //Scan number to retention time
        Map<Integer, Double> retentionMap = feature.getScanRetentionMap();

        // Rows and column headers
        String[] columnNames = new String[isoPeaks.length + 2];
        // There is one row per map entry, and every row is as wide as the header array.
        String[][] rowValues = new String[retentionMap.size()][columnNames.length];
        columnNames[0] = "Scan #";
        columnNames[1] = "RT";

        // The keys are sorted ascending, for example keys {12, 10, 11} give rows 10, 11, 12 in
        // that order.
        ArrayList<Integer> scanList = Arrays.stream(retentionMap.keySet().toArray()).map(s -> (int) s).sorted().collect(Collectors.toCollection(ArrayList::new));

        for (int i = 0; i < scanList.size(); i++) {
            rowValues[i][0] = Integer.toString(scanList.get(i));
            rowValues[i][1] = ClusterFinderConfiguration.getRtFormat().format(retentionMap.get(scanList.get(i)));
        }

        //Fill matrix with values
        for (int i = 0; i < isoPeaks.length; i++) {
            //Fill column header
            columnNames[2 + i] = "<HTML>m/z <B>" + ClusterFinderConfiguration.getMzFormat().format(isoPeaks[i].getMz());

            // Each scan looks through this XIC collection in a linear search and uses only the
            // first point with a matching scan number.
            Collection<MsPoint> xic = feature.getXicForMz(isoPeaks[i].getMz());

            for (int j = 0; j < scanList.size(); j++) {
                int scan = scanList.get(j);
                Optional<MsPoint> match = xic.stream().filter(p -> p.getScan() == scan).findFirst();
                if (match.isPresent()) {
                    rowValues[j][i + 2] = ClusterFinderConfiguration.getIntensityFormat().format(match.get().getIntensity());
                } else {
                    // Scans without a point get an empty string, so the cell shows blank instead
                    // of null.
                    rowValues[j][i + 2] = "";
                }
            }

        }

        // Rows and headers are swapped in a single call, so the table rebuilds its columns to fit
        // the new isotope count.
        super.setDataVector(rowValues, columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only, whatever the row or column.
        return false;
    }
}
