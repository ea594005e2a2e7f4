/*
 * Wraps a SynonymTable in a scroll pane inside a dockable that cannot be closed. showNameSet and
 * clearTable pass through to the table. showIdentity loads the stored name set for an identity and
 * makes the identity's own name the primary one before showing it.
 */
package com.solleren.clusterfinder.gui.synonyms;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundNameSet;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class SynonymDockable extends DefaultSingleCDockable {
	
	private static final Icon COMPOUND_INFO_ICON = SwingComponents.loadSizedIcon("compoundInfo", 16);

	private SynonymTable synonymTable;
	
	public SynonymDockable() {
		super("Synonyms", COMPOUND_INFO_ICON, "Synonyms", null, Permissions.MIN_MAX_STACK);
		this.setCloseable(false);
		
		synonymTable = new SynonymTable();
		JScrollPane scroller = new JScrollPane(this.synonymTable);
		add(scroller);
	}

	public void showNameSet(CompoundNameSet nameSet) {
		synonymTable.setNameSet(nameSet);
	}
	
	public void clearTable() {
		synonymTable.clearTable();
	}
	
	public void showIdentity(CompoundIdentity cid) {
		// This empty set keyed by the identity's id is used only if loading from the database
		// throws.
		CompoundNameSet convertedNameSet = new CompoundNameSet(cid.getPrimaryDatabaseId());
		try {
			convertedNameSet = CompoundDao.loadNameSet(cid.getPrimaryDatabaseId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The primary name is replaced unless the identity's name is already primary and also in
		// the synonym map. For example, if the loaded primary is "A" and the identity name is "B",
		// "B" becomes primary.
		if(!convertedNameSet.getPrimaryName().equals(cid.getName()) 
				|| !convertedNameSet.getSynonyms().keySet().contains(cid.getName())) {
			convertedNameSet.setPrimaryName(cid.getName());
		}
		
		// No CompoundDao.updateNames call is made here, so the adjusted primary name is shown but
		// not stored by this method.
		synonymTable.setNameSet(convertedNameSet);
	}

	public SynonymTable getSynonymTable() {
		return this.synonymTable;
	}
	
}
