/*
 * Docking-framework dockable titled "Dummy Plot" whose only content is an empty Swing panel.
 */
package com.solleren.clusterfinder.gui.plot;

import bibliothek.gui.dock.DefaultDockable;

import javax.swing.JPanel;

public class DummyPlotDockable extends DefaultDockable {
	
	private JPanel panel = new JPanel();

	public DummyPlotDockable() {
		super("Dummy Plot");
		add(panel);
	}

}
