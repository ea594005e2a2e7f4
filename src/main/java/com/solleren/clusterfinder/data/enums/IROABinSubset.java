package com.solleren.clusterfinder.data.enums;

// defines data contained in bin subset
public enum IROABinSubset {

	COMPLETE_BINS_ONLY, // will contain IROA bins containing both C12 and C13
						// cluster
	ORPHANS_ONLY, // will contain only bins with just C12 cluster
	ALL_BINS, // will contain all IROA bins
    /**
     * Unlike ORPHANS_ONLY, this value has no comment describing what it holds.
     */
    C12_ORPHANS_ONLY,

}
