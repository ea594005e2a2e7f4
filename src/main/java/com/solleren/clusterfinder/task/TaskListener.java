package com.solleren.clusterfinder.task;

import java.util.EventListener;

/**
 * Told of each state change of the tasks it listens to. It is called on the thread that changed
 * the state, usually the worker thread that runs the task.
 */
public interface TaskListener extends EventListener {

	/**
	 * A slow listener holds up the thread that changed the state, often the pool thread running
	 * the task.
	 */
	void statusChanged(TaskStatusEvent event);
}
