/*
 * Event raised when an ExperimentDesign changes. It carries a ParameterSetStatus, and getSource
 * and getExperimentDesign return the source already typed as ExperimentDesign.
 */
package com.solleren.clusterfinder.gui.events;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;

import java.util.EventObject;

public class ExperimentDesignChangeEvent extends EventObject {
    private static final long serialVersionUID = 764629783637336718L;
    private ParameterSetStatus status;

    /**
     * This constructor takes the status from the design itself and falls back to CHANGED when the
     * design reports none, so getStatus is non-null here.
     */
    public ExperimentDesignChangeEvent(ExperimentDesign source) {
        super(source);
        this.status = source.getStatus();
        if (status == null) {
            status = ParameterSetStatus.CHANGED;
        }
    }

    public ExperimentDesignChangeEvent(ExperimentDesign source, ParameterSetStatus status) {
        super(source);
        this.status = status;
    }

    public ExperimentDesign getExperimentDesign() {
        return (ExperimentDesign) source;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    @Override
    public Object getSource() {
        return getExperimentDesign();
    }
}
