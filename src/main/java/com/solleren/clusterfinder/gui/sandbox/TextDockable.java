package com.solleren.clusterfinder.gui.sandbox;

import bibliothek.gui.dock.DefaultDockable;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A simple {@link Dockable} that holds a read-only text
 * 
 * @see ColorDockable
 *
 */
public class TextDockable extends DefaultDockable {
	private JTextArea textArea;

	public TextDockable(String title) {
		setTitleText(title);
		
		textArea = new JTextArea();
		// Lines are not wrapped, so long lines scroll horizontally inside the scroll pane.
		textArea.setLineWrap(false);
		textArea.setTabSize(2);
		textArea.setEditable(false);
		add(new JScrollPane(textArea));
	}

	/**
	 * Sets the text, replacing all previous text
	 * @param text the new text
	 */
	public void setText(String text) {
		textArea.setText(text);
	}
	
	/**
	 * Append the given text to existing text
	 * @param text the text to append
	 */
	public void appendText(String text) {
		textArea.append(text);
	}
	
	/**
	 * @return the text
	 */
	public String getText() {
		return textArea.getText();
	}
}
