/*
 * Docking panel around a pattern selection table whose model changes are reported to a listener
 * given at construction. Both loading a lead/pattern feature pair and clearing detach the listener
 * first and reattach it afterwards, so the bulk refill does not notify it. Only changes made after
 * that, such as toggling a row, reach it. Callers read the active pattern ids and can look up the
 * Active column's index to check which column an event concerns.
 */
package com.solleren.clusterfinder.gui.mslib.adduct;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelListener;

public class PatternDockable extends DefaultSingleCDockable {
	private static final Icon ICON = SwingComponents.loadSizedIcon("unkChemModList", 16);
	private PatternSelectionTable patternTable;
	private TableModelListener listener;
	
	public PatternDockable(TableModelListener listener) {
		super("Pattern selector", ICON, "Pattern selector", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		
		setLayout(new BorderLayout(0, 0));
		
		this.listener = listener;
		
		patternTable = new PatternSelectionTable();
		// The listener is attached to the table's model, so it receives data changes, not
		// selection changes.
		patternTable.getModel().addTableModelListener(listener);
		JScrollPane patternTablePane = new JScrollPane(patternTable);
		add(patternTablePane, BorderLayout.CENTER);
	}

	public void setFeatures(LibraryMsFeature lead, LibraryMsFeature patterns) {
		patternTable.getModel().removeTableModelListener(listener);
		patternTable.setFeaturePair(lead, patterns);
		patternTable.getModel().addTableModelListener(listener);
	}
	
	public void clearData() {
		patternTable.getModel().removeTableModelListener(listener);
		patternTable.clearTable();
		patternTable.getModel().addTableModelListener(listener);
	}
	
	public Collection<String> getSelectedPatterns() {
		return patternTable.getActivePatternIds();
	}
	
	public int getActiveColumnIndex() {
		// The column is found by the header text "Active", which must match the name used by the
		// table's model.
		return ((ColumnTableModel)patternTable.getModel()).getColumnIndex("Active");
	}
}
