package com.solleren.clusterfinder.data.compare;

public class CompoundIdentityComparator extends ObjectCompatrator {
}
