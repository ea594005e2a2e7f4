package com.solleren.clusterfinder.task;

import java.util.EventObject;

/**
 * A task entered a new state. Callers read the state as getState, getStatus or getNewStatus.
 */
public class TaskStatusEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final TaskState state;

	public TaskStatusEvent(Task task, TaskState state) {
		super(task);
		// The state entered at the time of the event; the task may have moved on since.
		this.state = state;
	}

	@Override
	public Task getSource() {
		// The constructor only accepts a Task, so the cast holds.
		return (Task) super.getSource();
	}

	public Task getTask() {
		return getSource();
	}

	public TaskState getState() {
		return state;
	}

	public TaskState getStatus() {
		return state;
	}

	public TaskState getNewStatus() {
		return state;
	}
}
