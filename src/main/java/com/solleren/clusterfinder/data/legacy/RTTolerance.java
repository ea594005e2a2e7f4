package com.solleren.clusterfinder.data.legacy;

public class RTTolerance {
}
