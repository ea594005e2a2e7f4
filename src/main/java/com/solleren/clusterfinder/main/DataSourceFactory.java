package com.solleren.clusterfinder.main;

public class DataSourceFactory {
}
