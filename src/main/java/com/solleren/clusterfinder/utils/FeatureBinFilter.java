package com.solleren.clusterfinder.utils;

public class FeatureBinFilter {
}
