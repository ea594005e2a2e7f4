/*
 * Draws a spectrum image with a coloured dot in its lower-right quarter whose colour runs from red
 * to green as the score rises. paintIcon moves the origin to the icon position and calls
 * paintScore. paintScore first sums the per-channel distance between the two end colours, then
 * picks the dot colour by walking the start colour toward the end colour one unit at a time. The
 * number of steps grows with the cube of score/100.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

public class QualityScoreIcon implements Icon
{
    private int size;
    private double score;
    private Color startColor = Color.RED;
    private Color endColor = Color.GREEN;
    /**
     * Sum of the absolute red, green and blue differences between start and end colour, 255 + 255
     * + 0 = 510 for red to green. It is recomputed at the start of each paint.
     */
    private int colorValueDistance;

    public QualityScoreIcon(int size, double score)
    {
        this.size = size;
        this.score = score;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // paintScore draws at 0,0, so the origin is moved to the icon position first.
        Graphics translated = g.create();
        translated.translate(x, y);
        paintScore(translated);
        translated.dispose();
    }

    public void paintScore(Graphics g)
    {
        computeColorDistance();

        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Calls loadSizedIcon at the icon's size on every paint and requires the result to be an
        // ImageIcon. The dot covers the square from size/2 to size, for example pixels 8 to 16 at
        // size 16.
        g2d.drawImage(((ImageIcon) SwingComponents.loadSizedIcon("spectrumicon", size)).getImage(), 0, 0, null);
        g2d.setColor(interpolateColor(this.score / 100));
        g2d.fillOval(size / 2, size / 2, size / 2, size / 2);
        g2d.setColor(Color.BLACK);
        g2d.drawArc(size / 2, size / 2, size / 2, size / 2, 0, 360);
        g2d.dispose();
    }

    private void computeColorDistance()
    {
        int startRed = startColor.getRed();
        int startGreen = startColor.getGreen();
        int startBlue = startColor.getBlue();
        int endRed = endColor.getRed();
        int endGreen = endColor.getGreen();
        int endBlue = endColor.getBlue();

        colorValueDistance = Math.abs(startRed - endRed);
        colorValueDistance += Math.abs(startGreen - endGreen);
        colorValueDistance += Math.abs(startBlue - endBlue);
    }

    @Override
    public int getIconWidth()
    {
        return size;
    }

    @Override
    public int getIconHeight()
    {
        return size;
    }

    private Color interpolateColor(double ratio)
    {
        // Scales the total distance by ratio cubed, so low scores stay near red. At score 50,
        // round(510 × 0.125) = 64 steps alternate between red and green, because each step moves
        // the channel farthest from its target and ties go to red, then green; this gives (223,
        // 32, 0). Score 100 takes all 510 steps to pure green. A negative score gives a negative
        // count and stays red.
        int stepCount = (int) Math.round(this.colorValueDistance * Math.pow(ratio, 3));
        int colorRed = startColor.getRed();
        int colorGreen = startColor.getGreen();
        int colorBlue = startColor.getBlue();

        for (int currentStep = 0; currentStep < stepCount; currentStep++)
        {
            int deltaR = colorRed - endColor.getRed();
            int deltaG = colorGreen - endColor.getGreen();
            int deltaB = colorBlue - endColor.getBlue();

            if (Math.abs(deltaR) >= Math.abs(deltaG) && Math.abs(deltaR) >= Math.abs(deltaB))
            {
                colorRed = stepTowards(colorRed, deltaR);
            }
            else if (Math.abs(deltaG) >= Math.abs(deltaB))
            {
                colorGreen = stepTowards(colorGreen, deltaG);
            }
            else
            {
                colorBlue = stepTowards(colorBlue, deltaB);
            }
        }
        return new Color(colorRed, colorGreen, colorBlue);
    }

    /**
     * Delta is current minus target, so a negative delta raises the component and a positive one
     * lowers it. Zero leaves it unchanged, so steps beyond the end colour (scores above 100)
     * change nothing.
     */
    private int stepTowards(int component, int delta)
    {
        if (delta < 0)
        {
            return component + 1;
        }
        else if (delta > 0)
        {
            return component - 1;
        }
        else
        {
            return component;
        }
    }
}
