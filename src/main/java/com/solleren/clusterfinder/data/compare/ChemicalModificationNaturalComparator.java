package com.solleren.clusterfinder.data.compare;

public class ChemicalModificationNaturalComparator extends ObjectCompatrator {
}
