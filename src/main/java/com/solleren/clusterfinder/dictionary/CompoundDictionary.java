package com.solleren.clusterfinder.dictionary;

public class CompoundDictionary {
}
