package com.solleren.clusterfinder.gui.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * Renders numbers in one shared JTextPane so their decimal points line up on a single decimal tab
 * stop 40 points from the left.
 */
public class DoubleValueRenderer implements TableCellRenderer {



    /**
     * The size of the TabStop = tab size
     */
    protected static final float tabStopSize = 40;

    /**
     * The alignment to set on the tab
     */
    protected static final int tabAlignment = TabStop.ALIGN_DECIMAL;

    /**
     * The character to fill for a tab
     */
    protected static final int tabLeader = TabStop.LEAD_NONE;


    /**
     * Cached SimpleAttributeSet
     */
    protected static final SimpleAttributeSet paragraphAttributes = new SimpleAttributeSet();

    /**
     * Cached TabStop
     */
    protected static final TabStop tabStop = new TabStop(tabStopSize, tabAlignment, tabLeader);

    /**
     * Cached TabSet
     */
    protected static final TabSet tabSet = new TabSet(new TabStop[] { tabStop });


    /**
     * Cached StyledDocument
     */
    protected StyledDocument document;

    /**
     * Cached JTextPane
     */
    protected JTextPane textPane;


    public DoubleValueRenderer() {
        document = new DefaultStyledDocument();
        textPane = new JTextPane(document);

        // Align the values on their decimal point
        StyleConstants.setTabSet(paragraphAttributes, tabSet);
        textPane.setParagraphAttributes(paragraphAttributes, false);




    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Values must be Double or null, as the cast shows. Null, zero and NaN all render as a
        // lone tab, which gives a blank cell.
        if ((value==null) || (((Double) value)==0) || (Double.isNaN((Double)value))){
            textPane.setText("\t");
        }else{
            // The leading tab moves the number to the decimal tab stop, so "12.5" and "3.25" end
            // up with their points in the same column.
            textPane.setText("\t"+ value.toString());
        }

        // Selection and focus are not reflected; the same pane is returned for every cell.
        return textPane;
    }
}
