package com.solleren.clusterfinder.utils;

public class Range {
}
