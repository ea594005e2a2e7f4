package com.solleren.clusterfinder.data.raw;

public class MSMSExtractionParameterSet {
}
