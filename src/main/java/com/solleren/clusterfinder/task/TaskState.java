package com.solleren.clusterfinder.task;

/**
 * States of a task: it waits in the controller's queue, runs, and ends finished, failed or
 * canceled.
 */
public enum TaskState {

	CANCELED,
	ERROR,
	FINISHED,
	PROCESSING,
	/**
	 * The only state an ended BaseTask can be moved back to, when it is queued again.
	 */
	WAITING;

	/**
	 * True for the end states (FINISHED, ERROR, CANCELED), after which a task does not change.
	 */
	public boolean isTerminal() {
		return this == FINISHED || this == ERROR || this == CANCELED;
	}

	public boolean isDone() {
		return isTerminal();
	}

	public boolean isFinal() {
		return isTerminal();
	}
}
