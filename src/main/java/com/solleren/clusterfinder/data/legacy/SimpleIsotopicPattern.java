package com.solleren.clusterfinder.data.legacy;

public class SimpleIsotopicPattern implements IsotopicPattern {
}
