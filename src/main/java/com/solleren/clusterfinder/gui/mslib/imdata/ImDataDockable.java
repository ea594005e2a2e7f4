/*
 * Non-closable docking panel, titled as an ion mobility data editor, that shows a single centered
 * italic text label. setFeature and clearData accept calls but change nothing.
 */
package com.solleren.clusterfinder.gui.mslib.imdata;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ImDataDockable extends DefaultSingleCDockable {
	private static final Icon ICON = SwingComponents.loadSizedIcon("barchart", 16);
	
	public ImDataDockable() {
		super("IM data editor", ICON, "IM data editor", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));
		
		JLabel placeholderLabel = new JLabel("Ion mobility data editor -- not yet implemented", SwingConstants.CENTER);
		// deriveFont keeps the label's current font family and size and only switches the style to
		// italic.
		placeholderLabel.setFont(placeholderLabel.getFont().deriveFont(Font.ITALIC));
		add(placeholderLabel, BorderLayout.CENTER);
	}

	public void setFeature(LibraryMsFeature feature) {
		
	}
	
	public void clearData() {
		
	}
	
}
