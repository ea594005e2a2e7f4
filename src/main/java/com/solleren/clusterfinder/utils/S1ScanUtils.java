package com.solleren.clusterfinder.utils;

public class S1ScanUtils {
}
