/*
 * Base panel shared by the parameter editors. It keeps the edited Parameter, the oldValue baseline
 * that subclasses compare edits against, a newValue slot, the save and error icons, and the
 * changeLabel that each subclass creates and places. Listener registration is passed on to the
 * parameter itself, so a listener added here receives the parameter events that subclasses fire.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.events.ParameterChangeListener;
import com.solleren.clusterfinder.main.config.parameters.Parameter;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class CommonParameterGui extends JPanel implements ParameterGui {
    private static final long serialVersionUID = 7924697236604411714L;

    protected Object oldValue;
    protected Object newValue;

    protected static final Icon saveIcon = SwingComponents.loadSizedIcon("save", 16);
    protected static final Icon errorIcon = SwingComponents.loadSizedIcon("level_inactive", 16);

    protected Parameter parameter;
    protected JLabel changeLabel;

    public CommonParameterGui(Parameter par) {
        this.parameter = par;

        // With a null parameter, both values stay null.
        if (par != null) {
            oldValue = par.getValue();
            newValue = par.getValue();
        }
    }

    @Override
    public abstract Object getValue();

    @Override
    public abstract void setValue(Object obj);

    @Override
    public Parameter getParameter() {
        return parameter;
    }

    @Override
    public void addParameterListener(ParameterChangeListener l) {
        parameter.addListener(l);
    }
}
