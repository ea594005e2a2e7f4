package com.solleren.clusterfinder.tasks;

/**
 * Priority of a queued task: HIGH tasks start before the tasks added without a priority.
 */
public enum TaskPriority {

	/**
	 * The only level; tasks queued without a priority need no constant.
	 */
	HIGH;
}
