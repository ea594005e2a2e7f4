package com.solleren.clusterfinder.gui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SupportedRawDataTypes;
import com.solleren.clusterfinder.extraction.chromatogram.RawDataConversionTask;
import com.solleren.clusterfinder.extraction.chromatogram.SpectrumExtractor;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import com.solleren.clusterfinder.testdata.MzmlFiles;
import com.solleren.clusterfinder.utils.Range;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Extract average spectrum" of the raw data examiner (ClusterPanel) runs SpectrumExtractor
 * over the marked retention time range of an mzML file; the scans in the range are averaged per
 * m/z and the spectrum is kept on the data file for the tree. Vendor raw files are converted by
 * RawDataConversionTask, one child task per file.
 */
class RawDataJobsTest {

	@TempDir
	Path dir;

	@Test
	void averageSpectrumOverRetentionTimeRange() throws Exception {
		List<MzmlFiles.Scan> scans = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			// scans at 1.0 .. 1.5 min; the 300.1 peak only in the last scan, outside the range
			double[] mzs = i == 5 ? new double[] {200.0, 300.1} : new double[] {200.0, 250.05};
			double[] intensities = i == 5 ? new double[] {1000, 500} : new double[] {100 * (i + 1), 50};
			scans.add(new MzmlFiles.Scan(1.0 + 0.1 * i, mzs, intensities));
		}
		Path mzml = MzmlFiles.write(dir.resolve("sample1.mzML"), scans);
		DataFile file = new DataFile("sample1.mzML", null);
		file.setLocalPath(mzml.toString());

		SpectrumExtractor task = new SpectrumExtractor(List.of(file), new Range(0.95, 1.35), 10.0, MassErrorType.ppm,
				Polarity.Positive);
		task.run();

		assertEquals(TaskState.FINISHED, task.getStatus());
		assertEquals(1, task.getSpectra().size());
		AverageMassSpectrum spectrum = task.getSpectra().iterator().next();
		assertTrue(file.getUserSpectra().contains(spectrum));
		List<MsPoint> points = new ArrayList<>(spectrum.getMasSpectrum().getAllPoints());
		points.sort((a, b) -> Double.compare(a.getMz(), b.getMz()));
		assertEquals(2, points.size(), points.toString());
		assertEquals(200.0, points.get(0).getMz(), 1e-4);
		assertEquals(250.0, points.get(0).getIntensity(), 1e-6);
		assertEquals(250.05, points.get(1).getMz(), 1e-4);
	}

	@Test
	void conversionEndsInErrorWhenAFileCannotBeConverted() throws Exception {
		Field runner = MainWindow.class.getDeclaredField("taskRunner");
		runner.setAccessible(true);
		runner.set(null, new ImmediateTaskController());
		try {
			// no converter at this path, so the one file's conversion fails
			RawDataConversionTask task = new RawDataConversionTask(dir.toFile(),
					List.of(dir.resolve("sample1.raw").toFile()), dir.resolve("msconvert").toString(),
					SupportedRawDataTypes.MZML);
			task.run();

			assertEquals(TaskState.ERROR, task.getStatus());
		} finally {
			runner.set(null, null);
		}
	}
}
