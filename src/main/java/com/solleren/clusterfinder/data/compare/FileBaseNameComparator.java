package com.solleren.clusterfinder.data.compare;

public class FileBaseNameComparator extends ObjectCompatrator {
}
