/*
 * Event raised when an MsFeature changes. Its status is either read from the feature or given
 * explicitly, and getSource returns the typed feature.
 */
package com.solleren.clusterfinder.gui.events;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;

import java.util.EventObject;

public class MsFeatureChangeEvent extends EventObject {
    private static final long serialVersionUID = -619462168536412008L;

    private ParameterSetStatus status;

    /**
     * The status is copied from the feature when the event is built, so later changes to the
     * feature do not alter it.
     */
    public MsFeatureChangeEvent(MsFeature source) {
        super(source);
        this.status = source.getStatus();
    }

    public MsFeatureChangeEvent(MsFeature source, ParameterSetStatus status) {
        super(source);
        this.status = status;
    }

    public MsFeature getMsFeature() {
        return (MsFeature) source;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    @Override
    public Object getSource() {
        return getMsFeature();
    }
}
