package com.solleren.clusterfinder.utils.filter;

public class CurveSmoother {
}
