/*
 * Extracts ion chromatograms from one raw LC-MS file for each feature's chromatogram definition.
 * run loads the file's scan indexes and detected polarity, then extracts chromatograms, and
 * releases the loaded data whether extraction succeeds or fails. extractChromatograms keeps only
 * definitions whose polarity matches the file, unless the file polarity is unknown or neutral. For
 * each kept definition, findScans selects scans by MS level, retention time and polarity.
 * extractIons then sums intensities inside each m/z tolerance window per scan. Results gather in
 * extractedIons, keyed by feature.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.ChromatogramDefinition;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.raw.ExtractedIonData;
import com.solleren.clusterfinder.main.DataSourceFactory;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scancollection.ScanIndex;
import umich.ms.fileio.exceptions.FileParsingException;

public class ChromatogramExtractionTask extends BaseTask {

    private DataFile dataFile;
    /**
     * Keyed by MS level and filled by loadRawData, so findScans can only run after loading.
     */
    private TreeMap<Integer, ScanIndex> scanIndexes;

    /**
     * The polarity detected for the whole file; null or Neutral turns off polarity filtering of
     * the definitions.
     */
    private Polarity polarity;

    private Map<MsFeature, ChromatogramDefinition> chromatogramDefinitions;
    /**
     * Only features whose extraction returned a non-null result get an entry.
     */
    private Map<MsFeature, Collection<ExtractedIonData>> extractedIons;

    public ChromatogramExtractionTask(DataFile dataFile, Map<MsFeature, ChromatogramDefinition> chromatogramDefinitions) {
        this.dataFile = dataFile;
        this.chromatogramDefinitions = chromatogramDefinitions;
        extractedIons = new HashMap<>();
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);
        description = "Extracting chromatograms from " + dataFile.getFileName();
        totalSteps = 100;
        // Shows 20 of 100 while the raw data loads; extractChromatograms later resets both
        // counters to one step per definition.
        processedSteps = 20;

        try {
            loadRawData();
        } catch (Exception ex) {
            ex.printStackTrace();
            setStatus(TaskState.ERROR);
            return;
        }

        try {
            extractChromatograms();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The release at the end is skipped by this return, so the data is released here
            // before reporting the error.
            DataSourceFactory.releaseData(dataFile);
            setStatus(TaskState.ERROR);
            return;
        }

        DataSourceFactory.releaseData(dataFile);
        setStatus(TaskState.FINISHED);
    }

    private void extractChromatograms() {
        Map<MsFeature, ChromatogramDefinition> bundlesOfSamePolarity = new HashMap<>();
        // With a known, non-neutral file polarity, only definitions whose own polarity equals it
        // are kept, so a definition with null polarity is dropped.
        if (polarity == null || polarity.equals(Polarity.Neutral)) {
            bundlesOfSamePolarity.putAll(chromatogramDefinitions);
        } else {
            chromatogramDefinitions.entrySet().stream()
                    .filter(e -> polarity.equals(e.getValue().getPolarity()))
                    .forEach(e -> bundlesOfSamePolarity.put(e.getKey(), e.getValue()));
        }

        if (bundlesOfSamePolarity.isEmpty()) {
            return;
        }

        totalSteps = bundlesOfSamePolarity.size();
        processedSteps = 0;

        for (Map.Entry<MsFeature, ChromatogramDefinition> entry : bundlesOfSamePolarity.entrySet()) {
            // release the data and stop when the task was canceled
            if (isCanceled()) {
                DataSourceFactory.releaseData(dataFile);
                return;
            }

            description = "Extracting chromatograms for " + entry.getKey().toString();
            Collection<ExtractedIonData> ions = extractIons(entry.getValue());
            // A null result means no scans passed the level, RT or polarity filters, and that
            // feature is left out.
            if (ions != null) {
                extractedIons.put(entry.getKey(), ions);
            }

            processedSteps++;
        }

    }

    private Collection<ExtractedIonData> extractIons(ChromatogramDefinition cd) {
        Map<Integer, IScan> scans = findScans(cd);
        if (scans == null) {
            return null;
        }

        Collection<ExtractedIonData> ions = new ArrayList<>();

        // TreeMap keys keep m/z values in ascending order, which fixes the output order and the
        // label used for the summed chromatogram.
        Map<Double, Range> mzs = new TreeMap<>(); // mappings of Mz to Mz tolerance
        List<Double> retentionTimes = new ArrayList<>();
        Map<Double, Collection<Double>> intensities = new TreeMap<>(); // mappings of Mz to list of intensity
        for (Double mz : cd.getMzList()) {
            Range mzRange = SpectrumUtils.toleranceRange(mz, cd.getMzWindowValue().doubleValue(), cd.getMassErrorType());
            mzs.put(mz, mzRange);
            intensities.put(mz, new ArrayList<>());
        }

        for (Map.Entry<Integer, IScan> scan : scans.entrySet()) {
            IScan currentScan = scan.getValue();
            // fetch spectrum only when we need
            if (currentScan.getSpectrum() == null) {
                try {
                    currentScan.fetchSpectrum();
                } catch (FileParsingException e) {
                    e.printStackTrace();
                }
            }
            // Each scan adds one retention time and one intensity per m/z, so every intensity list
            // has the same length as the rt array.
            retentionTimes.add(currentScan.getRt());

            for (Map.Entry<Double, Range> e : mzs.entrySet()) {
                int[] indices = currentScan.getSpectrum().findMzIdxs(e.getValue().getMin(), e.getValue().getMax());
                double intensity = 0;

                // Sums the intensities over the inclusive index pair returned for the window; a
                // null result leaves the intensity at zero for this scan.
                if (indices != null) {
                    for (int i = indices[0]; i <= indices[1]; i++) {
                        intensity += currentScan.getSpectrum().getIntensities()[i];
                    }
                }

                intensities.get(e.getKey()).add(intensity);
            }

        }

        double[] rt = retentionTimes.stream().mapToDouble(Double::doubleValue).toArray();
        // Example: m/z list [200.0, 150.0] over three scans gives 150→[1,2,3] and 200→[4,5,6];
        // with summing on, one chromatogram [5,7,9] is emitted, labelled 150.0, the smallest m/z.
        // With a single m/z, the per-m/z branch is used even when summing is on.
        if (cd.getSumAllMassChromatograms() && intensities.size() > 1) {
            double[] sumIntensities = sumChromatograms(intensities.values());
            ions.add(new ExtractedIonData(intensities.keySet().iterator().next().doubleValue(), rt, sumIntensities));
        } else {
            for (Map.Entry<Double, Collection<Double>> entry : intensities.entrySet()) {
                double[] intens = entry.getValue().stream().mapToDouble(Double::doubleValue).toArray();
                ions.add(new ExtractedIonData(entry.getKey(), rt, intens));
            }
        }

        return ions;
    }

    /**
     * Adds the lists element by element into a copy of the first one. All lists must be at least
     * as long as the first, which extractIons guarantees by building them at equal length.
     */
    private double[] sumChromatograms(Collection<Collection<Double>> chromatograms) {
        List<Collection<Double>> chrms = new ArrayList<>(chromatograms);
        double[] result = chrms.get(0).stream().mapToDouble(Double::doubleValue).toArray();

        for (int i = 1; i < chrms.size(); i++) {
            double[] arr = chrms.get(i).stream().mapToDouble(Double::doubleValue).toArray();
            for (int j = 0; j < result.length; j++) {
                result[j] += arr[j];
            }
        }

        return result;
    }

    /**
     * Returns null instead of an empty map when there is no index for the MS level or when every
     * scan is filtered out, so callers only need to check for null.
     */
    private Map<Integer, IScan> findScans(ChromatogramDefinition chromatogramDefinition) {
        /*-- filter by MS level --*/
        ScanIndex msIndex = scanIndexes.get(chromatogramDefinition.getMsLevel());
        if (msIndex == null) {
            return null;
        }

        Map<Integer, IScan> scans = msIndex.getNum2scan();
        /*-- filter by RT range --*/
        if (chromatogramDefinition.getRtRange() != null) {
            // Collecting into a TreeMap keeps the scans in scan-number order.
            scans = scans.entrySet().stream()
                    .filter(s -> chromatogramDefinition.getRtRange().contains(s.getValue().getRt()))
                    .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue(), (a, b) -> a, TreeMap::new));
        }
        if (scans.isEmpty()) {
            return null;
        }

        /*-- filter by polarity --*/
        Polarity polarity = chromatogramDefinition.getPolarity();
        if (polarity != null) {
            scans = scans.entrySet().stream()
                    .filter(s -> s.getValue().getPolarity().getSign() == polarity.getSign())
                    .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue(), (a, b) -> a, TreeMap::new));
        }
        if (scans.isEmpty()) {
            return null;
        }

        return scans;
    }

    private void loadRawData() throws FileParsingException {
        // If canceled before loading, scanIndexes and polarity stay null; extractChromatograms
        // then keeps all definitions and stops at its cancel check before calling findScans.
        if (isCanceled()) {
            return;
        }

        LCMSData data = DataSourceFactory.loadData(dataFile);
        this.scanIndexes = data.getScans().getMapMsLevel2index();
        this.polarity = DataSourceFactory.detectPolarity(data);
    }

    @Override
    public Task copy() {
        // The copy shares the same file and definition map but starts with an empty result map.
        return new ChromatogramExtractionTask(this.dataFile, this.chromatogramDefinitions);
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    public Map<MsFeature, Collection<ExtractedIonData>> getExtractedIons() {
        return extractedIons;
    }

}
