package com.solleren.clusterfinder.gui.chartdata;

public class ClusterDataset {
}
