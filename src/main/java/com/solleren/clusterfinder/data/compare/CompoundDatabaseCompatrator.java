package com.solleren.clusterfinder.data.compare;

public class CompoundDatabaseCompatrator {
}
