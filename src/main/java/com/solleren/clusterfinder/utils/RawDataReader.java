package com.solleren.clusterfinder.utils;

public class RawDataReader {
}
