package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeEvent;
import com.solleren.clusterfinder.gui.events.ExperimentDesignChangeListener;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Line at the bottom of the main window summarising the open project: name, active assay, samples,
 * data files and result bins, or the open batch project. It listens to the project's experiment
 * design, so adding or removing samples updates it.
 */
public class StatusBar extends JPanel implements ExperimentDesignChangeListener {

	private static final long serialVersionUID = -4273829177542310957L;
	static final String NO_PROJECT = "No project open";

	private final JLabel statusLabel;

	public StatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
		statusLabel = new JLabel(NO_PROJECT);
		add(statusLabel, BorderLayout.CENTER);
	}

	/**
	 * Shows the state of the current project, or of the batch project when no project is open.
	 * Safe to call from any thread; the label changes on the event thread.
	 */
	public static void refreshStatus() {
		final String text = describe(ClusterFinderCore.getCurrentProject(), ClusterFinderCore.getBatchProject());
		showText(text);
	}

	/** Resets the bar to the no-project text. */
	public static void clearStatus() {
		showText(NO_PROJECT);
	}

	private static void showText(final String text) {
		// Before the main window has created its bar there is nothing to update, so the text is
		// dropped.
		final StatusBar bar = MainWindow.getStatusBar();
		if (bar == null) {
			return;
		}
		// Swing components may only be changed on the event thread. On that thread the text is set
		// at once, so the caller sees it straight away; from any other thread it is queued.
		if (SwingUtilities.isEventDispatchThread()) {
			bar.statusLabel.setText(text);
		} else {
			SwingUtilities.invokeLater(() -> bar.statusLabel.setText(text));
		}
	}

	/**
	 * Builds the status text, e.g. "Project: P | Assay: A | Samples: 12 | Data files: 10 of 12
	 * enabled | Untargeted bins: 250 | Targeted bins: 0".
	 */
	static String describe(ClusterFinderProject project, CFBatchProject batchProject) {
		// An open single project always wins; the batch project is described only when no single
		// project is open.
		if (project == null) {
			if (batchProject == null) {
				return NO_PROJECT;
			}
			String text = "Batch project: " + batchProject.getProjectName();
			if (batchProject.getAssay() != null) {
				text += " | Assay: " + batchProject.getAssay().getMethodName();
			}
			return text;
		}
		StringBuilder text = new StringBuilder("Project: ").append(project.getProjectName());
		AssayMethod assay = project.getActiveAssay();
		// The sample, file and bin counts all depend on the assay, so without one they are left
		// out.
		if (assay == null) {
			return text.append(" | No assay selected").toString();
		}
		text.append(" | Assay: ").append(assay.getMethodName());
		// Null collections count as 0, so a partly filled project still gets a full line.
		text.append(" | Samples: ").append(project.getSamples() == null ? 0 : project.getSamples().size());
		Collection<DataFile> files = project.getDataFilesForMethod(assay);
		Collection<DataFile> activeFiles = project.getActiveDataFilesForMethod(assay);
		text.append(" | Data files: ").append(activeFiles == null ? 0 : activeFiles.size())
				.append(" of ").append(files == null ? 0 : files.size()).append(" enabled");
		// The results maps are keyed by assay. An assay that has no results yet gives null, which
		// counts as 0 bins.
		text.append(" | Untargeted bins: ").append(count(project.getUntargetedResultsMap().get(assay)));
		text.append(" | Targeted bins: ").append(count(project.getTargetedResultsMap().get(assay)));
		return text.toString();
	}

	private static int count(Collection<IROAFeatureBin> bins) {
		return bins == null ? 0 : bins.size();
	}

	@Override
	public void experimentDesignChanged(ExperimentDesignChangeEvent event) {
		// The event may arrive on any thread; refreshStatus moves the label change to the event
		// thread.
		refreshStatus();
	}
}
