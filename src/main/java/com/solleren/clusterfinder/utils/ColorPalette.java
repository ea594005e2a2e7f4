/*
 * Chooses display colors by index or for data files. Index lookups wrap around a fixed palette.
 * File assignment keeps each file's stored color, gives every other file the first unused of
 * twelve paired colors and writes that color back to the file. The paired colors also serve as the
 * fallback when a file has neither a mapped nor a stored color.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.gui.plot.PlotModel;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ColorPalette {

    private static final Color[]  defaultPalette = {
            Color.black,
            Color.red,
            Color.green,
            Color.blue,
            Color.orange,
            Color.cyan,
            Color.magenta,
            Color.pink
    };

    /**
     * Twelve opaque colors. fallbackPalette refers to this same array.
     */
    public static final Color[] pairedColors = new Color[]{
            new Color(166, 206, 227),
            new Color(31,  120, 180),
            new Color(178, 223, 138),
            new Color(51,  160, 44),
            new Color(251, 154, 153),
            new Color(227, 26,  28),
            new Color(253, 191, 111),
            new Color(255, 127, 0),
            new Color(202, 178, 214),
            new Color(106, 61,  154),
            new Color(255, 255, 153),
            new Color(177, 89,  40)
    };

    private static final Color[] fallbackPalette = pairedColors;

    /**
     * Expects a non-negative index and wraps it around PlotModel.colors. With eight colors, index
     * 19 becomes 19 - 2*8 = 3.
     */
    public static Color getPaletteColor(final int index) {
        int paletteIndex = index;
        if (paletteIndex < PlotModel.colors.length) {
            return PlotModel.colors[paletteIndex];
        }
        paletteIndex = paletteIndex - (Math.floorDiv(index, PlotModel.colors.length) * PlotModel.colors.length);
        return PlotModel.colors[paletteIndex];
    }

    /**
     * Uses the same wraparound over the twelve paired colors, so index 13 becomes 13 - 1*12 = 1.
     */
    public static Color getPairedColor(final int index) {
        int paletteIndex = index;
        if (paletteIndex < fallbackPalette.length) {
            // color below threshold
        } else {
            // need number to divide
            paletteIndex = paletteIndex - (Math.floorDiv(index, fallbackPalette.length) * fallbackPalette.length);
        }
        if (fallbackPalette[paletteIndex] == null) {
            return fallbackPalette[0];
        }
        return fallbackPalette[paletteIndex];
    }

    /**
     * Returns the first paired color not in usedColors, compared by Color.equals on RGB and alpha.
     * Once all twelve are used, it wraps by the used count, so 12 used colors give index 0 and 13
     * give index 1.
     */
    public static Color nextUnusedColor(final Collection<Color> usedColors) {
        for (int i = 0; i < fallbackPalette.length; i++) {
            if (fallbackPalette[i] == null) {
                continue;
            }
            if (!usedColors.contains(fallbackPalette[i])) {
                return fallbackPalette[i];
            }
        }
        return getPairedColor(usedColors.size());
    }

    /**
     * Makes two passes in input order. The first keeps the stored color of every non-null file
     * that has one. The second gives each remaining file nextUnusedColor and stores it on the file
     * with setColor. Because stored colors are all collected first, new colors avoid every stored
     * one, not only those earlier in the list. A file listed twice is assigned once, and files
     * with equal stored colors share them.
     */
    public static Map<DataFile, Color> assignFileColors(final Collection<DataFile> dataFiles) {
        Map<DataFile, Color> assigned = new LinkedHashMap<>();
        if (dataFiles == null || dataFiles.isEmpty()) {
            return assigned;
        }
        Set<Color> usedColors = new HashSet<>();
        for (DataFile dataFile : dataFiles) {
            if (dataFile != null && dataFile.getColor() != null) {
                Color color = new Color(dataFile.getColor());
                assigned.put(dataFile, color);
                usedColors.add(color);
            }
        }
        for (DataFile dataFile : dataFiles) {
            if (dataFile == null || assigned.containsKey(dataFile)) {
                continue;
            }
            Color next = nextUnusedColor(usedColors);
            dataFile.setColor(next.getRGB());
            assigned.put(dataFile, next);
            usedColors.add(next);
        }
        return assigned;
    }

    /**
     * Resolves in this order: the map's color, then the file's stored RGB, then the paired color
     * at fallbackIndex.
     */
    public static Color colorOf(final DataFile dataFile, final Map<DataFile, Color> fileColors, final int fallbackIndex) {
        Color color = fileColors != null ? fileColors.get(dataFile) : null;
        if (color != null) {
            return color;
        }
        if (dataFile != null && dataFile.getColor() != null) {
            return new Color(dataFile.getColor());
        }
        return getPairedColor(fallbackIndex);
    }

    public static Color withTransparency(final Color swatch) {
        // Keeps the RGB channels and sets alpha to 0.3, which Color stores as 77 out of 255.
        return new Color(swatch.getRed()/255f, swatch.getGreen()/255f, swatch.getBlue()/255f, 0.3f);
    }

}
