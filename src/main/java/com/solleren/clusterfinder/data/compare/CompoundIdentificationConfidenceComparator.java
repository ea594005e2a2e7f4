package com.solleren.clusterfinder.data.compare;

public class CompoundIdentificationConfidenceComparator extends ObjectCompatrator {
}
