/*
 * List cell renderer that shows an AssayMethod by its method name and a null entry as empty text,
 * while other value types keep the default renderer's text.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.AssayMethod;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class AssayMethodCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -8522242863352794025L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int row, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, row, isSelected, cellHasFocus);
        // Null is grouped with AssayMethod so that both reach the setText below, and null ends up
        // as the empty string.
        if  (value instanceof AssayMethod || value==null){
            String text="";
            if (value!=null)
                text = ((AssayMethod) value).getMethodName();
            setText(text);
        }
        return this;
    }

}
