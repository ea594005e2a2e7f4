package com.solleren.clusterfinder.tasks;

public enum TaskPriority {

	HIGH;
}
