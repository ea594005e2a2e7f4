/*
 * Table model that lists modification pairs for a correlated feature pair. It has two modification
 * columns headed by the features' identity names, both m/z values, the neutral mass from the first
 * feature, and the unmodified carbon count. Until setDataObject runs, the first two headers are
 * placeholders.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import javax.swing.table.DefaultTableModel;

public class CorrelationTableModel extends DefaultTableModel {

    private static final long serialVersionUID = -5830474564339552686L;

    public static final String MZ1_COLUMN = "M/Z 1";
    public static final String MZ2_COLUMN = "M/Z 2";
    public static final String NEUTRAL_MASS_COLUMN = "Neutral mass";
    public static final String CARBONS_COLUMN = "#Carbons";
    
    public CorrelationTableModel() {
        super();
        super.addColumn("Feature 1");
        super.addColumn("Feature 2");
        super.addColumn(MZ1_COLUMN);
        super.addColumn(MZ2_COLUMN);
        super.addColumn(NEUTRAL_MASS_COLUMN);
        super.addColumn(CARBONS_COLUMN);
        
    }

    public void setDataObject(CorrelationDataObject cdo) {
        // Clears rows and columns and rebuilds them in the same order as the constructor, with the
        // first two headers replaced by identity names.
        clearModel();

        super.addColumn(new String(cdo.getFeatureOne().getPrimaryIdentity().getIdentityName()));
        super.addColumn(new String(cdo.getFeatureTwo().getPrimaryIdentity().getIdentityName()));
        super.addColumn(MZ1_COLUMN);
        super.addColumn(MZ2_COLUMN);
        super.addColumn(NEUTRAL_MASS_COLUMN);
        super.addColumn(CARBONS_COLUMN);
        

        for (ChemicalModification[] modPair : cdo.getModificationPairs()) {
            double neutMassOne = SpectrumUtils.toNeutralMass(cdo.getFeatureOne().getMonoisotopicMz(), modPair[0]);

            // Only pairs whose neutral mass for feature one under modPair[0] is above zero get a
            // row; the other pairs are left out.
            if (neutMassOne > 0.00) {
                super.addRow(
                        new Object[]{modPair[0],
                            modPair[1],
                            cdo.getFeatureOne().getMonoisotopicMz(),
                            cdo.getFeatureTwo().getMonoisotopicMz(),
                            SpectrumUtils.toNeutralMass(cdo.getFeatureOne().getMonoisotopicMz(), modPair[0]),
                            FormulaUtils2.getUnmodifiedCarbonCount(cdo.getFeatureOne().getNumberOfCarbons(), modPair[0])
                        });
            }
        }
    }

    public void clearModel() {
        super.setRowCount(0);
        super.setColumnCount(0);
    }

    /**
     * Header text is matched without regard to case. The loop continues after a hit, so the last
     * matching column wins, and -1 means no match. Example: headers ["Na", "NA"] and the label
     * "na" give 1.
     */
    public int getColumnIndex(String modLabel) {
        int col = -1;
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (modLabel.equalsIgnoreCase(this.getColumnName(i))) {
                col = i;
            }
        }
        return col;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Every column reports ChemicalModification, including the numeric ones, so the table's
        // default renderer for that class applies to every cell unless a column sets its own.
        return ChemicalModification.class;
    }

}
