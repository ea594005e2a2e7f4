package com.solleren.clusterfinder.data.project;

import java.io.Serializable;

/**
 * Project of the MS/MS interpreter; saved and opened as a single project.json archive entry
 * (file extension ClusterFinderConfiguration.MSMS_INTERPRETER_PROJECT_FILE_EXTENSION).
 */
public class MSMSinterpretationProject implements Serializable {

    /**
     * A fixed id keeps Java serialization readable across changes to this class.
     */
    private static final long serialVersionUID = 4107716232650416839L;
}
