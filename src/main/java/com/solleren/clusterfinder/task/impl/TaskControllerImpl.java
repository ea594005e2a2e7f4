package com.solleren.clusterfinder.task.impl;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskQueue;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.tasks.TaskPriority;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the queued tasks on a fixed number of pool threads, set with setMaxThreads (MainWindow
 * sets ClusterFinderConfiguration's maximum thread number; until then one per processor). Each
 * task is WAITING in the queue, runs when a thread is free and leaves the queue when it ends; a
 * task that throws ends in ERROR. The controller's listeners are told of every state change of
 * every task.
 */
public class TaskControllerImpl implements TaskController, TaskListener {

	private static final Logger logger = LoggerFactory.getLogger(TaskControllerImpl.class);

	private final TaskQueue taskQueue = new TaskQueue();
	private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
	private final AtomicLong sequence = new AtomicLong();
	private ThreadPoolExecutor executor;
	private TaskProgressPanel progressPanel;

	/**
	 * Starts the thread pool and creates the progress panel.
	 */
	public void initialize() {
		// One thread per processor until setMaxThreads is called.
		int threads = Runtime.getRuntime().availableProcessors();
		AtomicLong threadCount = new AtomicLong();
		// Core and maximum size are equal and the queue is unbounded, so execute() never rejects
		// and no thread beyond the core size starts. The queue hands out QueuedTasks in compareTo
		// order.
		executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(),
				runnable -> {
					Thread thread = new Thread(runnable, "task-" + threadCount.incrementAndGet());
					// Daemon threads do not keep the JVM alive, so running tasks stop when it
					// exits.
					thread.setDaemon(true);
					return thread;
				});
		progressPanel = new TaskProgressPanel(this);
	}

	@Override
	public void addTaskWithPriority(Task task, TaskPriority priority) {
		// The listener is added first so that the WAITING event and all later events reach the
		// controller.
		task.addListener(this);
		taskQueue.add(task);
		// This also reopens an ended task, because WAITING is the one state an ended task accepts.
		task.setState(TaskState.WAITING);
		// HIGH ranks 0 and everything else 1. The sequence number keeps the adding order within a
		// rank.
		executor.execute(new QueuedTask(task, priority == TaskPriority.HIGH ? 0 : 1, sequence.getAndIncrement()));
	}

	@Override
	public void cancelAllTasks() {
		// Waiting tasks are skipped when their turn comes. Running tasks only see the flag at the
		// points where they check isCancelled.
		taskQueue.getTasks().forEach(Task::cancel);
	}

	@Override
	public TaskQueue getTaskQueue() {
		return taskQueue;
	}

	@Override
	public synchronized void setMaxThreads(int threads) {
		// The core size may never exceed the maximum size, so the order depends on the direction.
		if (threads > executor.getMaximumPoolSize()) {
			// Example: when raising from 4 to 8, setting the core first would put core 8 above
			// maximum 4, which ThreadPoolExecutor rejects with IllegalArgumentException.
			executor.setMaximumPoolSize(threads);
			executor.setCorePoolSize(threads);
		} else {
			executor.setCorePoolSize(threads);
			executor.setMaximumPoolSize(threads);
		}
	}

	@Override
	public void addListener(TaskListener listener) {
		listeners.add(listener);
	}

	@Override
	public TaskProgressPanel getProgressPanel() {
		return progressPanel;
	}

	/**
	 * Takes ended tasks off the queue and passes every state change on to the controller's
	 * listeners.
	 */
	@Override
	public void statusChanged(TaskStatusEvent event) {
		if (event.getState().isTerminal()) {
			// Removed when the task ends, so a task queued again carries the controller once, not
			// twice.
			event.getTask().removeListener(this);
			taskQueue.removeTask(event.getTask());
		}
		for (TaskListener listener : listeners)
			listener.statusChanged(event);
	}

	/**
	 * A queued task in the pool's queue: high priority first, then in the order added.
	 */
	private record QueuedTask(Task task, int rank, long order) implements Runnable, Comparable<QueuedTask> {

		@Override
		public int compareTo(QueuedTask other) {
			// Lower rank comes first, so a HIGH task overtakes all waiting normal tasks. Ties go
			// by adding order.
			return rank != other.rank ? Integer.compare(rank, other.rank) : Long.compare(order, other.order);
		}

		@Override
		public void run() {
			// A task canceled while it waited is not started.
			if (task.getStatus() != TaskState.WAITING)
				return;
			try {
				// A task that returns without throwing keeps whatever state it set itself.
				task.run();
			} catch (Throwable t) {
				logger.error("Task failed: " + task.getTaskDescription(), t);
				// setError records the cause even on a task that has already ended, but the state
				// of an ended task does not change.
				task.setError(t);
			}
		}
	}
}
