/*
 * Reads one MS2 spectrum from a text or XML spectrum file and builds a TandemMassSpectrum of level
 * 2. The MSP path splits the file into blank-line-separated records, picks one, and reads the
 * precursor and the peak lines; the CEF path takes the first spectrum whose type attribute is the
 * MS2 type. In both paths the parent point gets the highest fragment intensity, or 0 when there
 * are no peaks.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CefConstants;
import com.solleren.clusterfinder.data.enums.MSPField;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one tandem spectrum from an MSP (NIST text) or CEF XML spectrum file.
 */
public final class MsFileReader {

	private MsFileReader() {
	}

	/**
	 * The MSP record named like the feature, else the first record: PrecursorMZ gives the parent
	 * m/z (with the most intense peak's intensity), the "m/z intensity" lines after Num Peaks the
	 * fragments.
	 */
	public static TandemMassSpectrum readMspFile(File file, LibraryMsFeature feature) throws IOException {
		// Runs of blank lines close at most one record, so no empty records are stored.
		List<List<String>> records = new ArrayList<>();
		List<String> record = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank()) {
				if (!record.isEmpty()) {
					records.add(record);
					record = new ArrayList<>();
				}
			} else {
				record.add(line.trim());
			}
		}
		// The last record needs no trailing blank line; it is added here.
		if (!record.isEmpty()) {
			records.add(record);
		}
		if (records.isEmpty()) {
			throw new IOException("No MSP record in " + file);
		}
		// The first record whose name equals the feature's name, ignoring case, wins; a null
		// feature or name keeps the first record.
		List<String> chosen = records.get(0);
		String featureName = feature == null ? null : feature.getName();
		for (List<String> candidate : records) {
			if (featureName != null && featureName.equalsIgnoreCase(mspValue(candidate, MSPField.NAME))) {
				chosen = candidate;
				break;
			}
		}

		String precursor = mspValue(chosen, MSPField.PRECURSORMZ);
		if (precursor == null) {
			throw new IOException("MSP record without " + MSPField.PRECURSORMZ.getName() + " in " + file);
		}
		List<MsPoint> peaks = new ArrayList<>();
		boolean inPeaks = false;
		for (String line : chosen) {
			if (inPeaks) {
				// Lines were trimmed on reading, so the first token is never empty; "85.03 100"
				// and "85.03:100" both give m/z 85.03 and intensity 100, and tokens past the
				// second are ignored.
				String[] values = line.split("[\\s,;:]+");
				if (values.length >= 2) {
					peaks.add(new MsPoint(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
				}
			} else if (line.regionMatches(true, 0, MSPField.NUM_PEAKS.getName(), 0, MSPField.NUM_PEAKS.getName().length())) {
				inPeaks = true;
			}
		}
		return new TandemMassSpectrum(2, new MsPoint(Double.parseDouble(precursor), maxIntensity(peaks)), peaks);
	}

	private static String mspValue(List<String> record, MSPField field) {
		for (String line : record) {
			int colon = line.indexOf(':');
			// Requiring colon > 0 skips lines that start with a colon; the key is trimmed, so
			// "PrecursorMZ : 301.1" gives "301.1".
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(field.getName())) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * The first MS2 spectrum of a CEF file: MzOfInterest gives the parent m/z, the MSPeaks p
	 * elements (x = m/z, y = intensity) the fragments.
	 */
	public static TandemMassSpectrum readXmlFile(File file) throws IOException {
		Document document = XmlUtils.parseXmlFile(file);
		NodeList spectra = document.getElementsByTagName("Spectrum");
		for (int i = 0; i < spectra.getLength(); i++) {
			Element spectrum = (Element) spectra.item(i);
			if (!CefConstants.MS2_SPECTRUM.getName().equals(spectrum.getAttribute("type"))) {
				continue;
			}
			// getElementsByTagName searches all descendants, and the first mz element found gives
			// the parent m/z.
			NodeList mzOfInterest = spectrum.getElementsByTagName("mz");
			if (mzOfInterest.getLength() == 0) {
				throw new IOException("MS2 spectrum without MzOfInterest in " + file);
			}
			List<MsPoint> peaks = new ArrayList<>();
			NodeList points = spectrum.getElementsByTagName("p");
			for (int j = 0; j < points.getLength(); j++) {
				Element point = (Element) points.item(j);
				peaks.add(new MsPoint(Double.parseDouble(point.getAttribute("x")),
						Double.parseDouble(point.getAttribute("y"))));
			}
			double parentMz = Double.parseDouble(mzOfInterest.item(0).getTextContent().trim());
			return new TandemMassSpectrum(2, new MsPoint(parentMz, maxIntensity(peaks)), peaks);
		}
		throw new IOException("No MS2 spectrum in " + file);
	}

	private static double maxIntensity(List<MsPoint> peaks) {
		// Returns 0 for an empty peak list instead of failing.
		return peaks.stream().mapToDouble(MsPoint::getIntensity).max().orElse(0.0d);
	}
}
