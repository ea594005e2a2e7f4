package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.persistence.io.ProgressReporter;
import com.solleren.clusterfinder.persistence.io.jackson.JacksonProjectSerializer;
import com.solleren.clusterfinder.persistence.io.xstream.XStreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project file helpers: saving and loading project and batch project files, reading stored assay
 * preferences, and enabling the samples of one control level with its 13C incorporation settings.
 */
public final class ProjectFileUtils {

	private static final Logger LOG = LoggerFactory.getLogger(ProjectFileUtils.class);

	private static final String SAMPLE_INCORPORATION = "% [13C] incorporation in sample";
	private static final String CONTROL_INCORPORATION = "% [13C] incorporation in control";

	/** 13C incorporation of unlabelled (natural abundance) samples, percent. */
	private static final double NATURAL_INCORPORATION = 1.1d;
	/** 13C incorporation of labelled IROA samples, percent. */
	private static final double SAMPLE_LABEL_INCORPORATION = 5.0d;
	/** 13C incorporation of the IROA control (internal standard), percent. */
	private static final double CONTROL_LABEL_INCORPORATION = 95.0d;

	private ProjectFileUtils() {
	}

	public static String getProjectFilePath(ClusterFinderProject project) {
		// Returns an empty string when there is no project or no project file.
		return project == null || project.getProjectFile() == null ? "" : project.getProjectFile().getAbsolutePath();
	}

	/**
	 * Writes the project file (the project without results), creating its folder when missing.
	 *
	 * @throws UncheckedIOException when the file can not be written
	 */
	public static void saveProject(ClusterFinderProject project) {
		File projectFile = project.getProjectFile();
		try {
			// getAbsoluteFile gives a bare file name a parent folder. Without it, getParentFile
			// would return null.
			Files.createDirectories(projectFile.getAbsoluteFile().getParentFile().toPath());
			// Only the skeleton is written, so results are not stored in this file.
			JacksonProjectSerializer.createDefault().serializeSkeletonToZip(project, projectFile, (ProgressReporter) null);
		} catch (IOException e) {
			// The exception is unchecked, so callers without a throws clause can save.
			throw new UncheckedIOException("Failed to save project file " + projectFile, e);
		}
	}

	public static void saveBatchProject(CFBatchProject batchProject) throws IOException {
		File projectFile = batchProject.getProjectFile();
		Files.createDirectories(projectFile.getAbsoluteFile().getParentFile().toPath());
		JacksonProjectSerializer.createDefault().serializeToZip(batchProject, batchProject.getProjectName(), projectFile,
				(ProgressReporter) null);
	}

	public static CFBatchProject loadBatchProject(File projectFile) throws IOException {
		CFBatchProject project = JacksonProjectSerializer.createDefault()
				.deserializeFromZip(projectFile, CFBatchProject.class)
				.orElseThrow(() -> new IOException("No batch project in " + projectFile));
		// The project points to the file it was read from, wherever it was saved before.
		project.setProjectFile(projectFile);
		return project;
	}

	/**
	 * Problems that keep a project of this name from being created in the directory: entries
	 * whose name equals the project name or project file name apart from letter case (the file
	 * systems of Windows and macOS would treat them as the same).
	 */
	public static Collection<String> checkFileConflicts(String projectName, File directory) {
		List<String> errors = new ArrayList<>();
		String projectFileName = projectName + "." + ClusterFinderConfiguration.getProjectFileExtension();
		// listFiles returns null when the path is not a readable directory.
		File[] entries = directory.listFiles();
		if (entries == null) {
			errors.add("Directory " + directory.getPath() + " can not be read");
			return errors;
		}
		for (File entry : entries) {
			// Names are compared ignoring case on every file system, so a project made here can
			// also be opened where case is ignored.
			if (entry.getName().equalsIgnoreCase(projectName) || entry.getName().equalsIgnoreCase(projectFileName)) {
				errors.add((entry.isDirectory() ? "Directory " : "File ") + entry.getPath()
						+ " conflicts with the project name \"" + projectName + "\"");
			}
		}
		return errors;
	}

	/**
	 * Reads the assay preferences stored with results (an XML map of assay method to
	 * preferences) into the project, matching the assays by method name; a missing file changes
	 * nothing.
	 */
	@SuppressWarnings("unchecked")
	public static void loadAssayPreferences(ClusterFinderProject project, File preferencesFile) throws IOException {
		if (preferencesFile == null || !preferencesFile.exists()) {
			return;
		}
		Map<AssayMethod, AssayPreferences> stored;
		try (Reader reader = Files.newBufferedReader(preferencesFile.toPath(), StandardCharsets.UTF_8)) {
			// Content that is not a Map fails this cast with a RuntimeException, which is reported
			// as an IOException.
			stored = (Map<AssayMethod, AssayPreferences>) XStreamFactory.getXStream().fromXML(reader);
		} catch (RuntimeException e) {
			throw new IOException("Can not read assay preferences from " + preferencesFile, e);
		}
		if (stored == null) {
			return;
		}
		for (AssayMethod assay : project.getAssays()) {
			for (Map.Entry<AssayMethod, AssayPreferences> entry : stored.entrySet()) {
				// Assays are matched by method name rather than by map lookup, so the stored keys
				// need not equal the project's assay objects. Assays with no stored entry keep
				// their current preferences.
				if (entry.getKey().getMethodName().equals(assay.getMethodName())) {
					project.getPreferencesMap().put(assay, entry.getValue());
				}
			}
		}
	}

	/**
	 * Loads the assay preferences of a project read from files: the given preferences file when
	 * override is set, else the file stored with the first result file, else the one beside the
	 * project file. A file that can not be read leaves the current preferences.
	 */
	public static void loadPreferences(ClusterFinderProject project, File projectFile, Collection<File> resultFiles,
			boolean override, File preferencesFile) {
		File source;
		// When override is set without a file, the default locations are used.
		if (override && preferencesFile != null) {
			source = preferencesFile;
		} else if (resultFiles != null && !resultFiles.isEmpty()) {
			// The preferences file is looked for in the folder of the first result file in the
			// collection's iteration order.
			source = new File(resultFiles.iterator().next().getParentFile(),
					ClusterFinderConfiguration.ASSAY_PREFERENCES_FILE_NAME);
		} else {
			// projectFile must not be null when there are no result files.
			source = new File(projectFile.getParentFile(), ClusterFinderConfiguration.ASSAY_PREFERENCES_FILE_NAME);
		}
		try {
			loadAssayPreferences(project, source);
		} catch (IOException e) {
			// The error is logged, not thrown. Preferences are only replaced after a full read, so
			// they stay unchanged.
			LOG.error("Failed to load assay preferences from {}", source, e);
		}
	}

	public static void enableLtrsSamplesOnly(ClusterFinderProject project, boolean applySettings) {
		enableSamplesOnly(project, ControlLevel.LTRS, applySettings);
	}

	public static void enableIsSamplesOnly(ClusterFinderProject project, boolean applySettings) {
		enableSamplesOnly(project, ControlLevel.IS_ONLY, applySettings);
	}

	public static void enableRegularSamplesOnly(ClusterFinderProject project, boolean applySettings) {
		enableSamplesOnly(project, ControlLevel.REGULAR, applySettings);
	}

	/**
	 * Enables the samples of the control level and their data files, disables all others, and
	 * with applySettings sets the 13C incorporation of the level.
	 */
	private static void enableSamplesOnly(ClusterFinderProject project, ExperimentDesignLevel level,
			boolean applySettings) {
		for (ExperimentalSample sample : project.getExperimentDesign().getSamples()) {
			// Samples are matched by level name. A sample without a control level is always
			// disabled.
			boolean enabled = sample.getControlLevel() != null
					&& sample.getControlLevel().getName().equals(level.getName());
			sample.setEnabled(enabled);
			for (Set<DataFile> files : sample.getDataFilesMap().values()) {
				// Every data file follows its sample's enabled flag.
				files.forEach(file -> file.setEnabled(enabled));
			}
		}
		// The event fires once, after all samples have changed.
		project.getExperimentDesign().fireExperimentDesignEvent(ParameterSetStatus.CHANGED);
		if (applySettings) {
			// The settings go to the project passed in, which need not be the open one.
			applyControlLevelSettings(project, project.getProjectType(), level);
		}
	}

	/**
	 * Sets the 13C incorporation of the IROA search settings of every assay of the open project
	 * for analysing samples of the control level: the control is 95%; regular samples of TruQuant
	 * and phenotypic projects are unlabelled (1.1%), all other samples are labelled at 5%.
	 */
	public static void applyControlLevelSettings(ProjectType projectType, ExperimentDesignLevel level) {
		// With no project open, nothing changes.
		applyControlLevelSettings(ClusterFinderCore.getCurrentProject(), projectType, level);
	}

	private static void applyControlLevelSettings(ClusterFinderProject project, ProjectType projectType,
			ExperimentDesignLevel level) {
		if (project == null) {
			return;
		}
		// Only the regular level of the three listed project types counts as unlabelled. The
		// control value is 95% at every level.
		boolean unlabelledSamples = level.getName().equals(ControlLevel.REGULAR.getName())
				&& (projectType == ProjectType.TRU_QUANT || projectType == ProjectType.TRU_QUANT_CALIBRATION
						|| projectType == ProjectType.PHENOTYPIC_IROA);
		double sampleIncorporation = unlabelledSamples ? NATURAL_INCORPORATION : SAMPLE_LABEL_INCORPORATION;
		for (AssayPreferences preferences : project.getPreferencesMap().values()) {
			// Both IROA setting sets are updated, and an assay without one of them is skipped for
			// that set.
			for (SettingsClassMap settings : List.of(SettingsClassMap.UNTARGETED_IROA, SettingsClassMap.TARGETED_IROA)) {
				ParameterSet parameters = preferences.getParametersMap().get(settings);
				if (parameters != null) {
					// Parameters are looked up by their exact display names, so these strings must
					// match the names in the parameter set.
					parameters.getParameter(SAMPLE_INCORPORATION).setValue(sampleIncorporation);
					parameters.getParameter(CONTROL_INCORPORATION).setValue(CONTROL_LABEL_INCORPORATION);
				}
			}
		}
	}
}
