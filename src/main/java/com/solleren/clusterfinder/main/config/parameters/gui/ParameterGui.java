package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.gui.events.ParameterChangeListener;
import com.solleren.clusterfinder.main.config.parameters.Parameter;

/**
 * Graphic user interface for each of the parameters.
 */
public interface ParameterGui {

    /**
     * Get the value currently shown in this gui.
     *
     * @return current value.
     */
    Object getValue();

    /**
     * Get the encoded value as a string. If the value cannot be encoded, null
     * will be returned.
     *
     * @return encoded value.
     */
    String getStringValue();

    /**
     * Sets the value of the parameter.
     *
     * @param value gui value.
     */
    void setValue(Object value);

    /**
     * Get the internal parameter in this parameter gui.
     * @return inner parameter
     */
    Parameter getParameter();

    /**
     * Validate the changes on the parameter value. If the value is correct,
     * the direct parameter will be modified and null returned. If not, an
     * error message is returned.
     *
     * @return error message.
     */
    String validateAndApplyChanges();

    /**
     * Add a listener to the parameter displayed on this gui.
     * @param parameterListener listener notified of changes to the parameter.
     */
    void addParameterListener(ParameterChangeListener parameterListener);
}
