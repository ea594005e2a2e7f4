package com.solleren.clusterfinder.gui.sandbox;

import bibliothek.gui.dock.DefaultDockable;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * A simple {@link Dockable} that displays a single color and can have its color changed
 *
 */
public class ColorDockable extends DefaultDockable {
	private JPanel panel;

	public ColorDockable(String title, Color color) {
		this(title, color, 1f);
	}

	public ColorDockable(String title, Color color, float alpha) {
		setTitleText(title);

		// With alpha below 1, saturation rises and brightness falls; example: alpha 0.5 doubles
		// saturation and halves brightness, each capped at 1.
		if (alpha != 1) {
			// adjust the color
			float[] hsb = Color.RGBtoHSB(color.getRed(), color
					.getGreen(), color.getBlue(), null);

			hsb[1] = Math.min(1f, hsb[1] / alpha);
			hsb[2] = Math.min(1f, hsb[2] * alpha);

			color = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		}

		// set the color
		setPanelColor(color);
	}

	public void setPanelColor(Color color) {
		// The panel is created on the first call only, so later calls just recolor the same panel
		// instead of stacking new ones.
		if (panel == null) {
			// lazy creation of the panel
			panel = new JPanel();
			panel.setOpaque(true);
			add(panel);
		}
		// set the background color
		panel.setBackground(color);

		// create an icon
		setTitleIcon(new ColorIcon(color));
	}

	/**
	 * The panel always exists after construction, since the constructor calls setPanelColor.
	 */
	public Color getPanelColor() {
		return panel.getBackground();
	}
}
