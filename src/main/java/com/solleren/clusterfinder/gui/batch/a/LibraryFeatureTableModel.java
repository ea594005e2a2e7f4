/*
 * Holds library features as table rows, one per feature, with identity, reference ID, the feature
 * object, name, formula, exact mass, retention time and a charge counted from the SMILES string.
 * loadFeatures replaces all rows, and findRow scans rows for a matching feature object. The column
 * array order defines the row layout, so both must change together.
 */
package com.solleren.clusterfinder.gui.batch.a;

import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class LibraryFeatureTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 3415537237177072525L;
    public static final String ID_COLUMN = "ID";
    public static final String LTRS_ID_COLUMN = "LTRS ID";
    public static final String ENTRY_NAME_COLUMN = "Entry name";
    public static final String COMPOUND_NAME_COLUMN = "Compound name";
    public static final String FORMULA_COLUMN = "Formula";
    public static final String MONOISOTOPIC_MASS_COLUMN = "Monoisotopic mass";
    public static final String RT_COLUMN = "RT";
    public static final String INNATE_CHARGE_COLUMN = "Innate charge";


    public LibraryFeatureTableModel() {
        super();
        // Row arrays built in loadFeatures must list values in exactly this column order.
        columnArray = new ColumnInfo[]{
                new ColumnInfo(ID_COLUMN, MsFeatureIdentity.class, false),
                new ColumnInfo(LTRS_ID_COLUMN, String.class, false),
                new ColumnInfo(ENTRY_NAME_COLUMN, IROALibraryFeature.class, false),
                new ColumnInfo(COMPOUND_NAME_COLUMN, String.class, false),
                new ColumnInfo(FORMULA_COLUMN, String.class, false),
                new ColumnInfo(MONOISOTOPIC_MASS_COLUMN, Double.class, false),
                new ColumnInfo(RT_COLUMN, Double.class, false),
                new ColumnInfo(INNATE_CHARGE_COLUMN, Integer.class, false)
        };

    }

    public void loadFeatures(Collection<IROALibraryFeature> features) {
        // Rows are cleared first, so an empty collection leaves an empty table; features must not
        // be null because isEmpty is called on it.
        setRowCount(0);
        if (features.isEmpty()) {
            return;
        }

        for (IROALibraryFeature f : features) {
            MsFeatureIdentity id = f.getIdentity();
            String formula = "";
            String ltrsId = "";
            // Defaults used when a feature has no identity: empty formula and reference ID, charge
            // 0 and mass 0.
            int innateCharge = 0;
            double mass = 0;

            if (id != null) {
                // A non-null identity is expected to carry a compound identity, which is
                // dereferenced without a check.
                formula = id.getCompoundIdentity().getFormula();

                String smiles = id.getCompoundIdentity().getSmiles();
                if (smiles != null) {
                    // Charge is the count of '+' minus the count of '-' in the SMILES: "[NH4+]"
                    // gives 1, "CC(=O)[O-]" gives -1, and "C[N+](=O)[O-]" gives 0.
                    innateCharge = StringUtils.countMatches(smiles, "+") - StringUtils.countMatches(smiles, "-");
                }
                ltrsId = id.getLtrsReferenceId();
                mass = id.getCompoundIdentity().getExactMass();
            }

            String name = f.getName();

            // The compound-name column receives the feature name, and the entry-name column holds
            // the feature object used by selection lookups.
            super.addRow(new Object[]{
                    id,
                    ltrsId,
                    f,
                    name,
                    formula,
                    mass,
                    f.getRt(),
                    innateCharge
            });
        }
    }

    /**
     * Linear scan over the entry-name column that returns the first row whose feature equals the
     * argument, or -1 if none does; the argument must be non-null because equals is called on it.
     */
    public int findRow(MsFeature feature) {
        int row = -1;

        int featureColumnIndex = this.getColumnIndex(ENTRY_NAME_COLUMN);

        for (int i = 0; i < this.getRowCount(); i++) {
            LibraryMsFeature rowFeature = (LibraryMsFeature) this.getValueAt(i, featureColumnIndex);
            if (feature.equals(rowFeature)) {
                return i;
            }
        }

        return row;
    }

}
