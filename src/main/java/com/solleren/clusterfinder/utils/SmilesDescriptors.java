package com.solleren.clusterfinder.utils;

public class SmilesDescriptors {
}
