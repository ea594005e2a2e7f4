/*
 * Paints numeric correlation cells as formatted text on a background shaded between two colours.
 * The constructor fixes the colour pair, an exponential scale and a -1 to 1 range, and caches the
 * summed channel distance between the two colours. getTableCellRendererComponent sends each Double
 * cell through interpolateColor, which walks from the low colour toward the high colour in unit
 * steps whose count depends on where the value sits in the range. One panel and one label are
 * reused for every cell.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.gui.plot.ColorScheme;
import com.solleren.clusterfinder.gui.plot.ScaleType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CorrelationCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 3137306651508731235L;

    /**
     * Every call returns this same panel, with the label filling its centre.
     */
    private final JPanel panel = new JPanel();
    public JLabel label = new JLabel();

    private Color lowValueColor;
    private Color highValueColor;
    private ScaleType colorScale;
    private int colorValueDistance; //summed channel difference between low and high colour

    private double rangeMax;
    private double rangeMin;

    private final Font FONT = new JLabel().getFont();

    public CorrelationCellRenderer() {

        lowValueColor = ColorScheme.YELLOW_RED.getLowValueColor();
        highValueColor = ColorScheme.YELLOW_RED.getHighValueColor();
        colorScale = ScaleType.EXPONENTIAL;

        // Must run after both colours are assigned, since colorSteps scales this cached distance
        // to get the step count.
        computeColorDistance();

        // Bounds of the colour ratio: a value of 0 sits halfway and gives ratio 0.5, while 1 gives
        // ratio 1 and the full high colour.
        rangeMin = -1;
        rangeMax = 1;

        this.panel.setLayout(new BorderLayout(0, 0));

        this.label.setHorizontalAlignment(SwingConstants.CENTER);
        this.label.setOpaque(true);

        //set up inner font
        int newSize = (int) Math.round(FONT.getSize() * 1.2);
        Font highlightFont = new Font("Courier", Font.BOLD, newSize);
        this.label.setFont(highlightFont);

        panel.add(label, BorderLayout.CENTER);
    }

    private void computeColorDistance() {

        int r1 = lowValueColor.getRed();
        int g1 = lowValueColor.getGreen();
        int b1 = lowValueColor.getBlue();

        int r2 = highValueColor.getRed();
        int g2 = highValueColor.getGreen();
        int b2 = highValueColor.getBlue();

        colorValueDistance = Math.abs(r1 - r2);
        colorValueDistance += Math.abs(g1 - g2);
        colorValueDistance += Math.abs(b1 - b2);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Only values whose class is exactly Double get new text and a new background.
        if (value.getClass().equals(Double.class)) {

            label.setText(ClusterFinderConfiguration.getPpmFormat().format(value));

            label.setBackground(interpolateColor((Double) value, rangeMin, rangeMax));

        }

        return panel;
    }

    /**
     * Starts at the low colour and spends each step on whichever channel is furthest from the high
     * colour, taking red, then green, on ties. Each step shrinks the summed difference by one, so
     * colorValueDistance steps land exactly on the high colour. Extra steps leave every channel
     * unchanged, so values above max saturate. Alpha 200 keeps the fill slightly translucent.
     */
    private Color interpolateColor(double value, double min, double max) {
        int colorSteps = colorSteps((value - min) / (max - min));

        int r = lowValueColor.getRed();
        int g = lowValueColor.getGreen();
        int b = lowValueColor.getBlue();

        int rDiff;
        int gDiff;
        int bDiff;

        for (int i = 0; i < colorSteps; i++) {
            rDiff = r - highValueColor.getRed();
            gDiff = g - highValueColor.getGreen();
            bDiff = b - highValueColor.getBlue();

            if (Math.abs(rDiff) >= Math.abs(gDiff) && Math.abs(rDiff) >= Math.abs(bDiff)) {
                r = stepChannel(r, rDiff);
            } else if (Math.abs(gDiff) >= Math.abs(bDiff)) {
                g = stepChannel(g, gDiff);
            } else {
                b = stepChannel(b, bDiff);
            }
        }

        return new Color(r, g, b, 200);

    }

    /**
     * Moves one unit toward the target channel; diff is current minus target, so a negative diff
     * means the channel must increase.
     */
    private int stepChannel(int color, int diff) {
        if (diff < 0) {
            return color + 1;
        } else if (diff > 0) {
            return color - 1;
        } else {
            return color;
        }
    }

    /**
     * Example: with a distance of 300, a ratio of 0.5 and an exponent of 2, round(300 × 0.25)
     * gives 75 steps. A larger exponent keeps mid-range values nearer the low colour.
     */
    private int colorSteps(double ratio) {
        return (int) Math.round(colorValueDistance * Math.pow(ratio, colorScale.getValue()));
    }

}
