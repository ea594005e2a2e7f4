package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.main.DataSourceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;

/**
 * Reads mzML/mzXML raw data through msftbx: whole files, the MS1 points of a retention time range
 * and the peaks of single scans.
 */
public final class RawDataReader {

	private RawDataReader() {
	}

	/**
	 * Loads the scans and spectra of the given MS level (1 or 2; any other level loads the whole
	 * run) of every file. The caller releases each LCMSData's memory when done; user is the owner
	 * msftbx records for the loaded data.
	 */
	public static Map<DataFile, LCMSData> loadLcmsData(Collection<DataFile> files, int msLevel, Object user)
			throws FileParsingException {
		// Levels other than 1 and 2 fall through to WHOLE_RUN, which loads every MS level.
		LCMSDataSubset subset = msLevel == 1 ? LCMSDataSubset.MS1_WITH_SPECTRA
				: msLevel == 2 ? LCMSDataSubset.MS2_WITH_SPECTRA : LCMSDataSubset.WHOLE_RUN;
		Map<DataFile, LCMSData> dataByFile = new LinkedHashMap<>();
		for (DataFile file : files) {
			LCMSData data = DataSourceFactory.createLcmsData(file);
			// One unopenable file stops the whole load with an exception; nothing is returned for
			// the files read before it.
			if (data == null) {
				throw new FileParsingException("Raw data file of " + file.getFileName() + " can not be opened");
			}
			// The spectra are read here, one file at a time, before the next file is opened.
			data.load(subset, user);
			// The LinkedHashMap returns the files in the order they were given.
			dataByFile.put(file, data);
		}
		return dataByFile;
	}

	/**
	 * The MS1 points of the retention time range in scans of the polarity (null for any) with at
	 * least minIntensity, merged across scans into m/z buckets of the mass tolerance (each bucket
	 * gives its average point).
	 */
	public static Collection<MsPoint> readPoints(LCMSData data, Range rtRange, Double massTolerance,
			MassErrorType massErrorType, Polarity polarity, double minIntensity) {
		List<MsPoint> points = new ArrayList<>();
		// Only MS1 scans are taken; a null map means no scan falls inside the span.
		NavigableMap<Integer, IScan> scans = data.getScans().getScansByRtSpanAtMsLevel(rtRange.getMin(),
				rtRange.getMax(), 1);
		if (scans != null) {
			for (IScan scan : scans.values()) {
				// Scans that carry no polarity are kept whatever polarity is asked for.
				if (polarity == null || scan.getPolarity() == null || scan.getPolarity() == polarity) {
					points.addAll(getPeaks(scan, minIntensity));
				}
			}
		}
		// An empty list is returned as it is, without going through the bucketing.
		if (points.isEmpty()) {
			return points;
		}
		return SpectrumUtils.bucketAveragePoints(points, massTolerance, massErrorType);
	}

	/**
	 * The peaks of a scan with at least minIntensity, in spectrum order, each carrying the scan
	 * number; the spectrum is read from the file when the scan does not hold it. A scan whose
	 * spectrum can not be read has no peaks.
	 */
	public static List<MsPoint> getPeaks(IScan scan, double minIntensity) {
		List<MsPoint> peaks = new ArrayList<>();
		// A scan loaded without its spectrum reads it from the file on demand.
		if (scan.getSpectrum() == null) {
			try {
				scan.fetchSpectrum();
			} catch (FileParsingException e) {
				// A parse failure is swallowed: the scan simply adds no points.
				return peaks;
			}
		}
		ISpectrum spectrum = scan.getSpectrum();
		// The spectrum can still be missing after a fetch that did not throw.
		if (spectrum == null) {
			return peaks;
		}
		double[] mzs = spectrum.getMZs();
		double[] intensities = spectrum.getIntensities();
		// The m/z and intensity arrays are read in step, so index i is one peak.
		for (int i = 0; i < mzs.length; i++) {
			// The threshold is inclusive: a peak exactly at minIntensity is kept.
			if (intensities[i] >= minIntensity) {
				peaks.add(new MsPoint(mzs[i], intensities[i], scan.getNum()));
			}
		}
		return peaks;
	}
}
