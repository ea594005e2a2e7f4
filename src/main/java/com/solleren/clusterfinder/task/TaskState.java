package com.solleren.clusterfinder.task;

public enum TaskState {

	CANCELED,
	ERROR,
	FINISHED,
	PROCESSING,
	WAITING;
}
