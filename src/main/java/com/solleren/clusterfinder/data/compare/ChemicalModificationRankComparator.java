package com.solleren.clusterfinder.data.compare;

public class ChemicalModificationRankComparator extends ObjectCompatrator {
}
