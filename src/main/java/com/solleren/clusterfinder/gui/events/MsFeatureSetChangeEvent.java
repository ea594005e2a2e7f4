/*
 * Event raised when an MsFeatureSet changes. Its status comes from the set or from the caller, and
 * getSource returns the typed set.
 */
package com.solleren.clusterfinder.gui.events;

import com.solleren.clusterfinder.data.MsFeatureSet;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;

import java.util.EventObject;

public class MsFeatureSetChangeEvent extends EventObject {
    private static final long serialVersionUID = 8735179479413494051L;
    private ParameterSetStatus status;

    /**
     * The status is copied from the set at construction time and is not re-read later.
     */
    public MsFeatureSetChangeEvent(MsFeatureSet source) {
        super(source);
        this.status = source.getStatus();
    }

    public MsFeatureSetChangeEvent(MsFeatureSet source, ParameterSetStatus status) {
        super(source);
        this.status = status;
    }

    public MsFeatureSet getMsFeatureSet() {
        return (MsFeatureSet) source;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    @Override
    public Object getSource() {
        return getMsFeatureSet();
    }
}
