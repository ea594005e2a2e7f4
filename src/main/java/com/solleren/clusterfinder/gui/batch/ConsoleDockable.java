/*
 * Dockable console panel made of a scrolling text area. The area is exposed whole so callers can
 * replace or append its text.
 */
package com.solleren.clusterfinder.gui.batch;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConsoleDockable extends DefaultSingleCDockable
{
	private static final Icon consoleIcon = SwingComponents.loadSizedIcon("actions", 16);
	
	private JTextArea textArea;
	private JScrollPane scrollPane;
	
	public ConsoleDockable()
	{
        // The first argument is the dockable's unique id; the permissions allow minimise, maximise
        // and stacking.
        super("DockableAutomatorConsole", consoleIcon, "Console", null,
                DefaultCDockable.Permissions.MIN_MAX_STACK );
        
        // Cannot be closed, so the console stays reachable while the window is open.
        setCloseable(false);
        setLayout(new BorderLayout(0, 0));
        
        textArea = new JTextArea();
        scrollPane = new JScrollPane(textArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setPreferredSize(new Dimension(600,250));
        add(scrollPane, BorderLayout.CENTER);
	}
	
	public void setText(String text)
	{
		textArea.setText(text);
	}
	
	/**
	 * Returns the live text area, so appending text or changing it from outside shows immediately.
	 */
	public JTextArea getTextArea()
	{
		return textArea;
	}
}
