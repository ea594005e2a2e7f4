/*
 * Checks that a status report from a file search does not touch the batch file table directly but
 * reaches it on the Swing event thread. The test blocks the event thread with a latch pair and
 * sends the status event from the test thread. It then reads the table cell twice: once while the
 * event thread is still blocked, and again after the event queue has drained.
 */
package com.solleren.clusterfinder.gui.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.iroa.targeted.IroaTargetedSearch;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file search reports its status from its own thread; the file table takes it on the event thread only. */
class BatchStatusJobsTest {

	/**
	 * Uses getDeclaredField, so only fields declared on the owner's runtime class are found, not
	 * inherited ones; setAccessible lets the test read private widgets.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	void searchStatusReachesTheTableOnTheEventThread(@TempDir Path dir) throws Exception {
		ClusterFinderConfiguration.initialize();
		BatchProcessingPanel panel = new BatchProcessingPanel(dir);
		CFBatchProject project = new CFBatchProject("Batch", "", dir.toFile());
		project.addRawData(List.of(new File(dir.toFile(), "s1.mzML")));
		DataFile file = project.getInputOutputFilemap().keySet().iterator().next();
		FileProcessingPanel files = (FileProcessingPanel) field(panel, "batchProjectTreePanel");
		files.loadProject(project);
		TableModel table = ((JTable) field(files, "table")).getModel();
		IroaTargetedSearch search = new IroaTargetedSearch(file,
				project.getPreferences().getParametersMap().get(SettingsClassMap.TARGETED_IROA), List.of());

		// busy signals that the event thread has entered the blocking runnable; release lets that
		// runnable return, so the event thread stays occupied between the two.
		CountDownLatch busy = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			busy.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// Waiting here guarantees the status event below is sent while the event thread is stuck
		// in the runnable, so any table update it queues cannot have run yet.
		busy.await();
		// the task's thread (here the test thread) reports while the event thread is busy
		panel.statusChanged(new TaskStatusEvent(search, TaskState.PROCESSING));
		// Read from the test thread while the event thread is blocked; the null expected here
		// shows the status was queued rather than written straight into the model.
		Object meanwhile = table.getValueAt(0, 1);
		release.countDown();
		// The empty task runs only after everything queued before it, including the update posted
		// by statusChanged, so the second read sees it.
		SwingUtilities.invokeAndWait(() -> { });

		assertNull(meanwhile);
		assertEquals(TaskState.PROCESSING, table.getValueAt(0, 1));
	}
}
