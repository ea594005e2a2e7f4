package com.solleren.clusterfinder.gui.table.correlation;

/**
 * The feature correlation panel under the name the correlation analysis panel uses; that panel is
 * itself called CorrelationPanel, so it cannot import this package's CorrelationPanel by its
 * simple name.
 */
public class FeatureCorrelationDockable extends CorrelationPanel {

    private static final long serialVersionUID = 4520167012488813209L;

    /**
     * Nothing is added to CorrelationPanel.
     */
    public FeatureCorrelationDockable(String id) {
        super(id);
    }
}
