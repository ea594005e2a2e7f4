package com.solleren.clusterfinder.data.compare;

public class DataFileTimeStampComparator extends ObjectCompatrator {
}
