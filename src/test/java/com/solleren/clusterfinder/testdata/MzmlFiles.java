/*
 * Builds synthetic MS1 data and writes it as indexed mzML. iroaScans samples each compound's
 * Gaussian elution at every scan time and adds its C12 and C13 binomial envelopes into an
 * m/z-sorted map, which becomes the scan's arrays. write builds the whole XML in one
 * StringBuilder, noting each spectrum's byte offset and the index list's offset as it goes, and
 * only then writes the file, so the offsets always match the text written.
 */
package com.solleren.clusterfinder.testdata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes tiny valid indexed mzML files for tests: centroided positive-mode MS1 scans with
 * retention times (minutes) and m/z / intensity arrays as base64 little-endian 64-bit floats,
 * uncompressed. {@link #iroaScans} makes scans holding IROA C12/C13 isotopic patterns (peaks
 * spaced by {@link #C13_C12_DIFF}) that elute as a Gaussian peak.
 */
public final class MzmlFiles {

	/** Mass difference between a 13C and a 12C atom. */
	public static final double C13_C12_DIFF = 1.00335;

	/** One MS1 scan: retention time in minutes, m/z values and their intensities. */
	public record Scan(double rtMinutes, double[] mzs, double[] intensities) {
	}

	/** One IROA compound: C12 monoisotopic m/z, number of carbons, apex RT (min), apex height. */
	public record IroaCompound(double c12Mz, int carbons, double apexRt, double height) {
	}

	private MzmlFiles() {
	}

	/**
	 * Scans every rtStep minutes from rtStart; each compound elutes as a Gaussian (sigma 0.05 min)
	 * around its apex as a C12 envelope (5% 13C: M, M+1, ...) and a C13 envelope (95% 13C:
	 * M+n, M+n-1, ...), binomial isotopologue intensities of at least 1% of the strongest.
	 */
	public static List<Scan> iroaScans(int count, double rtStart, double rtStep, IroaCompound... compounds) {
		List<Scan> scans = new ArrayList<>();
		for (int s = 0; s < count; s++) {
			// Scan times step evenly, e.g. start 1.0 and step 0.01 give 1.00, 1.01, 1.02 and so
			// on.
			double rt = rtStart + s * rtStep;
			// The TreeMap keeps m/z ascending for the arrays built from it, and merge sums
			// intensities that land on the same m/z key.
			TreeMap<Double, Double> peaks = new TreeMap<>();
			for (IroaCompound c : compounds) {
				// Gaussian with sigma 0.05 min: 0.05 min from the apex gives exp(-0.5) ≈ 0.61,
				// 0.15 min gives exp(-4.5) ≈ 0.011.
				double shape = Math.exp(-Math.pow(rt - c.apexRt(), 2) / (2 * 0.05 * 0.05));
				// Below 0.001, i.e. more than about 0.186 min from the apex, the compound adds
				// nothing to this scan.
				if (shape < 1e-3) {
					continue;
				}
				// Both envelopes share the same shape, so their ratio stays fixed across the
				// elution peak.
				addEnvelope(peaks, c, 0.05, shape);
				addEnvelope(peaks, c, 0.95, shape);
			}
			// A scan with no compound near its time gets empty arrays but is still added.
			double[] mzs = new double[peaks.size()];
			double[] ints = new double[peaks.size()];
			int i = 0;
			for (Map.Entry<Double, Double> e : peaks.entrySet()) {
				mzs[i] = e.getKey();
				ints[i++] = e.getValue();
			}
			scans.add(new Scan(rt, mzs, ints));
		}
		return scans;
	}

	private static void addEnvelope(Map<Double, Double> peaks, IroaCompound c, double p13, double shape) {
		int n = c.carbons();
		double[] prob = new double[n + 1];
		double max = 0;
		for (int k = 0; k <= n; k++) {
			// Binomial probability C(n,k)·p^k·(1−p)^(n−k), built in log space; e.g. n=10, p=0.05:
			// k=0 gives 0.95^10 ≈ 0.599, k=1 gives 10·0.05·0.95^9 ≈ 0.315.
			prob[k] = Math.exp(logChoose(n, k) + k * Math.log(p13) + (n - k) * Math.log(1 - p13));
			max = Math.max(max, prob[k]);
		}
		for (int k = 0; k <= n; k++) {
			// Keeps isotopologues at least 1% of the strongest; for n=10, p=0.05 the ratios are 1,
			// 0.526, 0.125, 0.0175, then 0.0016 at k=4, which is dropped.
			if (prob[k] / max >= 0.01) {
				// Rounding to five decimals gives peaks of equal rounded m/z, e.g. from different
				// compounds, one map key, so their intensities are summed.
				double mz = Math.round((c.c12Mz() + k * C13_C12_DIFF) * 1e5) / 1e5;
				// Scaling by max makes the strongest isotopologue of each envelope equal height at
				// the apex.
				peaks.merge(mz, c.height() * shape * prob[k] / max, Double::sum);
			}
		}
	}

	/**
	 * log C(n,k) as the sum of log((n−k+i)/i) for i = 1..k; k = 0 gives 0, i.e. C = 1; e.g. n=4,
	 * k=2: log 3 + log 2 = log 6.
	 */
	private static double logChoose(int n, int k) {
		double r = 0;
		for (int i = 1; i <= k; i++) {
			r += Math.log(n - k + i) - Math.log(i);
		}
		return r;
	}

	/** Writes the scans as an indexed mzML file and returns its path. */
	public static Path write(Path file, List<Scan> scans) throws IOException {
		// The file name becomes the run id, escaped since it goes into an attribute.
		String name = file.getFileName().toString();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
				.append("<indexedmzML xmlns=\"http://psi.hupo.org/ms/mzml\" ")
				.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n")
				.append("<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" id=\"test\" version=\"1.1.0\">\n")
				.append("<cvList count=\"2\">\n")
				.append("<cv id=\"MS\" fullName=\"Proteomics Standards Initiative Mass Spectrometry Ontology\" version=\"4.1.0\" URI=\"https://raw.githubusercontent.com/HUPO-PSI/psi-ms-CV/master/psi-ms.obo\"/>\n")
				.append("<cv id=\"UO\" fullName=\"Unit Ontology\" version=\"09:04:2014\" URI=\"https://raw.githubusercontent.com/bio-ontology-research-group/unit-ontology/master/unit.obo\"/>\n")
				.append("</cvList>\n")
				.append("<fileDescription><fileContent>\n")
				.append("<cvParam cvRef=\"MS\" accession=\"MS:1000579\" name=\"MS1 spectrum\" value=\"\"/>\n")
				.append("<cvParam cvRef=\"MS\" accession=\"MS:1000127\" name=\"centroid spectrum\" value=\"\"/>\n")
				.append("</fileContent></fileDescription>\n")
				.append("<softwareList count=\"1\"><software id=\"test\" version=\"1\">")
				.append("<cvParam cvRef=\"MS\" accession=\"MS:1000799\" name=\"custom unreleased software tool\" value=\"test\"/>")
				.append("</software></softwareList>\n")
				.append("<instrumentConfigurationList count=\"1\"><instrumentConfiguration id=\"IC1\">")
				.append("<cvParam cvRef=\"MS\" accession=\"MS:1000031\" name=\"instrument model\" value=\"\"/>")
				.append("</instrumentConfiguration></instrumentConfigurationList>\n")
				.append("<dataProcessingList count=\"1\"><dataProcessing id=\"DP1\"><processingMethod order=\"1\" softwareRef=\"test\">")
				.append("<cvParam cvRef=\"MS\" accession=\"MS:1000035\" name=\"peak picking\" value=\"\"/>")
				.append("</processingMethod></dataProcessing></dataProcessingList>\n")
				.append("<run id=\"").append(escape(name)).append("\" defaultInstrumentConfigurationRef=\"IC1\">\n")
				.append("<spectrumList count=\"").append(scans.size()).append("\" defaultDataProcessingRef=\"DP1\">\n");
		// ids and offsets are filled in step, so position i of each belongs to the same spectrum
		// for the index written below.
		List<String> ids = new ArrayList<>();
		List<Long> offsets = new ArrayList<>();
		for (int i = 0; i < scans.size(); i++) {
			Scan scan = scans.get(i);
			String id = "scan=" + (i + 1);
			ids.add(id);
			// Taken before the spectrum is appended: the UTF-8 byte length of all text so far is
			// where the spectrum element starts.
			offsets.add((long) sb.toString().getBytes(StandardCharsets.UTF_8).length);
			// Only the m/z count is written as the array length, so each scan needs m/z and
			// intensity arrays of equal length.
			int n = scan.mzs().length;
			// Locale.ROOT keeps the decimal point a dot whatever the default locale is.
			sb.append("<spectrum index=\"").append(i).append("\" id=\"").append(id)
					.append("\" defaultArrayLength=\"").append(n).append("\">\n")
					.append("<cvParam cvRef=\"MS\" accession=\"MS:1000579\" name=\"MS1 spectrum\" value=\"\"/>\n")
					.append("<cvParam cvRef=\"MS\" accession=\"MS:1000511\" name=\"ms level\" value=\"1\"/>\n")
					.append("<cvParam cvRef=\"MS\" accession=\"MS:1000130\" name=\"positive scan\" value=\"\"/>\n")
					.append("<cvParam cvRef=\"MS\" accession=\"MS:1000127\" name=\"centroid spectrum\" value=\"\"/>\n")
					.append("<scanList count=\"1\">")
					.append("<cvParam cvRef=\"MS\" accession=\"MS:1000795\" name=\"no combination\" value=\"\"/>")
					.append("<scan><cvParam cvRef=\"MS\" accession=\"MS:1000016\" name=\"scan start time\" value=\"")
					.append(String.format(Locale.ROOT, "%.6f", scan.rtMinutes()))
					.append("\" unitCvRef=\"UO\" unitAccession=\"UO:0000031\" unitName=\"minute\"/></scan></scanList>\n")
					.append("<binaryDataArrayList count=\"2\">\n");
			appendArray(sb, scan.mzs(), "MS:1000514", "m/z array",
					"unitCvRef=\"MS\" unitAccession=\"MS:1000040\" unitName=\"m/z\"");
			appendArray(sb, scan.intensities(), "MS:1000515", "intensity array",
					"unitCvRef=\"MS\" unitAccession=\"MS:1000131\" unitName=\"number of detector counts\"");
			sb.append("</binaryDataArrayList>\n</spectrum>\n");
		}
		sb.append("</spectrumList>\n</run>\n</mzML>\n");
		// Byte offset of the indexList element, measured after the closing mzML tag is in place.
		long indexListOffset = sb.toString().getBytes(StandardCharsets.UTF_8).length;
		sb.append("<indexList count=\"1\">\n<index name=\"spectrum\">\n");
		for (int i = 0; i < ids.size(); i++) {
			sb.append("<offset idRef=\"").append(ids.get(i)).append("\">").append(offsets.get(i)).append("</offset>\n");
		}
		sb.append("</index>\n</indexList>\n<indexListOffset>").append(indexListOffset)
				.append("</indexListOffset>\n</indexedmzML>\n");
		// toAbsolutePath gives a bare file name a parent folder to create.
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
		return file;
	}

	private static void appendArray(StringBuilder sb, double[] values, String accession, String name, String unit) {
		// 8 bytes per double, little-endian as the format declares; e.g. 3 values give 24 bytes
		// and a 32-character base64 string.
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values) {
			buffer.putDouble(v);
		}
		String encoded = Base64.getEncoder().encodeToString(buffer.array());
		// encodedLength is the base64 character count, not the byte count.
		sb.append("<binaryDataArray encodedLength=\"").append(encoded.length()).append("\">\n")
				.append("<cvParam cvRef=\"MS\" accession=\"MS:1000523\" name=\"64-bit float\" value=\"\"/>\n")
				.append("<cvParam cvRef=\"MS\" accession=\"MS:1000576\" name=\"no compression\" value=\"\"/>\n")
				.append("<cvParam cvRef=\"MS\" accession=\"").append(accession).append("\" name=\"").append(name)
				.append("\" value=\"\" ").append(unit).append("/>\n")
				.append("<binary>").append(encoded).append("</binary>\n</binaryDataArray>\n");
	}

	private static String escape(String s) {
		// & is replaced first so the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
