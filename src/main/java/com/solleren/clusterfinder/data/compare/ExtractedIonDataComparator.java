package com.solleren.clusterfinder.data.compare;

public class ExtractedIonDataComparator extends ObjectCompatrator {
}
