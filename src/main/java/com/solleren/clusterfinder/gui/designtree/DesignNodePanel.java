package com.solleren.clusterfinder.gui.designtree;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Cell renderer component with a check box on the left and a label in the centre; the check box
 * starts hidden.
 */
public class DesignNodePanel extends JPanel {

    private static final long serialVersionUID = 743880760771512654L;
    private JLabel label = new JLabel();
    private JCheckBox check = new JCheckBox();
    private Object userObject;

    /**
     * constructor
     */
    public DesignNodePanel() {
        super();
        // Zero margin keeps the check box from making rows taller.
        check.setMargin(new Insets(0, 0, 0, 0));
        check.setOpaque(false);
        check.setVisible(false);
        setLayout(new BorderLayout());
        add(check, BorderLayout.WEST);
        add(label, BorderLayout.CENTER);

        // The panel only paints the cell, so it must never take focus.
        setFocusable(false);
        setRequestFocusEnabled(false);
    }

    /**
     * return check box component
     *
     * @return check box component
     */
    public JCheckBox getCheckBox() {
        return check;
    }

    /**
     * return label
     *
     * @return label
     */
    public JLabel getLabel() {
        return label;
    }

    /**
     * return user object
     *
     * @return user object
     */
    public Object getUserObject() {
        return userObject;
    }

    /**
     * set user object
     *
     * @param obj user object
     */
    public void setUserObject(Object obj) {
        userObject = obj;
    }
}
