/*
 * Hosts a QcResultTable in a scroll pane inside a non-closable dockable; setData passes a per-file
 * map of QC results to the table, and clearTable empties it.
 */
package com.solleren.clusterfinder.gui.cf.dockables;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JScrollPane;

/**
 * Displays in-depth QC data of the currently selected feature
 */
@SuppressWarnings("serial")
public class QcFeatureDataDockable extends DefaultSingleCDockable {

	/**
	 * Loaded once and shared by every instance.
	 */
	private static final Icon tableIcon = SwingComponents.loadSizedIcon("table", 16);
	private QcResultTable table;
	/**
	 * Create the panel.
	 */

	public QcFeatureDataDockable() {
		super("DockableFeatureDataPanel", tableIcon, "QC feature data table", null, Permissions.MIN_MAX_STACK);
		setCloseable(false);

		setLayout(new BorderLayout(0, 0));
		table = new QcResultTable();
		JScrollPane scrollPane = new JScrollPane(table);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
	}
	
	public void clearTable() {
		table.clearTable();
	}
	
	/**
	 * Keys are data files, and each value holds that file's QC data; how they are shown is left to
	 * QcResultTable.setResults.
	 */
	public void setData(Map<DataFile, LTRSQCDataObject> dataByFile) {
		table.setResults(dataByFile);
	}
	
}
