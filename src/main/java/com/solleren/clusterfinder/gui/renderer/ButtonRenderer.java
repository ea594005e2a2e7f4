/*
 * Draws every cell of a table column as a button with a fixed label and an optional icon, both set
 * at construction, and never reads the cell value. One instance paints every cell, and only its
 * colors change with selection.
 */
package com.solleren.clusterfinder.gui.renderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class ButtonRenderer extends JButton implements TableCellRenderer {

    private static final long serialVersionUID = 4639918393907110339L;
    private String buttonText;
    private Icon buttonIcon;


    public ButtonRenderer(String buttonText){
        super();
        // Making the button opaque ensures that the background color set in the render method is
        // actually filled.
        setOpaque(true);
        this.buttonText = buttonText;
    }

    public ButtonRenderer(String buttonText,Icon buttonIcon){
        super();
        setOpaque(true);
        this.buttonText = buttonText;
        this.buttonIcon = buttonIcon;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected){
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }else {
            setForeground(table.getForeground());
            // Unselected cells use the look-and-feel's button background instead of the table's,
            // so they look like real buttons.
            setBackground(UIManager.getColor("Button.background"));
        }

        setText(buttonText);
        if (buttonIcon!=null)
            setIcon(buttonIcon);

        return this;
    }
}
