package com.solleren.clusterfinder.iroa.targeted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.analysis.discovery.DiscoveryIroaTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.database.AdductRegistry;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskQueue;
import com.solleren.clusterfinder.task.ui.TaskProgressPanel;
import com.solleren.clusterfinder.tasks.TaskPriority;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.testdata.MzmlFiles.IroaCompound;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.PortalProperties;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.tasks.impl.portal.PortalSubmission;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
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

/**
 * PENDING (JOBSC): T1 from untargeted results fails: TargetedIroaSearch -> IroaLibraryLoader.loadFromUntargetedResults
 * builds IROALibraryFeature(.., bin.getPrimaryAdduct(), ..), whose constructor reads adduct.getCharge(); unidentified
 * discovery bins carry FeatureBinFilter.createDefaultIdentity(bin), an identity without any adduct match, so
 * getPrimaryAdduct() is null and the search ends in ERROR ("adduct is null"). Move back once the default identity
 * carries the bin's adduct (e.g. ChemicalModificationCache.getModificationByCharge(bin.getCharge())).
 */
class TargetedSearchJobTest {


	/** Runs every submitted task at once on the calling thread. */
	static final class ImmediateController implements TaskController {
		@Override
		public void addTaskWithPriority(Task task, TaskPriority priority) {
			task.run();
		}

		@Override
		public void cancelAllTasks() {
		}

		@Override
		public TaskQueue getTaskQueue() {
			return new TaskQueue();
		}

		@Override
		public void setMaxThreads(int threads) {
		}

		@Override
		public void addListener(TaskListener listener) {
		}

		@Override
		public TaskProgressPanel getProgressPanel() {
			return null;
		}
	}

	static final IroaCompound GLUCOSE = new IroaCompound(181.07066, 6, 2.0, 2e6);
	static final IroaCompound TRYPTOPHAN = new IroaCompound(205.09715, 11, 3.0, 1e6);

	/**
	 * T1 (RUN_TARGETED_SEARCH with untargeted results as the target source): the bins of the
	 * discovery search become targets that TargetedIroaSearch looks up in every run again; the
	 * result is one targeted bin per compound, found in both files.
	 */
	@Test
	void targetedSearchFindsTheUntargetedBinsInEveryRun(@TempDir Path dir) throws Exception {
		ClusterFinderConfiguration.initialize();
		DerbyDatabase.connect("memory:targetedJobsTest", "clusterfinder", "clustfind", false);
		ChemicalModificationCache.populateDataLists();
		Field runner = MainWindow.class.getDeclaredField("taskRunner");
		runner.setAccessible(true);
		Object savedRunner = runner.get(null);
		runner.set(null, new ImmediateController());
		try {
			AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
			ClusterFinderProject project = new ClusterFinderProject("study", "targeted test", ProjectType.BASIC_IROA);
			project.setProjectFile(dir.resolve("study.cfp").toFile());
			Files.createDirectories(dir.resolve("Results"));
			Files.createDirectories(dir.resolve("Libraries"));
			project.addAssayMethod(assay);
			for (int i = 1; i <= 2; i++) {
				Path mzml = MzmlFiles.write(dir.resolve("run0" + i + ".mzML"),
						MzmlFiles.iroaScans(150, 1.0, 0.02, GLUCOSE, TRYPTOPHAN));
				DataFile file = new DataFile(mzml.getFileName().toString(), assay);
				file.setLocalPath(mzml.toAbsolutePath().toString());
				project.addDataFile(file, assay);
				ExperimentalSample sample = new ExperimentalSample("S" + i, "Sample " + i);
				sample.addDataFile(file);
				project.getExperimentDesign().addSample(sample);
			}
			ParameterSet idParameters = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
			idParameters.getParameter("Use selected custom libraries for compound identification").setValue(false);
			idParameters.getParameter("Search compound database (accurate mass + #C)").setValue(false);
			idParameters.getParameter("Generate formulas for unidentified compounds").setValue(false);
			ClusterFinderCore.setCurrentProject(project);
			DiscoveryIroaTask discovery = new DiscoveryIroaTask(project, assay);
			discovery.run();
			project.getUntargetedResultsMap().get(assay).addAll(discovery.getBins());

			TargetedIroaSearch task = new TargetedIroaSearch(project, assay, IROABinExportCategory.ALL_BINS, 0.0, false, false);
			task.run();

			assertEquals(TaskState.FINISHED, task.getState(), task.getErrorMessage());
			List<IROAFeatureBin> bins = List.copyOf(task.getBins());
			assertEquals(2, bins.size(), bins.toString());
			for (IroaCompound compound : List.of(GLUCOSE, TRYPTOPHAN)) {
				IROAFeatureBin bin = bins.stream()
						.filter(b -> Math.abs(b.getMonoisotopicMz() - compound.c12Mz()) < 0.005).findFirst().orElseThrow();
				assertEquals(compound.apexRt(), bin.getRetentionTime(), 0.05);
				assertEquals(2, bin.getDistinctDataFiles().size());
			}
		} finally {
			runner.set(null, savedRunner);
			ClusterFinderCore.setCurrentProject(null);
		}
	}
}
