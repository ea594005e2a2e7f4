/*
 * Holds one read-only row per identification of a single feature bin, in descending quality order.
 * Each row stores the bin, whether that identity is the bin's primary one, the identity itself,
 * its formula and its name.
 */
package com.solleren.clusterfinder.gui.cf.binner.identity;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.List;
import java.util.stream.Collectors;

public class BinIdentityTableModel extends ColumnTableModel
{
	private static final long serialVersionUID = -5618384335262336027L;

	public static final String BIN = "Bin";
	public static final String DEFAULT = "Default";
	public static final String ID = "ID";
	public static final String FORMULA = "Formula";
	public static final String NAME = "Name";

    /**
     * Descending quality order puts the best-scored identification in the top row when the table
     * is not re-sorted.
     */
    private static final MsFeatureIdentityComparator QUALITY_DESC_COMPARATOR = new MsFeatureIdentityComparator(SortProperty.Quality, SortDirection.DESC);

	public BinIdentityTableModel()
	{
		columnArray = new ColumnInfo[] { new ColumnInfo(BIN, IROAFeatureBin.class, false), new ColumnInfo(DEFAULT, Boolean.class, true),
                new ColumnInfo(ID, MsFeatureIdentity.class, false), new ColumnInfo(FORMULA, String.class, false), new ColumnInfo(NAME, String.class, false) };
	}
	
	public void setBin(IROAFeatureBin bin)
	{
		// Rows are cleared first, so a bin with no identifications leaves the table empty. The bin
		// must not be null, because it is dereferenced right away.
		setRowCount(0);

		if (bin.getIdentifications().isEmpty())
			return;

        List<MsFeatureIdentity> sortedIdentities = bin.getIdentifications().stream().sorted(QUALITY_DESC_COMPARATOR).collect(Collectors.toList());
        MsFeatureIdentity primary = bin.getPrimaryIdentity();

		for (MsFeatureIdentity id : sortedIdentities)
			super.addRow(new Object[] {
                    bin,
                    id.equals(primary),
                    id, id.getCompoundIdentity().getFormula(),
                    id.getIdentityName() });
	}

	public boolean isCellEditable(int row, int col)
	{
		// Every cell is read-only, whatever editable flag the column info carries.
		return false;
	}
}
