package com.solleren.clusterfinder.data;

public interface ExperimentDesignDisplay {
}
