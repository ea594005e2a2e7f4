package com.solleren.clusterfinder.data.compare;

public class IROAFeatureBinComparator extends ObjectCompatrator {
}
