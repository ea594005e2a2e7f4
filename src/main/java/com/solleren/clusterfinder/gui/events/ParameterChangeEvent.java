/*
 * Event raised when a single Parameter changes. It names the SettingsClassMap group that owns the
 * parameter, so listeners such as the preferences dialog can tell which settings tab it came from.
 */
package com.solleren.clusterfinder.gui.events;

import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.Parameter;

import java.util.EventObject;

public class ParameterChangeEvent extends EventObject {
    private static final long serialVersionUID = -5372001048810217514L;
    private ParameterSetStatus status;
    private SettingsClassMap parentModule;

    /**
     * This constructor leaves status null. Callers that need a status use the three-argument form,
     * which delegates here and then sets it.
     */
    public ParameterChangeEvent(Parameter source, SettingsClassMap parentModule) {
        super(source);
        this.parentModule = parentModule;
    }

    public ParameterChangeEvent(Parameter source, SettingsClassMap parentModule, ParameterSetStatus status) {
        this(source, parentModule);
        this.status = status;
    }

    public Parameter getParameter() {
        return (Parameter) source;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    public SettingsClassMap getParentModule() {
        return parentModule;
    }

    /**
     * Returns the same typed Parameter as getParameter, so callers can skip the cast.
     */
    @Override
    public Object getSource() {
        return getParameter();
    }
}
