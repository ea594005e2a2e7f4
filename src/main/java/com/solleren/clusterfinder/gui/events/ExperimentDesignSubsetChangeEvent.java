/*
 * Event raised when an ExperimentDesignSubset changes. The status is either read from the subset
 * or passed in, and getSource returns the typed subset.
 */
package com.solleren.clusterfinder.gui.events;

import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;

import java.util.EventObject;

public class ExperimentDesignSubsetChangeEvent extends EventObject {
    private static final long serialVersionUID = -2488539888522431541L;
    private ParameterSetStatus status;

    /**
     * Unlike ExperimentDesignChangeEvent there is no CHANGED default, so getStatus returns
     * whatever the subset reports, including null.
     */
    public ExperimentDesignSubsetChangeEvent(ExperimentDesignSubset source) {
        super(source);
        this.status = source.getStatus();
    }

    public ExperimentDesignSubsetChangeEvent(ExperimentDesignSubset source, ParameterSetStatus status) {
        super(source);
        this.status = status;
    }

    public ExperimentDesignSubset getExperimentDesignSubset() {
        return (ExperimentDesignSubset) source;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    @Override
    public Object getSource() {
        return getExperimentDesignSubset();
    }
}
