package com.solleren.clusterfinder.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bibliothek.gui.dock.common.CContentArea;

import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;

/**
 * Runs the program's own start (ClusterFinderCore.main) in a child JVM on the test's display
 * (xvfb-run in CI), with an empty data home. Until the expiry date the main window must come up
 * with every ClusterFinder panel, the project setup panel in front and, brought to the front, the
 * Untargeted panel's bin tree stack at least 100 px wide; past it, the start must
 * show the expiry message and shut down. Both ways the process ends with status 0 and frees its
 * lock, and the child's System.exit never touches the test run.
 */
class ClusterFinderStartTest {

    @Test
    void startShowsMainWindowWithPanelsOrTheExpiry(@TempDir Path home) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. xvfb-run");
        // Sampled before and again after the child runs, so a start that crosses the expiry can be
        // told apart from one that is wholly before or after it.
        boolean expiredBefore = !StartupChecks.isActive();

        File log = home.resolve("start.log").toFile();
        // The child uses this test's own java binary. Surefire's test class path property is
        // preferred over java.class.path, which under Surefire may not list the test classes.
        ProcessBuilder start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-Dcf.home=" + Path.of("etc").toAbsolutePath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                Probe.class.getName());
        // The data home is pointed at the empty temp dir as well as user.home, so no earlier data
        // or lock is seen whichever one the start reads.
        start.environment().put("XDG_DATA_HOME", home.toString());
        Process child = start.redirectErrorStream(true).redirectOutput(log).start();
        // Longer than the probe's own 120 s budget, so a probe that gives up still ends the child
        // first.
        boolean ended = child.waitFor(180, TimeUnit.SECONDS);
        if (!ended) {
            // Waits after killing so the log is complete and the temp dir is free before it is
            // read.
            child.destroyForcibly().waitFor();
        }
        boolean expiredAfter = !StartupChecks.isActive();
        List<String> out = Files.readAllLines(log.toPath());
        // Only PROBE lines are compared; everything else the child prints is context for failure
        // messages.
        List<String> probe = out.stream().filter(l -> l.startsWith("PROBE ")).toList();

        assertTrue(ended, () -> "start did not end:\n" + String.join("\n", out));
        assertEquals(0, child.exitValue(), () -> String.join("\n", out));
        assertFalse(Files.exists(home.resolve("IROATech/ClusterFinder/cf.lock")), "lock not freed");
        // At the very minute of the expiry either outcome is right.
        if (expiredBefore != expiredAfter) {
            // Expiry passed during the run, so either report is accepted, but there must be
            // exactly one.
            assertEquals(1, probe.size(), () -> String.join("\n", out));
        } else if (expiredBefore) {
            assertEquals(List.of("PROBE expired"), probe, () -> String.join("\n", out));
        } else {
            EnumSet<CFPanels> clusterFinderPanels = EnumSet.complementOf(
                    EnumSet.of(CFPanels.MLS_PROJECT_SETUP, CFPanels.MLS_DATA_REVIEW));
            // EnumSet prints in declaration order, the same order look() walks CFPanels.values(),
            // so the two lists compare as strings.
            assertEquals(List.of("PROBE shown=" + clusterFinderPanels + " front=[IROA_PROJECT_SETUP] binTreeWide=true"), probe,
                    () -> String.join("\n", out));
        }
    }

    /**
     * The child's main: runs the real start and, beside it, reports what the user would see: the
     * expiry message (then answers it as the user would), or the main window's panels (then ends
     * the program through its own shutdown).
     */
    public static final class Probe {

        public static void main(String[] args) throws Exception {
            Thread watcher = new Thread(Probe::watch, "start-probe");
            // As a daemon it cannot keep the JVM alive once the program shuts down.
            watcher.setDaemon(true);
            watcher.start();
            ClusterFinderCore.main(args);
        }

        private static void watch() {
            try {
                // 1200 polls of 100 ms give at most 120 s.
                for (int i = 0; i < 1200; i++) {
                    Thread.sleep(100);
                    AtomicReference<String> seen = new AtomicReference<>();
                    // Swing state is read only on the event thread, and the watcher waits for each
                    // look to finish.
                    SwingUtilities.invokeAndWait(() -> seen.set(look()));
                    if (seen.get() != null) {
                        System.out.println("PROBE " + seen.get());
                        // After the expiry message is answered, the program ends by itself.
                        // Otherwise it is ended through its own shutdown, so the lock is freed and
                        // the exit status is the program's.
                        if (!seen.get().equals("expired")) {
                            ClusterFinderCore.shutdown();
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only on timeout or error. There is no PROBE line and status 3, so the
            // parent's assertions fail.
            System.exit(3);
        }

        /** Brings the Untargeted panel to the front: is its bin tree stack at least 100 px wide? */
        private static boolean binTreeWide() {
            DockablePanel panel = ClusterFinderCore.getMainWindow().getPanel(CFPanels.UNTARGETED_ANALYSIS);
            panel.toFront();
            // Lays the window out now, so the width below reflects the panel being in front.
            ClusterFinderCore.getMainWindow().validate();
            // The content area must be the CENTER child of the panel's BorderLayout; any other
            // layout fails the cast.
            CContentArea area = (CContentArea) ((BorderLayout) panel.getContentPane().getLayout())
                    .getLayoutComponent(BorderLayout.CENTER);
            // Measures the stack that holds the "Data tree" dockable, not the dockable itself.
            return area.getControl().getSingleDockable("Data tree").intern().getDockParent().asDockable().getComponent()
                    .getWidth() >= 100;
        }

        /** On the event thread: what the start shows now, or null while it is still coming up. */
        private static String look() {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JOptionPane pane
                        && String.valueOf(pane.getMessage()).contains("expired")) {
                    // Setting the value closes the dialog as clicking OK would.
                    pane.setValue(JOptionPane.OK_OPTION);
                    return "expired";
                }
            }
            MainWindow window = ClusterFinderCore.getMainWindow();
            if (window == null || !window.isShowing()) {
                return null;
            }
            List<CFPanels> shown = new ArrayList<>();
            List<CFPanels> front = new ArrayList<>();
            for (CFPanels p : CFPanels.values()) {
                DockablePanel panel = window.getPanel(p);
                // Visible means the panel is open at all. Showing means it is actually on screen,
                // such as the tab in front.
                if (panel != null && panel.isVisible()) {
                    shown.add(p);
                }
                if (panel != null && panel.isShowing()) {
                    front.add(p);
                }
            }
            // No panel on screen yet means the docking layout is still coming up, so polling goes
            // on.
            return front.isEmpty() ? null : "shown=" + shown + " front=" + front + " binTreeWide=" + binTreeWide();
        }
    }
}
