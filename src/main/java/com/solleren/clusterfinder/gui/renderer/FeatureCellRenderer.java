package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.compare.SortProperty;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a feature by its name (Name), its name with the primary adduct as "name (adduct)"
 * (NameWithAdduct), or its primary identity's name, falling back to the feature name (pimaryId).
 * These are the texts MsFeatureComparator and MsFeatureFormat sort and filter by.
 */
public class FeatureCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final SortProperty property;

	public FeatureCellRenderer(SortProperty property) {
		super();
		this.property = property;
	}

	@Override
	protected void setValue(Object value) {
		if (!(value instanceof MsFeature)) {
			super.setValue(value);
			return;
		}
		MsFeature feature = (MsFeature) value;
		String text = feature.getName();
		// The adduct is appended only for NameWithAdduct, giving "name (adduct)"; without a
		// primary adduct just the name shows.
		if (property == SortProperty.NameWithAdduct && feature.getPrimaryAdduct() != null)
			text += " (" + feature.getPrimaryAdduct().getName() + ")";
		// For pimaryId the identity name replaces the whole text; without a primary identity the
		// feature name stays.
		if (property == SortProperty.pimaryId && feature.getPrimaryIdentity() != null)
			text = feature.getPrimaryIdentity().getIdentityName();
		setText(text);
	}
}
