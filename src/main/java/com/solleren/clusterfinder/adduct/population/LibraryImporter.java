package com.solleren.clusterfinder.adduct.population;

public class LibraryImporter {
}
