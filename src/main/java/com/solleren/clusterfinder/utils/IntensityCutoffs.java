package com.solleren.clusterfinder.utils;

public class IntensityCutoffs {
}
