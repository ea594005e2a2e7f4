/*
 * Runs every task synchronously inside addTaskWithPriority and records it in the public tasks list
 * for tests to inspect; the other methods do nothing or return an empty queue or null.
 */
package com.solleren.clusterfinder.testdata;

import java.util.ArrayList;
import java.util.List;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskQueue;
import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.tasks.TaskPriority;

/** Runs each task at once on the calling thread and keeps it. */
public final class ImmediateTaskController implements TaskController {
	public final List<Task> tasks = new ArrayList<>();

	@Override
	public void addTaskWithPriority(Task task, TaskPriority priority) {
		tasks.add(task);
		// The task is listed before it runs, so it stays in tasks even when run throws.
		task.run();
	}

	@Override
	public void cancelAllTasks() {
	}

	@Override
	public TaskQueue getTaskQueue() {
		// A new empty queue on each call; no task added here ever appears in it.
		return new TaskQueue();
	}

	@Override
	public void setMaxThreads(int threads) {
	}

	@Override
	public void addListener(TaskListener listener) {
	}

	@Override
	public TaskProgressPanel getProgressPanel() {
		return null;
	}
}
