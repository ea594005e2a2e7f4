package com.solleren.clusterfinder.data.compare;

public class ExperimentalSampleComparator extends ObjectCompatrator {
}
