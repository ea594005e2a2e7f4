package com.solleren.clusterfinder.data.enums;

// defines how property (like MS/MS scan) is linked to other objects, like parent cluster, etc
public enum PropertyLinkage {

    ATTACHED,
    STANDALONE;
}
