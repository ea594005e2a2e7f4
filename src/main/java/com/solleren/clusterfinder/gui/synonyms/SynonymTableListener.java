/*
 * Copies the synonym table's primary name into the compound shown by a CompoundPanel whenever the
 * table model reports a change. The constructor registers itself with the table through
 * setModelListener. SynonymTable then attaches it to its model only around its own reloads, so it
 * fires after each edit and not when a name set is first shown.
 */
package com.solleren.clusterfinder.gui.synonyms;

import com.solleren.clusterfinder.gui.dbsearch.CompoundPanel;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class SynonymTableListener implements TableModelListener{
	
	private SynonymTable synonymTable;
	private CompoundPanel compoundPanel;
	
	public SynonymTableListener(SynonymTable synonymTable, CompoundPanel compoundPanel) {
		this.synonymTable = synonymTable;
		this.compoundPanel = compoundPanel;
		this.synonymTable.setModelListener(this);
	}
	
	
	@Override
	public void tableChanged(TableModelEvent e) {
		// This relies on the table holding a name set and the panel having a current compound at
		// the time of the event.
		String primaryName = synonymTable.getNameSet().getPrimaryName();
		this.compoundPanel.getCurrentCompound().setCommonName(primaryName);
		this.compoundPanel.displayCompound(compoundPanel.getCurrentCompound());
	}

	
}
