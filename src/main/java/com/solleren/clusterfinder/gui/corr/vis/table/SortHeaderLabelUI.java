package com.solleren.clusterfinder.gui.corr.vis.table;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI of the sortable column headers of the correlation matrix: the text and icon are laid
 * out as for a horizontal label and drawn turned a quarter turn counter-clockwise, so long bin
 * names fit narrow columns. Width and height of the label are swapped accordingly.
 */
public class SortHeaderLabelUI extends BasicLabelUI {

	/**
	 * Scratch rectangles reused by every paint call; the icon and text ones are reset before each
	 * layout.
	 */
	private final Rectangle paintIconR = new Rectangle();
	private final Rectangle paintTextR = new Rectangle();
	private final Rectangle paintViewR = new Rectangle();
	private Insets paintViewInsets = new Insets(0, 0, 0, 0);

	public SortHeaderLabelUI() {
		super();
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		// Swapped for the quarter turn: a label 120 wide and 18 high horizontally asks for 18 by
		// 120.
		Dimension size = super.getPreferredSize(c);
		return new Dimension(size.height, size.width);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		Dimension size = super.getMinimumSize(c);
		return new Dimension(size.height, size.width);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		Dimension size = super.getMaximumSize(c);
		return new Dimension(size.height, size.width);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JLabel label = (JLabel) c;
		String text = label.getText();
		Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
		if (icon == null && text == null)
			return;

		FontMetrics fm = g.getFontMetrics();
		paintViewInsets = c.getInsets(paintViewInsets);
		paintViewR.x = paintViewInsets.left;
		paintViewR.y = paintViewInsets.top;
		// The view is laid out in the turned coordinates, so its width is the label's height.
		paintViewR.width = c.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);
		paintViewR.height = c.getWidth() - (paintViewInsets.left + paintViewInsets.right);
		paintIconR.setBounds(0, 0, 0, 0);
		paintTextR.setBounds(0, 0, 0, 0);

		// The text may come back clipped to fit the view width, which is the label's height.
		String clippedText = layoutCL(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

		Graphics2D g2 = (Graphics2D) g;
		AffineTransform transform = g2.getTransform();
		// Rotating by -90° and then translating by -height maps a laid-out point (x, y) to (y,
		// height - x), so the text starts at the bottom and reads upwards.
		g2.rotate(-Math.PI / 2);
		g2.translate(-c.getHeight(), 0);

		if (icon != null)
			icon.paintIcon(c, g2, paintIconR.x, paintIconR.y);
		if (text != null) {
			int textX = paintTextR.x;
			// Text is drawn at its baseline, one ascent below the top of its rectangle.
			int textY = paintTextR.y + fm.getAscent();
			if (label.isEnabled())
				paintEnabledText(label, g2, clippedText, textX, textY);
			else
				paintDisabledText(label, g2, clippedText, textX, textY);
		}
		// Restores the transform so later painting on this Graphics is not turned.
		g2.setTransform(transform);
	}
}
