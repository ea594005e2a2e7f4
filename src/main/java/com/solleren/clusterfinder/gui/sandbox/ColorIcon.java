package com.solleren.clusterfinder.gui.sandbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A 16 by 16 square filled with one color and outlined in black, e.g. as the title icon of a
 * {@link ColorDockable}.
 */
public class ColorIcon implements Icon {

	private static final int SIZE = 16;
	private final Color color;

	public ColorIcon(Color color) {
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		// The fill covers 15 by 15 pixels. drawRect(x, y, 15, 15) spans x to x+15, framing the
		// fill in a 16 pixel square that matches the reported size.
		g.fillRect(x, y, SIZE - 1, SIZE - 1);
		g.setColor(Color.BLACK);
		g.drawRect(x, y, SIZE - 1, SIZE - 1);
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
