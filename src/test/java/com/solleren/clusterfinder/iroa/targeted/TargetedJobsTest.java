package com.solleren.clusterfinder.iroa.targeted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.PortalProperties;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.tasks.impl.portal.PortalSubmission;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of the targeted analysis panel (jobs.md section 6). */
class TargetedJobsTest {

	/**
	 * T5: a result table with every StatResultsField column is zipped and posted to the portal URL
	 * of PortalProperties (a server on this machine here) with the user's e-mail, the assay name
	 * and a one-time code of the configured length.
	 */
	@Test
	void portalSubmissionPostsTheZippedResultTable(@TempDir Path dir) throws Exception {
		String header = Arrays.stream(StatResultsField.values()).map(StatResultsField::getName)
				.collect(Collectors.joining("\t"));
		File results = dir.resolve("results.tsv").toFile();
		Files.writeString(results.toPath(), header + "\n");

		Map<String, Object> received = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/upload", exchange -> {
			exchange.getRequestHeaders().forEach((k, v) -> received.put(k.toLowerCase(), v.get(0)));
			received.put("body", exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().add("email", "user@example.org");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String oldEmail = ClusterFinderConfiguration.getUserEmail();
		try {
			ClusterFinderConfiguration.setUserEmail("user@example.org");
			PortalProperties properties = new PortalProperties(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/upload", "", 6, 0L);
			PortalSubmission task = new PortalSubmission(results, "MyAssay", properties);
			boolean headless = GraphicsEnvironment.isHeadless();
			Thread runner = new Thread(() -> {
				try {
					task.run();
				} catch (HeadlessException e) {
					// the success message cannot be shown without a display
				}
			});
			runner.start();
			// the success message is a modal dialog: close it so the task can end
			for (int i = 0; i < 300 && runner.isAlive(); i++) {
				Thread.sleep(50);
				SwingUtilities.invokeLater(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
							w.dispose();
				});
			}
			runner.join(1000);
			if (!headless)
				assertEquals(TaskState.FINISHED, task.getState());
		} finally {
			server.stop(0);
			if (oldEmail != null)
				ClusterFinderConfiguration.setUserEmail(oldEmail);
		}
		assertEquals("user@example.org", received.get("email"));
		assertEquals("MyAssay", received.get("assayname"));
		assertEquals("results.zip", received.get("filename"));
		assertTrue(((String) received.get("auth")).matches("\\d{6}"), "auth " + received.get("auth"));
		assertTrue(Files.notExists(dir.resolve("results.zip")), "temporary archive removed");
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) received.get("body")))) {
			ZipEntry entry = zip.getNextEntry();
			assertNotNull(entry);
			assertEquals("results.tsv", entry.getName());
			assertEquals(header + "\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
