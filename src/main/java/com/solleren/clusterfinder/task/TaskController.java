package com.solleren.clusterfinder.task;

import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.tasks.TaskPriority;

/**
 * Runs tasks on a thread pool. Callers use several names for the same operation; the other names
 * delegate.
 */
public interface TaskController {

	/**
	 * Queues the task; it runs when a pool thread is free, HIGH priority tasks before the others
	 * (null priority: in the order they were added).
	 */
	void addTaskWithPriority(Task task, TaskPriority priority);

	default void addTask(Task task) {
		addTaskWithPriority(task, null);
	}

	default void submit(Task task) {
		addTask(task);
	}

	default void submitTask(Task task) {
		addTask(task);
	}

	default void runTask(Task task) {
		addTask(task);
	}

	default void startTask(Task task) {
		addTask(task);
	}

	/**
	 * Cancels every queued task, the waiting and the running ones.
	 */
	void cancelAllTasks();

	default void cancelAll() {
		cancelAllTasks();
	}

	/**
	 * The waiting and running tasks.
	 */
	TaskQueue getTaskQueue();

	default TaskQueue getQueue() {
		return getTaskQueue();
	}

	default TaskQueue getTaskList() {
		return getTaskQueue();
	}

	default TaskQueue getTaskTable() {
		return getTaskQueue();
	}

	default TaskQueue getTasks() {
		return getTaskQueue();
	}

	default TaskQueue getQueuedTasks() {
		return getTaskQueue();
	}

	/**
	 * Returns the same queue as getTaskQueue, so it also holds the waiting tasks.
	 */
	default TaskQueue getRunningTasks() {
		return getTaskQueue();
	}

	/**
	 * Sets how many tasks run at once.
	 */
	void setMaxThreads(int threads);

	/**
	 * Every one of these names sets the same pool size.
	 */
	default void setMaxConcurrentTasks(int threads) {
		setMaxThreads(threads);
	}

	default void setThreadCount(int threads) {
		setMaxThreads(threads);
	}

	default void setThreadNumber(int threads) {
		setMaxThreads(threads);
	}

	/**
	 * The listener is told of the state changes of every task this controller runs.
	 */
	void addListener(TaskListener listener);

	TaskProgressPanel getProgressPanel();

	/**
	 * Redraws the progress panel now.
	 */
	default void refreshTaskView() {
		// The panel exists only after the controller has created it; in TaskControllerImpl that
		// happens in initialize().
		getProgressPanel().refresh();
	}

	default void refreshTasks() {
		refreshTaskView();
	}

	default void refresh() {
		refreshTaskView();
	}

	default void resetTaskPanel() {
		refreshTaskView();
	}
}
