/*
 * Table cell renderer that shows an AssayMethod by its method name and, on every call, applies the
 * style of the font given at construction through SwingComponents.applyFontAndColor.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FontAssayMethodRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 5612932097675053930L;

    private Font font;

    public FontAssayMethodRenderer(Font font){
        this.font=font;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rows, int columns) {
        super.getTableCellRendererComponent(table, value, isSelected, false, rows, columns);
        // This runs after the default renderer call, which sets the table's font on this
        // component. Only the stored font's style is handed over, with null as the second
        // argument.
        SwingComponents.applyFontAndColor(this, null, font.getStyle());
        if (value instanceof AssayMethod){
                AssayMethod assayMethod = (AssayMethod) value;
                setText(assayMethod.getMethodName());
        }
        return this;
    }

}
