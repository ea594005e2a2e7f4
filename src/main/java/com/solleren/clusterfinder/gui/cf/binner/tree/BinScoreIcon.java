/*
 * Draws a square icon: the "bin" image with a filled circle in its lower-right quarter whose
 * colour moves from red toward green as the score rises. paintIcon shifts a copy of the graphics
 * to the icon's position and passes it to drawIcon. drawIcon refreshes colorValueDistance before
 * scoreColor reads it. The score is divided by 100 and cubed, so a 0–100 score gives a fraction
 * from 0 to 1, and low and middle scores stay close to red.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BinScoreIcon implements Icon {
	private int size;
	private double score;
	private Color lowColor = Color.RED;
	private Color highColor = Color.GREEN;
	/**
	 * Sum of the per-channel gaps between lowColor and highColor. For red to green this is 255 +
	 * 255 + 0 = 510, which is the number of one-unit steps needed to get from one colour to the
	 * other.
	 */
	private int colorValueDistance;

	public BinScoreIcon(final int size, final double score) {
		this.size = size;
		this.score = score;
	}

	@Override
	public void paintIcon(final Component comp, final Graphics graphics, final int x, final int y) {
		Graphics translated = graphics.create();
		translated.translate(x, y);
		drawIcon(translated);
		translated.dispose();
	}

	public void drawIcon(final Graphics graphics) {
		computeColorDistance();
		Graphics2D g2 = (Graphics2D) graphics.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The cast needs loadSizedIcon to return an ImageIcon, or it throws ClassCastException.
		// The image is drawn at 0,0 because the graphics were already translated.
		Image myBaseImage = ((ImageIcon) SwingComponents.loadSizedIcon("bin", size)).getImage();
		g2.drawImage(myBaseImage, 0, 0, null);
		// Now draw the score indicator
		g2.setColor(scoreColor(score / 100));
		// The circle covers the lower-right quarter of the icon. With size 16 it is drawn at (8,8)
		// and is 8 by 8.
		g2.fillOval(size / 2, size / 2, size / 2, size / 2);
		g2.setColor(Color.BLACK);
		g2.drawArc(size / 2, size / 2, size / 2, size / 2, 0, 360);
		g2.dispose();
	}

	private void computeColorDistance() {
		int lowR = lowColor.getRed();
		int lowG = lowColor.getGreen();
		int lowB = lowColor.getBlue();

		int highR = highColor.getRed();
		int highG = highColor.getGreen();
		int highB = highColor.getBlue();

		this.colorValueDistance = Math.abs(lowR - highR);
		this.colorValueDistance += Math.abs(lowG - highG);
		this.colorValueDistance += Math.abs(lowB - highB);
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	private Color scoreColor(final double fraction) {
		double distance = colorValueDistance;
		// Example with score 50: 0.5³ × 510 = 63.75, which rounds to 64 steps. A score above 100
		// gives more steps than the distance, and the extra steps do nothing once the colour
		// equals highColor. A negative score gives a negative count, so the colour stays lowColor.
		int step = (int) Math.round(distance * Math.pow(fraction, 3));

		int curR = lowColor.getRed();
		int curG = lowColor.getGreen();
		int curB = lowColor.getBlue();
		// Each step moves the channel with the largest remaining gap one unit toward highColor,
		// and ties go to red first. From red toward green, red and green take turns, so 64 steps
		// give (223,32,0).
		for (int i = 0; i < step; ++i) {
			int rDiff = curR - highColor.getRed();
			int gDiff = curG - highColor.getGreen();
			int bDiff = curB - highColor.getBlue();
			if (Math.abs(rDiff) >= Math.abs(gDiff) && Math.abs(rDiff) >= Math.abs(bDiff)) {
				curR = stepToward(curR, rDiff);
			} else if (Math.abs(gDiff) >= Math.abs(bDiff)) {
				curG = stepToward(curG, gDiff);
			} else {
				curB = stepToward(curB, bDiff);
			}
		}

		return new Color(curR, curG, curB);
	}

	/**
	 * stepDirection is current minus target. A negative value means the channel is below the
	 * target and goes up, and zero leaves it unchanged.
	 */
	private int stepToward(final int color, final int stepDirection) {
		if (stepDirection < 0)
			return color + 1;
		else if (stepDirection > 0)
			return color - 1;
		return color;
	}
}
