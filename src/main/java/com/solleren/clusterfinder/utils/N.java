package com.solleren.clusterfinder.utils;

public class N {
}
