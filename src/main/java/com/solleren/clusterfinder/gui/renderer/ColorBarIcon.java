package com.solleren.clusterfinder.gui.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Create a color, fillable icon to display on a table
 */
public class ColorBarIcon implements Icon {

	private int height;
	private int width;
	/**
	 * Share of the width filled with barColor, not clamped: with width 120 and 0.25 the bar is 30
	 * px wide.
	 */
	private double fillFraction;
	private Color backgroundColor;
	private Color barColor;



	/**
	 * A bar filled to the given fraction in the default bar color
	 */
	public ColorBarIcon(int barWidth, int barHeight, double fractionComplete, Color backgroundColor) {
		this.height = barHeight;
		this.width = barWidth;
		this.fillFraction = fractionComplete;
		this.backgroundColor = backgroundColor;
		// Bars built from a fraction use this fixed color; the other constructor takes the color
		// as an argument.
		this.barColor = Color.decode("#deebf7");
	}

	public ColorBarIcon(int barWidth, int barHeight, Color color, Color backgroundColor) {
		this.height = barHeight;
		this.width = barWidth;
		// Full fill, so the bar color covers the whole background.
		this.fillFraction = 1;
		this.barColor = color;
		this.backgroundColor = backgroundColor;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create(); // Copy for ourselves, so we can dispose it!
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(this.backgroundColor);
		// The background is painted first, then the bar over it from the left edge.
		g2.fillRect(0, 0, this.width, this.height);

		g2.setColor(barColor);
		g2.fillRect(0, 0, (int) Math.round(this.width * this.fillFraction), this.height);

		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return this.width;
	}

	@Override
	public int getIconHeight() {
		return this.height;
	}
}
