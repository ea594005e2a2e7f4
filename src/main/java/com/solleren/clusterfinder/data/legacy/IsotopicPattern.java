package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.MsPoint;

public interface IsotopicPattern {

    /**
     * Pattern can be detected in actual data, or generated on the basis of
     * detected data, e.g. fragment of a precursor
     */
    IsotopePatternStatus getStatus();

    int getNumberOfIsotopes();

    MsPoint[] getDataPoints();

    MsPoint getHighestIsotope();

    String getDescription();
}
