/*
 * Renders a TaskState cell as a color bar filling the whole cell, with the state's text drawn on
 * top. It copies the colors and font the table would give a plain cell, and shows a null cell as
 * empty.
 */
package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.task.TaskState;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class StatusRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -5544902245271268974L;

    public StatusRenderer(){
        super();
        // Centering the text in both directions places the label over the icon, so it sits on the
        // color bar.
        setHorizontalTextPosition(JLabel.CENTER);
        setVerticalTextPosition(JLabel.CENTER);
        setText(null);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rows, int columns) {
        // Take the row colors and font the table would use for a plain cell
        DefaultTableCellRenderer border = new DefaultTableCellRenderer();
        Component cellComp = table.prepareRenderer(border, rows, columns);
        setForeground(cellComp.getForeground());
        setBackground(cellComp.getBackground());
        setFont(cellComp.getFont());

        // The text, icon and tooltip are all cleared because this single instance is reused for
        // every cell and would otherwise keep the previous cell's bar.
        if (value==null){
            setText(null);
            setToolTipText(null);
            setIcon(null);
            return this;
        }

        if (value instanceof TaskState){
            Color color = null;
            TaskState taskState = (TaskState) value;

            // Each listed state maps to one bar color. Any other state leaves color null, so the
            // cell shows text only.
            if (taskState.equals(TaskState.WAITING))
                color = Color.YELLOW;
            if (taskState.equals(TaskState.PROCESSING))
                color = Color.GREEN;
            if (taskState.equals(TaskState.ERROR))
                color = Color.RED;
            if (taskState.equals(TaskState.CANCELED))
                color = Color.ORANGE;
            if (taskState.equals(TaskState.FINISHED))
                color = Color.LIGHT_GRAY;

            // The bar is sized to the current column width and this row's height so that it covers
            // the cell.
            int w =  table.getColumnModel().getColumn(columns).getWidth();
            int h = table.getRowHeight(rows);
            // The icon's background color is chosen by row parity: rows 0, 2, 4 get
            // ALTERNATE_ROW_COLOR, and odd rows get WHITE_COLOR.
            Color rowColor = rows % 2 == 0? BaseTable.ALTERNATE_ROW_COLOR: BaseTable.WHITE_COLOR;

            if (color!=null)
                setIcon(new ColorBarIcon(w, h, color,rowColor));
            else
                setIcon(null);
            // The visible text uses toString, while the tooltip shows the enum constant name.
            setText(taskState.toString());
            setToolTipText(taskState.name());

        }

        return this;
    }
}
