/*
 * Non-closable docking panel that shows a tandem mass spectrum as a table in a scroll pane.
 * showSpectrum passes a spectrum to the table, and clearTable empties it.
 */
package com.solleren.clusterfinder.gui.mslib.msms;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import javax.swing.Icon;
import javax.swing.JScrollPane;

public class MsmsDockable extends DefaultSingleCDockable {
	private SpectrumTable spectrumTable;
	private static final Icon ICON = SwingComponents.loadSizedIcon("msms", 16);
	
	public MsmsDockable(String title) {
		// The title is used both as the dockable's id and as its shown text.
		super(title, ICON, title, null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		spectrumTable = new SpectrumTable();
		add(new JScrollPane(spectrumTable));
	}
	
	public void showSpectrum(TandemMassSpectrum spectrum) {
		spectrumTable.setSpectrum(spectrum);
	}
	
	public void clearTable() {
        spectrumTable.clearTable();
    }
}
