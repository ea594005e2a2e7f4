package com.solleren.clusterfinder.task;

/**
 * A unit of work the task controller runs on its thread pool. Listeners are told of each state
 * change. Callers use several names for the same operation; the other names delegate.
 */
public interface Task extends Runnable {

	/**
	 * The current state. For a BaseTask it is never null, since it starts WAITING.
	 */
	TaskState getStatus();

	/**
	 * Moves the task to a new state and tells its listeners.
	 */
	void setState(TaskState newState);

	/**
	 * Records why the task failed and moves it to ERROR.
	 */
	void setError(Throwable cause);

	/**
	 * Asks the task to stop; a waiting task is not started any more.
	 */
	void cancel();

	/**
	 * Text shown for the task in the progress panel.
	 */
	String getTaskDescription();

	/**
	 * Share of the work done, from 0 to 1.
	 */
	double getProgress();

	default double getProgressFraction() {
		return getProgress();
	}

	/**
	 * For BaseTask this is null unless a message or a cause has been set.
	 */
	String getErrorMessage();

	Throwable getError();

	default Throwable getTaskError() {
		return getError();
	}

	void addListener(TaskListener listener);

	void removeListener(TaskListener listener);

	default void addTaskListener(TaskListener listener) {
		addListener(listener);
	}

	default void removeTaskListener(TaskListener listener) {
		removeListener(listener);
	}

	/**
	 * Attaches the panel that shows this task's results; it is told of the task's state changes.
	 */
	default void setPanel(TaskListener panel) {
		// The panel is an ordinary listener and is removed with removeListener. BaseTask's list
		// keeps duplicates, so setting the same panel twice makes it receive each event twice.
		addListener(panel);
	}
}
