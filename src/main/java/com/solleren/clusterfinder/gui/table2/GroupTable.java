/*
 * Table for a GroupTableModel whose header rows expand or collapse on a mouse click and are drawn
 * bold on a highlight background. Row sorting is kept off so view rows follow the model's group
 * order, and each click maps the view row to a model row before asking the model whether it can be
 * toggled. During a toggle thf is detached from the table and then reattached.
 */
package com.solleren.clusterfinder.gui.table2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableCellRenderer;

/**
 *
 * Implements grouping functionality, using the GroupTableModel
 *
 */
public class GroupTable extends BaseTable {

    private static final long serialVersionUID = 1L;
    private static final Color HIGHLIGHT_COLOR = new Color(224, 236, 255);

    public GroupTable() {

        this.setAutoCreateRowSorter(false);

        this.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                int viewRow = rowAtPoint(e.getPoint());

                // Clicks below the last row give -1 and are ignored.
                if (viewRow < 0) {
                    return;
                }

                if (getModel() instanceof GroupTableModel) {

                    GroupTableModel model = (GroupTableModel) getModel();

                    int modelRow = convertRowIndexToModel(viewRow);
                    if (!model.isExpandableRow(modelRow)) {
                        return;
                    }

                    toggleGroupRow(model, modelRow);
                }

            }
        });
    }

    /**
     * The automatic row sorter always stays off.
     */
    @Override
    public void setAutoCreateRowSorter(boolean sorter) {
        // Whatever value is passed, false is forwarded, so the constructor call and any later call
        // leave sorting disabled.
        super.setAutoCreateRowSorter(false);
    }

    @Override
    public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {

        Component c = super.prepareRenderer(renderer, row, column);

        if (c != null && getModel() instanceof GroupTableModel) {
            // bold the row for the row-group headers

            boolean rowSelected = isRowSelected(row);
            // Selected rows keep the renderer's selection colors, header or not.
            if (rowSelected) {
                return c;
            }

            // convert back to model index
            int modelRow = convertRowIndexToModel(row);

            if (((GroupTableModel) getModel()).isHeaderRow(modelRow)) {

                c.setBackground(HIGHLIGHT_COLOR);

                Font font = c.getFont();
                if (font != null) {
                    c.setFont(font.deriveFont(Font.BOLD));
                }
            } else if (HIGHLIGHT_COLOR.equals(c.getBackground())) {
                c.setBackground(row % 2 == 0 ? ALTERNATE_ROW_COLOR : WHITE_COLOR);
            }
            return c;
        }
        return c;
    }

    private void toggleGroupRow(GroupTableModel model, int modelRow) {

        if (thf != null) {
            // detach from the table while the model rebuilds its rows
            thf.setTable(null);
        }

        model.toggleGroup(modelRow);

        if (thf != null) {
            // reattach after the rows were rebuilt
            thf.setTable(this);
        }
    }
}
