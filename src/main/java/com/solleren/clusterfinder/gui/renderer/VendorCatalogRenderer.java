/*
 * Renders a VendorCompoundReference as an HTML link showing its catalog id, and opens its catalog
 * URL in the desktop browser when clicked. The instance must also be added to the table as a mouse
 * and mouse-motion listener. mouseMoved and mouseExited keep the hovered cell in row, col and
 * isRollover, and the render method reads those fields to underline the hovered link. Only cells
 * whose hover state changes are repainted.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.VendorCompoundReference;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/*
 *  Implement a renderer with a Hyperlink component
 */
public class VendorCatalogRenderer extends DefaultTableCellRenderer
        implements MouseListener, MouseMotionListener {

    private static final long serialVersionUID = -3733811696307490178L;

    /**
     * This hover state is shared between the listener methods and the render method, and
     * mouseExited resets row and col to -1.
     */
    private boolean isRollover = false;
    private int row;
    private int col;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {

        // Here hasFocus is passed through, so the focused cell keeps its focus border.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // A null value shows as an empty cell, and any other non-reference value keeps the default
        // text.
        if (value == null) {
            setText("");
            return this;
        }

        if (value instanceof VendorCompoundReference) {
            VendorCompoundReference reference = (VendorCompoundReference) value;
            // The anchor sits inside an html label, so it is only styled text, and opening it is
            // done by mouseClicked.
            String link = "<A HREF=\"" + reference.getCatalogUrl()+ "\">" + reference.getCatalogId() +
                    "</A>";

            // The link is underlined and blue only on the hovered cell when the table is not
            // editing. It is blue when focused and black otherwise.
            if (!table.isEditing() && this.row == row && this.col == column && this.isRollover) {
                setText("<html><u>" + "<font color='blue'>" + link);
            } else if (hasFocus) {
                setText("<html>" + "<font color='blue'>" + link);
            } else {
                setText("<html>" + "<font color='black'>" + link);
            }
        }
        return this;
    }

    public void mouseClicked(MouseEvent e) {
        // This only works when registered on a JTable, because the event source is cast to one.
        JTable table = (JTable) e.getSource();
        Point pt = e.getPoint();
        int col = table.columnAtPoint(pt);
        int row = table.rowAtPoint(pt);
        Object value;
        String link = "";

        try {
            // Exceptions, such as a click outside any cell giving -1 indices or a null cell value,
            // are swallowed and leave link empty.
            value = table.getValueAt(row, col);
            // Reference cells open their catalog URL, and any other cell's toString text is tried
            // as a URL.
            if (VendorCompoundReference.class.isAssignableFrom(value.getClass())) {
                link = ((VendorCompoundReference) value).getCatalogUrl();
            } else {
                link = value.toString();
            }
        } catch (Exception ex) {
        }

        try {
            // An empty or malformed string ends here with no action, and any failure to launch the
            // browser is ignored.
            URL url = new URL(link);
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(url.toURI());
                }
            } catch (Exception ex) {
            }
        } catch (MalformedURLException ex) {
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
        JTable table = (JTable) e.getSource();
        // The last hovered cell is repainted before it is forgotten, so its underline goes away.
        table.repaint(table.getCellRect(row, col, false));
        row = -1;
        col = -1;
        isRollover = false;
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        JTable table = (JTable) e.getSource();
        Point pt = e.getPoint();
        // The previous hover position is kept so that the cell the pointer left can be repainted
        // too.
        int prev_row = row;
        int prev_col = col;
        boolean prev_isRollover = isRollover;

        row = table.rowAtPoint(pt);
        col = table.columnAtPoint(pt);
        isRollover = true;

        // nothing changed, skip the repaint
        if (row == prev_row && col == prev_col && isRollover == prev_isRollover) {
            return;
        }

        if (!isRollover && !prev_isRollover) {
            return;
        }

        Rectangle repaintRect;
        // The new and old cells are repainted in one call through the union of their rectangles.
        // For example, moving from row 4, column 1 to row 4, column 2 repaints the two
        // side-by-side cells.
        if (isRollover) {
            repaintRect = table.getCellRect(row, col, false);
            if (prev_isRollover) {
                repaintRect = repaintRect.union(table.getCellRect(
                        prev_row, prev_col, false));
            }
        } else {
            repaintRect = table.getCellRect(prev_row, prev_col, false);
        }
        // repaint the updated region
        table.repaint(repaintRect);

    }

}
