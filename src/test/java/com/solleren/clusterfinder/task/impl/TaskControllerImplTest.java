/*
 * Tests TaskControllerImpl with BlockingTask, a task that holds a worker thread on a latch until
 * the test releases it, or fails at once when given a message. The static counters record the most
 * tasks running together; they are shared by both tests, so the pool test resets them before use.
 * The first test checks the state sequence seen by task and controller listeners and the error
 * path; the second checks the thread limit and that a canceled waiting task never runs.
 */
package com.solleren.clusterfinder.task.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class TaskControllerImplTest {

	/**
	 * Shared by every BlockingTask in both tests; only the pool-limit test resets and reads them.
	 */
	private static final AtomicInteger running = new AtomicInteger();
	private static final AtomicInteger maxRunning = new AtomicInteger();

	/** Runs until released; fails with the given message if there is one. */
	static class BlockingTask extends BaseTask {
		final CountDownLatch release = new CountDownLatch(1);
		final String failure;
		volatile boolean started;

		BlockingTask(String failure) {
			this.failure = failure;
		}

		@Override
		public void run() {
			started = true;
			setState(TaskState.PROCESSING);
			// Raises maxRunning to the current count: when the second task starts while the first
			// still runs, running becomes 2 and max(1, 2) = 2.
			maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				// Thrown after PROCESSING was set; the first test expects the controller to end
				// such a task in ERROR with this message.
				if (failure != null)
					throw new IllegalStateException(failure);
				// The 10-second timeout keeps a release that never comes from hanging the worker;
				// await's result is ignored, so the task still ends FINISHED.
				release.await(10, TimeUnit.SECONDS);
				setState(TaskState.FINISHED);
			} catch (InterruptedException e) {
				setState(TaskState.CANCELED);
			} finally {
				// Runs on success, failure and interrupt alike, so the running count falls back to
				// zero.
				running.decrementAndGet();
			}
		}
	}

	private static TaskControllerImpl controller(int threads) {
		TaskControllerImpl controller = new TaskControllerImpl();
		controller.initialize();
		// The limit given here, 2 in both tests, is what the pool test measures against.
		controller.setMaxThreads(threads);
		return controller;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void listenersSeeTheStatesInOrderAndErrorsEndInError() throws InterruptedException {
		TaskControllerImpl controller = controller(2);
		List<TaskState> taskEvents = new CopyOnWriteArrayList<>();
		List<TaskState> controllerEvents = new CopyOnWriteArrayList<>();
		controller.addListener(e -> controllerEvents.add(e.getState()));

		BlockingTask task = new BlockingTask(null);
		task.addTaskListener(e -> taskEvents.add(e.getStatus()));
		// The task listener is attached before addTask, so the WAITING event is caught too.
		controller.addTask(task);
		task.release.countDown();
		await(() -> task.getState() == TaskState.FINISHED);
		List<TaskState> expected = List.of(TaskState.WAITING, TaskState.PROCESSING, TaskState.FINISHED);
		assertEquals(expected, taskEvents);
		// Controller events may arrive after the task's own, so this waits until all three are in.
		await(() -> controllerEvents.size() == 3);
		assertEquals(expected, controllerEvents);
		assertTrue(controller.getRunningTasks().isEmpty());

		BlockingTask failing = new BlockingTask("disk full");
		controller.submit(failing);
		await(() -> failing.getState() == TaskState.ERROR);
		assertEquals("disk full", failing.getErrorMessage());
		assertTrue(failing.getError() instanceof IllegalStateException);
	}

	@Test
	void poolLimitHoldsAndCanceledWaitingTaskNeverRuns() throws InterruptedException {
		running.set(0);
		maxRunning.set(0);
		TaskControllerImpl controller = controller(2);
		BlockingTask first = new BlockingTask(null), second = new BlockingTask(null), third = new BlockingTask(null);
		controller.addTask(first);
		controller.addTask(second);
		controller.addTask(third);
		await(() -> first.started && second.started);
		// The pause gives the pool time to start third too early; it must still be WAITING while
		// first and second hold both threads.
		Thread.sleep(100);
		assertEquals(TaskState.WAITING, third.getState());
		// The queue lists running and waiting tasks together: three.
		assertEquals(3, controller.getTaskQueue().getTasks().size());

		// third is canceled while it still waits, before any thread is free.
		third.cancel();
		first.release.countDown();
		second.release.countDown();
		await(() -> first.getState().isDone() && second.getState().isDone() && controller.getTaskQueue().isEmpty());
		// A further pause so that a late start of third would show up.
		Thread.sleep(100);
		assertFalse(third.started);
		assertEquals(TaskState.CANCELED, third.getState());
		assertEquals(2, maxRunning.get());
	}
}
