package com.solleren.clusterfinder.task;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Base of the program's tasks. A subclass implements run(), moves through the states with
 * setState (or its other names) and reports progress and messages in the protected fields. The
 * subclasses use different field names for the same things, so progress and texts are read from
 * whichever of them a task sets.
 */
public abstract class BaseTask implements Task, Cloneable {

	private volatile TaskState state = TaskState.WAITING;
	/**
	 * Not final because copy() gives the clone its own list.
	 */
	private List<TaskListener> listeners = new CopyOnWriteArrayList<>();

	/** True once the task was canceled. */
	protected volatile boolean cancelled;

	// Progress: work done against work to do, under the names the subclasses use.
	protected volatile int progress, maxProgress, progressMax, progressMin, progressValue;
	protected volatile int processed, total, processedCount, totalCount, processedItems, totalItems;
	protected volatile int processedSteps, completedSteps, finishedSteps, currentStep, totalSteps;
	protected volatile int progressDone, progressTotal, nominalProgressValue, nominalProgressRange;

	// What the task is doing, under the names the subclasses use.
	protected volatile String statusMessage, statusText, statusDescription, message, taskName, taskDescription, description, title;

	// Why the task failed.
	protected volatile String errorMessage, errorOutput;
	protected volatile Throwable error, exception, taskError, probableCause;

	/**
	 * Moves the task to a new state and tells the listeners. An ended task (FINISHED, ERROR,
	 * CANCELED) keeps its state, unless it is queued again (WAITING).
	 */
	@Override
	public void setState(TaskState newState) {
		// The check and the write happen atomically, so two threads can not both move an ended
		// task. Listeners are called after the lock is released.
		synchronized (this) {
			if (state.isTerminal() && newState != TaskState.WAITING)
				return;
			state = newState;
			// cancelled follows the state, so re-queueing a canceled task (WAITING) clears it.
			cancelled = newState == TaskState.CANCELED;
		}
		// Listeners run on the calling thread, in the order they were added.
		TaskStatusEvent event = new TaskStatusEvent(this, newState);
		for (TaskListener listener : listeners)
			listener.statusChanged(event);
	}

	public void setStatus(TaskState newState) {
		setState(newState);
	}

	public void changeStatus(TaskState newState) {
		setState(newState);
	}

	public void updateTaskState(TaskState newState) {
		setState(newState);
	}

	@Override
	public void setError(Throwable cause) {
		error = cause;
		// A message the task set itself wins over the cause's message. A cause without a message
		// falls back to toString(), which at least gives the class name.
		if (errorMessage == null)
			errorMessage = cause.getMessage() != null ? cause.getMessage() : cause.toString();
		setState(TaskState.ERROR);
	}

	public TaskState getState() {
		return state;
	}

	@Override
	public TaskState getStatus() {
		return state;
	}

	@Override
	public void cancel() {
		setState(TaskState.CANCELED);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isCanceled() {
		return cancelled;
	}

	public boolean isStopRequested() {
		return cancelled;
	}

	/**
	 * Share of the work done (0..1), from the first counter pair the task has set.
	 */
	@Override
	public double getProgress() {
		// The order is the precedence: the first pair with both values above 0 is used. Without a
		// set maximum, progress is read against total, or else against 100 as a percent.
		int[][] pairs = {
				{ progress, firstPositive(maxProgress, progressMax, total, 100) },
				{ processed, total }, { progressValue, progressMax }, { progressMin, progressMax },
				{ processedSteps, totalSteps }, { completedSteps, totalSteps }, { finishedSteps, totalSteps },
				{ currentStep, totalSteps }, { processedCount, totalCount }, { processedItems, totalItems },
				{ progressDone, progressTotal }, { nominalProgressValue, nominalProgressRange } };
		for (int[] pair : pairs) {
			// A pair whose done count is 0 is skipped, so a task reads 0 until its first step is
			// counted.
			if (pair[0] > 0 && pair[1] > 0)
				return Math.min(1.0, (double) pair[0] / pair[1]);
		}
		return 0.0;
	}

	private static int firstPositive(int... values) {
		for (int value : values) {
			if (value > 0)
				return value;
		}
		return 0;
	}

	/**
	 * Percent for done of total steps, placed in the band from..to: computeProgress(3, 5, 70, 100)
	 * is 88.
	 */
	public int computeProgress(long done, long total, int from, int to) {
		if (total <= 0)
			return from;
		// The division truncates: (1, 3, 0, 100) gives 33. A done count above total is capped, so
		// (7, 5, 70, 100) gives 100.
		return (int) (from + (to - from) * Math.min(done, total) / total);
	}

	public int scaleProgress(long done, long total, int from, int to) {
		return computeProgress(done, total, from, to);
	}

	/**
	 * What the task is doing now: the first status text the task has set.
	 */
	public String getDescription() {
		return firstNonNull(statusMessage, statusText, statusDescription, message, taskName, taskDescription, description, title);
	}

	@Override
	public String getTaskDescription() {
		return getDescription();
	}

	public String getStatusDescription() {
		return getDescription();
	}

	@Override
	public String getErrorMessage() {
		Throwable cause = getError();
		// The first text the task has set wins; the cause's message is the last resort.
		return firstNonNull(errorMessage, errorOutput, cause == null ? null : cause.getMessage());
	}

	@Override
	public Throwable getError() {
		// error is checked before exception, then taskError, then probableCause.
		return Stream.of(error, exception, taskError, probableCause).filter(Objects::nonNull).findFirst().orElse(null);
	}

	public Throwable getException() {
		return getError();
	}

	private static String firstNonNull(String... texts) {
		return Stream.of(texts).filter(Objects::nonNull).findFirst().orElse(null);
	}

	@Override
	public void addListener(TaskListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(TaskListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The listeners; iterating the list is safe while listeners are removed.
	 */
	public List<TaskListener> getListeners() {
		return listeners;
	}

	/**
	 * A new task with the same input, waiting to be run again and without listeners. This copy
	 * shares the input fields; tasks that keep results in their fields return a new instance.
	 */
	public Task copy() {
		try {
			// The clone is shallow: collections and other object fields are shared with the
			// original, and progress counters and status texts carry over unchanged.
			BaseTask copy = (BaseTask) super.clone();
			// A new list, so the copy's events do not reach the original's listeners.
			copy.listeners = new CopyOnWriteArrayList<>();
			// Set directly so that no event fires while the copy is being built.
			copy.state = TaskState.WAITING;
			copy.cancelled = false;
			copy.errorMessage = copy.errorOutput = null;
			copy.error = copy.exception = copy.taskError = copy.probableCause = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public Task createCopy() {
		return copy();
	}

	public Task duplicate() {
		return copy();
	}

	public Task copyTask() {
		return copy();
	}

	public Task createSubTask() {
		return copy();
	}

	/**
	 * The task that holds this task's results: the task itself unless a subclass collects them in
	 * another task.
	 */
	public Task getResultContainer() {
		return this;
	}

	public Object getResult() {
		return getResultContainer();
	}
}
