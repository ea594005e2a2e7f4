package com.solleren.clusterfinder.task;

public interface ProjectView {
}
