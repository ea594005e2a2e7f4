/*
 * Shows one chosen field of a CompoundIdentity in a table column, and for the database-id field
 * draws the id as an HTML link that opens in the desktop browser when clicked. The same instance
 * must also be added to the table as a mouse and mouse-motion listener. mouseMoved and mouseExited
 * record the cell under the pointer in row, col and isRollover, and the render method reads those
 * fields to underline the hovered link. Each change of hover cell repaints only the affected
 * cells, so the render method runs again just for them.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;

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
public class CompoundIdRenderer extends DefaultTableCellRenderer
        implements MouseListener, MouseMotionListener {

    private static final long serialVersionUID = -7560387119374843056L;

    /**
     * Fixed per column, this selects which CompoundIdentity getter supplies the cell text and
     * whether clicks open the primary link.
     */
    private CompoundIdentityField idField;

    /**
     * These fields hold the cell under the pointer, and -1 means no cell, which is the value
     * mouseExited sets again.
     */
    private int row = -1;
    private int col = -1;
    private boolean isRollover = false;

    public CompoundIdRenderer(CompoundIdentityField idField) {
        super();
        this.idField = idField;
    }

    /*
     *  Use the colors and link text to render the link label
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Unlike most renderers here, hasFocus is passed through, so the focused cell keeps its
        // focus border.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String link = "";

        // A null value gives an empty cell and skips all the field checks below.
        if (value == null) {
            setText("");
            return this;
        }

        if (value instanceof CompoundIdentity) {

            // The field checks are independent ifs, and only the one matching idField sets the
            // text. An unlisted field leaves the default toString text from the call above.
            if (idField.equals(CompoundIdentityField.NAME))
                setText(((CompoundIdentity) value).getName());
            if (idField.equals(CompoundIdentityField.COMMON_NAME))
                setText(((CompoundIdentity) value).getCommonName());
            if (idField.equals(CompoundIdentityField.SYS_NAME))
                setText(((CompoundIdentity) value).getSysName());
            if (idField.equals(CompoundIdentityField.CLASS_NAME))
                setText(((CompoundIdentity) value).getClassName());
            if (idField.equals(CompoundIdentityField.DB_ID)) {
                // When the primary id is empty, link stays empty and the cell gets only the
                // opening html and font tags, so it shows blank.
                if (!((CompoundIdentity) value).getPrimaryDatabaseId().isEmpty())
                    link = "<A HREF=\"" + ((CompoundIdentity) value).getPrimaryLinkAddress() + "\">" + ((CompoundIdentity) value).getPrimaryDatabaseId() +
                            "</A>";
                // The link is underlined and blue only on the cell the listener last marked as
                // hovered, and never while the table is editing. A focused cell is blue and any
                // other cell is black.
                if (!table.isEditing() && this.row == row && this.col == column && this.isRollover) {
                    setText("<html>" + "<u><font color='blue'>" + link);
                } else if (hasFocus) {
                    setText("<html>" + "<font color='blue'>" + link);
                } else {
                    setText("<html>" + "<font color='black'>" + link);
                }
            }
            if (idField.equals(CompoundIdentityField.FORMULA))
                setText(((CompoundIdentity) value).getFormula());
            if (idField.equals(CompoundIdentityField.SMILES))
                setText(((CompoundIdentity) value).getSmiles());

        }
        return this;
    }

    /*
     *  Invoke the hyperlink link in the default browser
     */
    public void mouseClicked(MouseEvent e) {
        // The event source is cast to JTable, so this listener only works when added to a table.
        JTable table = (JTable) e.getSource();
        Point pt = e.getPoint();
        int col = table.columnAtPoint(pt);
        int row = table.rowAtPoint(pt);
        Object value;
        String link = "";

        try {
            // Any failure here is swallowed and leaves link empty. Examples are a point outside
            // all cells, where rowAtPoint or columnAtPoint give -1, or a null cell value.
            value = table.getValueAt(row, col);
            // In the database-id column a click opens the compound's primary link address. In any
            // other column the cell's toString text is tried as a URL.
            if (CompoundIdentity.class.isAssignableFrom(value.getClass()) && idField.equals(CompoundIdentityField.DB_ID))
                link = ((CompoundIdentity) value).getPrimaryLinkAddress();
            else
                link = value.toString();
        } catch (Exception ex) {
        }

        try {
            // An empty or malformed string throws MalformedURLException here, so the click does
            // nothing, and browser launch failures are ignored as well.
            URL url = new URL(link);
            try {
                if (Desktop.isDesktopSupported())
                    Desktop.getDesktop().browse(url.toURI());
            } catch (Exception ex) { // Nothing we can do
            }
        } catch (MalformedURLException ex) {
        }
    }

    public void mouseExited(MouseEvent e) {
        JTable table = (JTable) e.getSource();
        // The last hovered cell is repainted before the state is cleared, so its underline
        // disappears.
        table.repaint(table.getCellRect(row, col, false));
        row = -1;
        col = -1;
        isRollover = false;
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void mouseMoved(MouseEvent e) {
        JTable table = (JTable) e.getSource();
        Point pt = e.getPoint();
        // The previous hover cell is kept so that both the cell the pointer left and the one it
        // entered can be repainted.
        int prevrow = row;
        int prevcol = col;
        boolean prev_isRollover = isRollover;

        row = table.rowAtPoint(pt);
        col = table.columnAtPoint(pt);
        isRollover = true;

        // Moving within the same cell causes no repaint.
        if (row == prevrow && col == prevcol && isRollover == prev_isRollover)
            return;
        if (!isRollover && !prev_isRollover)
            return;

        Rectangle repaintRec;
        // The new and old cell rectangles are joined into one repaint. For example, moving from
        // row 2 to row 3 in one column repaints both stacked cells, while a jump from row 0 to row
        // 5 repaints rows 0 through 5.
        if (isRollover) {
            repaintRec = table.getCellRect(row, col, false);
            if (prev_isRollover)
                repaintRec = repaintRec.union(table.getCellRect(prevrow, prevcol, false));
        } else {
            repaintRec = table.getCellRect(prevrow, prevcol, false);
        }
        table.repaint(repaintRec);
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }
}
