package com.solleren.clusterfinder.utils;

public class HashUtils {
}
