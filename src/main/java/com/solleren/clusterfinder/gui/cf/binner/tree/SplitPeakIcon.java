/*
 * Paints the wrapped icon first. Then, on a copy of the graphics, it draws a red shape with a dark
 * grey outline, made of two side-by-side upward triangles, in the top-right corner. The icon's
 * width and height are those of the wrapped icon.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/**
 * An icon decorator to display a "split peak" marker on top of another icon.
 */
public class SplitPeakIcon implements Icon
{
    private static final Color markerColor = Color.RED;
    private static final Color outlineColor = Color.DARK_GRAY;
    private static final int markerSize = 10;

    // marker is made up of two triangles separated by markerHalfWidth
    private static final double markerWidth = 4;
    /**
     * The second triangle starts markerWidth + markerHalfWidth = 6 to the right of the first,
     * leaving a gap of 2. The pair spans 10 pixels, matching markerSize.
     */
    private static final double markerHalfWidth = 2;
    private final Icon baseIcon;

    public SplitPeakIcon(Icon baseIcon)
    {
        this.baseIcon = baseIcon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        baseIcon.paintIcon(c, g, x, y);

        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The left edge is width minus markerSize minus 1. For a 24-pixel icon at x = 0 the marker
        // spans 13 to 23, one pixel in from the right and top edges.
        Path2D marker = createMarkerPath(x + getIconWidth() - markerSize - 1, y + 1);

        g2d.setColor(markerColor);
        g2d.fill(marker);
        g2d.setColor(outlineColor);
        g2d.draw(marker);
        g2d.dispose();
    }

    private Path2D createMarkerPath(int left, int top)
    {
        double x1 = left;
        double x2 = left + markerWidth + markerHalfWidth;
        double y1 = top;
        double y2 = top + markerSize;

        Path2D.Double marker = new Path2D.Double();
        addTriangle(marker, x1, y1, y2);
        addTriangle(marker, x2, y1, y2);
        return marker;
    }

    /**
     * Base runs along bottom from left to left + markerWidth with the apex centred on top.
     * closePath ends each triangle as its own subpath, so both are filled and outlined separately.
     */
    private void addTriangle(Path2D path, double left, double top, double bottom)
    {
        double right = left + markerWidth;
        double center = left + markerWidth / 2;

        path.moveTo(left, bottom);
        path.lineTo(center, top);
        path.lineTo(right, bottom);
        path.closePath();
    }

    @Override
    public int getIconWidth()
    {
        return baseIcon.getIconWidth();
    }

    @Override
    public int getIconHeight()
    {
        return baseIcon.getIconHeight();
    }

}
