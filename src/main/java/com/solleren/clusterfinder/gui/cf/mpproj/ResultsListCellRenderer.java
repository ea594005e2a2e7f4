/*
 * Draws each list entry as a bold label with the multipart icon, showing the entry's string value
 * in white on blue when selected and black on white otherwise. One label instance is reconfigured
 * and returned for every cell, so each call must set the text and colours it relies on.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ResultsListCellRenderer extends JLabel implements ListCellRenderer
{
	private static final long serialVersionUID = -5323052595592916908L;

	private static final Icon multipartIcon = SwingComponents.loadSizedIcon("openAsMultipart", 24);

	public ResultsListCellRenderer()
	{
		super();

		SwingComponents.applyFontAndColor(this, null, Font.BOLD);

		setIcon(multipartIcon);

		// Opacity is required for the selection and plain background colours to be painted at all.
		setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		// A null entry renders as a blank cell with no icon and returns before any colour is
		// chosen.
		if(value == null)
		{
			setText("");
			setIcon(null);
			return this;
		}else{
			// The cast means every non-null entry must be a String, or rendering throws
			// ClassCastException.
			setText((String)value);
		}

		if(isSelected)
		{
			setForeground(Color.WHITE);
			setBackground(Color.BLUE);
		}
		else
		{
			setForeground(Color.BLACK);
			setBackground(Color.WHITE);
		}

		return this;
	}
}
