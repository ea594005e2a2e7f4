/*
 * Builds a summary table across many feature bins, with up to one row per distinct identification
 * in each bin. setBins sorts each bin's identities by quality and collapses duplicates that share
 * link label, identity name and formula, ignoring case. Where one duplicate has a library name and
 * the kept one has none, the library entry replaces it. The survivors are ordered with
 * library-sourced identities first, and each becomes a row with mass error, RT error, method,
 * confidence level and library.
 */
package com.solleren.clusterfinder.gui.cf.binner.summary;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BinIdentitySummaryModel extends ColumnTableModel
{
    private static final long serialVersionUID = -5618384335262336027L;

    public static final String BIN = "Bin";
    public static final String DEFAULT = "Default";
    public static final String ID = "ID";
    public static final String LTRS_ID = "LTRS ID";
    public static final String FORMULA = "Formula";
    public static final String NAME = "Name";
    public static final String LEVEL = "Level";
    public static final String MZ_ERROR_PPM = "M/Z error, ppm (abs)";
    public static final String RT_ERROR = "RT error, min";
    public static final String METHOD = "Method";
    public static final String ID_SOURCE = "ID source";
    public static final String ID_CONFIDENCE = "ID confidence";
    public static final String LIBRARY = "Library";

    private static final MsFeatureIdentityComparator QUALITY_COMPARATOR = new MsFeatureIdentityComparator(SortProperty.Quality);
    /**
     * Orders identities from a library ID source before all others, then by link label, identity
     * name and formula, each compared without case. Null values count as empty strings, so they
     * sort ahead of any text.
     */
    private static final Comparator<MsFeatureIdentity> LIBRARY_FIRST_COMPARATOR = (o1, o2) -> {
        boolean o1Library = CompoundIdSource.getLibraryIdSources().contains(o1.getIdSource());
        boolean o2Library = CompoundIdSource.getLibraryIdSources().contains(o2.getIdSource());
        if (o1Library && !o2Library)
            return -1;
        if (!o1Library && o2Library)
            return 1;

        int byName = (o1.getPrimaryLinkLabel() != null ? o1.getPrimaryLinkLabel() : "").compareToIgnoreCase(o2.getPrimaryLinkLabel() != null ? o2.getPrimaryLinkLabel() : "");
        if (byName != 0)
            return byName;

        int byIdentityName = (o1.getIdentityName() != null ? o1.getIdentityName() : "").compareToIgnoreCase(o2.getIdentityName() != null ? o2.getIdentityName() : "");
        if (byIdentityName != 0)
            return byIdentityName;

        // A missing compound identity and a null formula both become empty strings, so the
        // comparison never dereferences null.
        String f1 = o1.getCompoundIdentity() != null ? o1.getCompoundIdentity().getFormula() : "";
        String f2 = o2.getCompoundIdentity() != null ? o2.getCompoundIdentity().getFormula() : "";
        if (f1 == null)
            f1 = "";
        if (f2 == null)
            f2 = "";
        return f1.compareToIgnoreCase(f2);
    };

    public BinIdentitySummaryModel()
    {
        columnArray = new ColumnInfo[]
                {
                        new ColumnInfo(BIN, IROAFeatureBin.class, false),
                        new ColumnInfo(DEFAULT, Boolean.class, true),
                        new ColumnInfo(ID, MsFeatureIdentity.class, false),
                        new ColumnInfo(LTRS_ID, String.class, false),
                        new ColumnInfo(FORMULA, String.class, false),
                        new ColumnInfo(NAME, String.class, false),
                        new ColumnInfo(MZ_ERROR_PPM, Double.class, false),
                        new ColumnInfo(RT_ERROR, Double.class, false),
                        new ColumnInfo(METHOD, String.class, false),
                        new ColumnInfo(LEVEL, String.class, false),
                        new ColumnInfo(ID_CONFIDENCE, String.class, false),
                        new ColumnInfo(LIBRARY, String.class, false)
                };
    }

    /**
     * Rows from each bin are appended in the order the collection iterates; bins with no
     * identifications add no rows.
     */
    public void setBins(Collection<IROAFeatureBin> bins)
    {
        setRowCount(0);

        for (IROAFeatureBin bin : bins)
        {
            if (bin.getIdentifications().isEmpty())
            {
                continue;
            }

            List<MsFeatureIdentity> sortedIdentities = new ArrayList<>(bin.getIdentifications());
            // This order decides which duplicate is kept first; among equal keys, the earliest
            // after sorting wins unless a later one brings a library.
            sortedIdentities.sort(QUALITY_COMPARATOR);

            // Deduplicate: same link label + name + formula -> keep only one (best by quality).
            // When the best has no library and another that matches has a library, use the one with the library.
            Map<String, MsFeatureIdentity> bestByKey = new LinkedHashMap<>();
            for (MsFeatureIdentity id : sortedIdentities)
            {
                String key = identityKey(id);
                MsFeatureIdentity current = bestByKey.get(key);
                // Example: A without a library and then B with one share key "x|glucose|c6h12o6",
                // so B replaces A. A later C with a library does not replace B, because B already
                // has one.
                if (current == null)
                {
                    bestByKey.put(key, id);
                }
                else
                {
                    boolean currentHasLibrary = current.getLibraryName() != null && !current.getLibraryName().isEmpty();
                    boolean candidateHasLibrary = id.getLibraryName() != null && !id.getLibraryName().isEmpty();
                    if (candidateHasLibrary && !currentHasLibrary)
                    {
                        bestByKey.put(key, id);
                    }
                }
            }

            // Final list: library sources first -> then order by link label, name, formula
            List<MsFeatureIdentity> deduped = new ArrayList<>(bestByKey.values());
            // The LinkedHashMap kept quality order, but this sort replaces it, so quality no
            // longer affects row order.
            deduped.sort(LIBRARY_FIRST_COMPARATOR);

            for (MsFeatureIdentity id : deduped)
            {
                super.addRow(toTableRow(bin, id));
            }
        }
    }

    private String identityKey(MsFeatureIdentity id)
    {
        // Lowercasing every part makes "Glucose" and "glucose" collide, matching the
        // case-insensitive ordering used for display.
        String name = id.getPrimaryLinkLabel() != null ? id.getPrimaryLinkLabel().toLowerCase() : "";
        String identityName = id.getIdentityName() != null ? id.getIdentityName().toLowerCase() : "";
        String formula = id.getCompoundIdentity() != null && id.getCompoundIdentity().getFormula() != null
                ? id.getCompoundIdentity().getFormula().toLowerCase() : "";
        // The "|" separator keeps the three parts apart, so "ab"+"c" and "a"+"bc" give different
        // keys.
        return name + "|" + identityName + "|" + formula;
    }

    private Object[] toTableRow(IROAFeatureBin bin, MsFeatureIdentity id)
    {
        String level = id.getConfidenceLevel().getName();
        // Example: level 2 with level id "2a" gives "2 - (2a)". This text fills the Level column,
        // and the confidence level's name fills the ID confidence column.
        String adjustedLevel = id.getConfidenceLevel().getLevel() + " - (" +  id.getConfidenceLevel().getLevelId() + ")";

        // Values follow the columnArray order exactly, so adding or moving a column needs the same
        // change here. Formula and mass error are null when there is no compound identity.
        return new Object[]{
                bin,
                id.equals(bin.getPrimaryIdentity()),
                id,
                id.getLtrsReferenceId(),
                id.getCompoundIdentity() != null ? id.getCompoundIdentity().getFormula() : null,
                id.getIdentityName(),
                id.getCompoundIdentity() != null ? massErrorPpm(bin, id) : null,
                id.getRtError(),
                bin.getAssayMethod().getMethodName(),
                adjustedLevel,
                level,
                id.getLibraryName()
        };
    }

    private double massErrorPpm(IROAFeatureBin bin, MsFeatureIdentity id)
    {
        // The exact mass is turned into a theoretical m/z for the identity's primary adduct before
        // comparing it to the bin's observed value.
        double exactMass = SpectrumUtils.toMz(id.getCompoundIdentity().getExactMass(), id.getPrimaryAdduct());
        // Absolute error in parts per million. Example: observed 181.0707 against theoretical
        // 181.0705 gives 0.0002 / 181.0705 × 1,000,000 ≈ 1.10.
        return Math.abs((bin.getMonoisotopicMz() - exactMass) / exactMass * 1000000);
    }
}
