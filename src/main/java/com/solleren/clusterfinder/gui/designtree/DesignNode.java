/*
 * Wraps one design tree entry: a user object fixed at construction, plus display text and a
 * selected flag that can both be changed. The renderer and mouse handler unwrap the object to tell
 * factors from levels.
 */
package com.solleren.clusterfinder.gui.designtree;

public class DesignNode {

    private Object userObject;

    private String text;

    private boolean selected;


    public DesignNode(Object userObject, String text, boolean selected) {
        this.userObject = userObject;
        this.text = text;
        this.selected = selected;
    }
    public String getText() {
        return text;
    }

    public Object getUserObject() {
        return userObject;
    }

    public boolean isSelected() {
        return selected;
    }
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Shows the wrapped object's string, not the text field.
     */
    public String toString() {
        return userObject.toString();
    }
}
