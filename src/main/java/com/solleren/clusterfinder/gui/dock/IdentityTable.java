package com.solleren.clusterfinder.gui.dock;

import com.solleren.clusterfinder.data.MsFeatureIdentity;

import java.util.Collection;

/**
 * Identity table that can also show a set of identities without their features; there the
 * "Default" column marks the identities flagged as primary.
 */
public class IdentityTable extends FeatureTable {

	private static final long serialVersionUID = 4476128941317622873L;

	public IdentityTable() {
		super();
	}

	/**
	 * Replaces the rows with one row per identity.
	 */
	public void setIdentities(Collection<MsFeatureIdentity> identities) {
		// Removes every row, including rows added by addFeature.
		model.setRowCount(0);
		for (MsFeatureIdentity identity : identities) {
			// Several identities may be flagged primary, so several rows can be marked.
			model.addIdentity(null, identity, identity.isPrimary());
		}
	}
}
