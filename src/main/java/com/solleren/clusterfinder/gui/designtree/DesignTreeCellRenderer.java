/*
 * Draws each design tree row with one reused DesignNodePanel, picking icon, font and text from the
 * wrapped factor or level. Fonts and selection colours are derived once in the constructor from
 * the look and feel. Each render call then overwrites the panel's state for the row being painted.
 * Rows whose node does not hold a DesignNode fall back to a plain default renderer.
 */
package com.solleren.clusterfinder.gui.designtree;

import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DesignTreeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = -9020174695074195094L;

    static final Icon factorIcon = SwingComponents.loadSizedIcon("factor", 32);
    static final Icon levelIcon = SwingComponents.loadSizedIcon("level", 24);
    static final Icon inactiveLevelIcon = SwingComponents.loadSizedIcon("level_inactive", 24);
    /**
     * Base for the derived fonts: the default JLabel font, not the Tree.font applied to the label
     * in the constructor.
     */
    private final Font FONT = new JLabel().getFont();
    private Font bigFont;
    private Font smallerFont;
    private Font smallFont;
    /**
     * Shared by every row; the tree paints the returned component at once, so one instance serves
     * all cells.
     */
    private final DesignNodePanel panel = new DesignNodePanel();
    private final DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
    private final Color selectionForeground, selectionBackground, textForeground, textBackground;

    /**
     * constructor
     */
    public DesignTreeCellRenderer() {
        super();
        Font defaultFont = UIManager.getFont("Tree.font");
        if (defaultFont != null) {
            panel.getLabel().setFont(defaultFont);
        }
        // Factor font: bold at 1.2 times the base size, so a 12 pt base gives 14.4 pt.
        float fontSizeIncrement = FONT.getSize() * (float) 1.2;
        this.bigFont = FONT.deriveFont(Font.BOLD, fontSizeIncrement);
        
        // Level font keeps the base size but forces plain style.
        this.smallerFont = FONT.deriveFont(Font.PLAIN, FONT.getSize());
        
        // Scales to 0.8 times the base size, so 12 pt becomes 9.6 pt.
        float fontSizeSmaller = FONT.getSize() * (float) 0.8;
        this.smallFont = FONT.deriveFont(Font.PLAIN, fontSizeSmaller);

        // A missing look-and-feel key yields null, which is read as false.
        Boolean paintFocus = (Boolean)UIManager.get("Tree.drawsFocusBorderAroundIcon");
        panel.getCheckBox().setFocusPainted((paintFocus != null) && paintFocus);

        selectionForeground = UIManager.getColor("Tree.selectionForeground");
        selectionBackground = UIManager.getColor("Tree.selectionBackground");
        textForeground = UIManager.getColor("Tree.textForeground");
        textBackground = UIManager.getColor("Tree.textBackground");
    }

    protected DesignNodePanel getPanel() {
        return panel;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,
            boolean expanded,boolean leaf,int row,boolean hasFocus) {

        // Only DefaultMutableTreeNode values holding a DesignNode get the custom panel; anything
        // else uses defaultRenderer.
        DesignNode designNode = null;
        if (value instanceof DefaultMutableTreeNode) {
            Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
            if (userObject instanceof DesignNode) {
                designNode = (DesignNode)userObject;
            }
        }
        if (designNode == null) {
            return defaultRenderer.getTreeCellRendererComponent(tree,
                    value,sel,expanded,leaf,row,hasFocus);
        }

        // Records which domain object this paint pass shows.
        panel.setUserObject(designNode.getUserObject());
        
        // Both panel and label get the colours, so the whole row follows the selection state.
        if (sel) {
            panel.setForeground(selectionForeground);
            panel.setBackground(selectionBackground);
            panel.getLabel().setForeground(selectionForeground);
            panel.getLabel().setBackground(selectionBackground);
        } else {
            panel.setForeground(textForeground);
            panel.setBackground(textBackground);
            panel.getLabel().setForeground(textForeground);
            panel.getLabel().setBackground(textBackground);
        }
        
        // Factors get the large icon and bold font. The checkbox, hidden by DesignNodePanel, still
        // mirrors isEnabled.
        if(designNode.getUserObject() instanceof ExperimentDesignFactor) {
            this.panel.getLabel().setIcon(this.factorIcon);
            this.panel.getLabel().setFont(this.bigFont);
            this.panel.getLabel().setText(((ExperimentDesignFactor) designNode.getUserObject()).getName());
            this.panel.getCheckBox().setSelected(((ExperimentDesignFactor) designNode.getUserObject()).isEnabled());
        }
        if(designNode.getUserObject() instanceof ExperimentDesignLevel) {
            // Disabled levels switch to the inactive icon, so their state shows even though the
            // checkbox stays hidden.
            if(((ExperimentDesignLevel) designNode.getUserObject()).isEnabled()) {
                this.panel.getLabel().setIcon(this.levelIcon);
            } else {
                this.panel.getLabel().setIcon(this.inactiveLevelIcon);
            }
            this.panel.getLabel().setFont(this.smallerFont);
            this.panel.getLabel().setText(((ExperimentDesignLevel) designNode.getUserObject()).getName());
            this.panel.getCheckBox().setSelected(((ExperimentDesignLevel) designNode.getUserObject()).isEnabled());
        }
        return panel;
    }
}
