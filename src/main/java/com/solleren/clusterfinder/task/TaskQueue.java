package com.solleren.clusterfinder.task;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks the controller holds: waiting and running ones. A task leaves it when it ends. A
 * waiting task that is removed or cleared from the queue is canceled, so it never runs and its
 * listeners learn that it will not finish.
 */
public class TaskQueue {

	private final List<Task> tasks = new ArrayList<>();

	public synchronized void add(Task task) {
		// A task already queued (by equals) is not listed twice.
		if (!tasks.contains(task))
			tasks.add(task);
	}

	public void removeTask(Task task) {
		synchronized (this) {
			tasks.remove(task);
		}
		// Canceled outside the lock because cancel() informs the listeners. The controller's
		// listener then calls removeTask again and finds the task gone and no longer WAITING.
		cancelIfWaiting(task);
	}

	/**
	 * Empties the queue; the waiting tasks are canceled, running ones go on unlisted.
	 */
	public void clear() {
		List<Task> removed;
		synchronized (this) {
			removed = new ArrayList<>(tasks);
			tasks.clear();
		}
		// Running tasks are only removed from the list, not stopped.
		removed.forEach(TaskQueue::cancelIfWaiting);
	}

	public synchronized void removeFinishedTasks() {
		tasks.removeIf(task -> task.getStatus().isTerminal());
	}

	public synchronized boolean isEmpty() {
		return tasks.isEmpty();
	}

	/**
	 * A copy of the queued tasks in the order they were added.
	 */
	public synchronized List<Task> getTasks() {
		// Returns a copy so callers can iterate without holding the lock while tasks end.
		return new ArrayList<>(tasks);
	}

	private static void cancelIfWaiting(Task task) {
		if (task.getStatus() == TaskState.WAITING)
			task.cancel();
	}
}
