package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.projectload.RawDataCopyTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import umich.ms.datatypes.LCMSData;

/**
 * The raw data files of one assay of the project, with the assay's details. Raw files copied into
 * the project by a RawDataCopyTask this panel is the parent of become data files of the assay,
 * attached to the samples they were matched with.
 */
public class ExperimentPanel extends JPanel implements TaskListener {

	private static final long serialVersionUID = -5214630271519863725L;

	private ClusterFinderProject project;
	private AssayMethod assay;
	private MethodInfoPanel methodInfoPanel;
	private DataFileTable dataFileTable;

	public ExperimentPanel(ClusterFinderProject project, AssayMethod assay) {
		super(new BorderLayout(0, 0));
		methodInfoPanel = new MethodInfoPanel();
		add(methodInfoPanel, BorderLayout.NORTH);
		dataFileTable = new DataFileTable();
		add(new JScrollPane(dataFileTable), BorderLayout.CENTER);
		showAssay(project, assay);
	}

	/**
	 * Lists the assay's data files of the project again.
	 */
	public void showAssay(ClusterFinderProject project, AssayMethod assay) {
		this.project = project;
		this.assay = assay;
		// A missing project or a null file list gives an empty table. getDataFilesForMethod is
		// called twice.
		Collection<DataFile> files = project == null || project.getDataFilesForMethod(assay) == null
				? new ArrayList<>() : project.getDataFilesForMethod(assay);
		dataFileTable.addDataFiles(files, true);
		// Method details are shown only with a project; the sample count is always set, and is 0
		// without one.
		if (project != null)
			methodInfoPanel.setMethod(assay);
		methodInfoPanel.setSampleCount(files.size());
	}

	public ClusterFinderProject getProject() {
		return project;
	}

	/**
	 * The assay whose raw data folder the files are copied to.
	 */
	public AssayMethod getSubfolder() {
		return assay;
	}

	public Collection<DataFile> getSelectedDataFiles() {
		return dataFileTable.getSelectedDataFiles();
	}

	/**
	 * When the copy task this panel was given to finishes, each copied file becomes a data file of
	 * the assay attached to its sample, its loaded data structure is cached, and the design tells
	 * its listeners.
	 */
	@Override
	public void statusChanged(TaskStatusEvent event) {
		// Only a finished RawDataCopyTask is acted on; other tasks and other states are ignored.
		if (!(event.getTask() instanceof RawDataCopyTask) || event.getState() != TaskState.FINISHED)
			return;
		RawDataCopyTask task = (RawDataCopyTask) event.getTask();
		// The listener is removed so each task's files are added only once.
		task.removeTaskListener(this);
		// The event may arrive off the event dispatch thread, so the project and table changes run
		// on it.
		SwingUtilities.invokeLater(() -> addCopiedFiles(task.getCopiedSamples(), task.getDataStructures()));
	}

	void addCopiedFiles(Map<File, ExperimentalSample> copiedSamples, Map<File, LCMSData> dataStructures) {
		for (Map.Entry<File, ExperimentalSample> entry : copiedSamples.entrySet()) {
			// The data file is named after the copied file and belongs to the assay shown when the
			// copy finishes.
			DataFile dataFile = new DataFile(entry.getKey().getName(), assay);
			// The path is stored relative to the project directory, with both made absolute first.
			// A project in /p and a file /p/raw/x.mzML give "raw/x.mzML". Path.relativize throws
			// if the two have different roots.
			dataFile.setLocalPath(project.getProjectDirectory().getAbsoluteFile().toPath().relativize(entry.getKey().getAbsoluteFile().toPath()).toString());
			entry.getValue().addDataFile(dataFile);
			project.addDataFile(dataFile, assay);
			// Only files whose data structure was loaded during the copy are cached.
			if (dataStructures.get(entry.getKey()) != null)
				ClusterFinderCore.putLcmsData(dataFile, dataStructures.get(entry.getKey()));
		}
		// One event is fired after all files are added, not one per file.
		project.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
	}
}
