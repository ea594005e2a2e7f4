/*
 * Event raised for an ExperimentDesignFactor together with the status passed in. getSource is
 * overridden to return the typed factor, the same object that getExperimentDesignFactor returns.
 */
package com.solleren.clusterfinder.gui.events;

import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;

import java.util.EventObject;

public class ExperimentDesignFactorChangeEvent extends EventObject {
    private static final long serialVersionUID = -69865822456165105L;
    private ParameterSetStatus status;

    public ExperimentDesignFactorChangeEvent(ExperimentDesignFactor source, ParameterSetStatus status) {
        super(source);
        this.status = status;
    }

    public ExperimentDesignFactor getExperimentDesignFactor() {
        return (ExperimentDesignFactor) source;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    @Override
    public Object getSource() {
        return getExperimentDesignFactor();
    }
}
