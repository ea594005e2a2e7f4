package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.xmlbased.AbstractXMLBasedDataSource;

/**
 * Opens raw data files (mzML, mzXML) as msftbx data sources and keeps them open, one per file
 * path, until {@link #releaseDataSources()}. Data loaded for one data file through
 * {@link #loadData(DataFile)} is kept until {@link #releaseData(DataFile)}.
 */
public final class DataSourceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceFactory.class);

    /** Open data sources keyed by absolute file path. */
    private static final Map<String, AbstractXMLBasedDataSource<?, ?>> dataSources = new ConcurrentHashMap<>();

    /** Data loaded per data file by loadData, until releaseData. */
    private static final Map<DataFile, LCMSData> loadedData = new ConcurrentHashMap<>();

    private DataSourceFactory() {
    }

    /**
     * @return the data source for an mzML or mzXML file, or null when the file does not exist or
     *         has another format
     */
    public static AbstractXMLBasedDataSource<?, ?> createDataSource(Path path) {
        // A null, missing or non-regular path (e.g. a directory) gives null, not an exception, so
        // callers must check the result.
        if (path == null || !Files.isRegularFile(path)) {
            LOGGER.warn("Raw data file not found: {}", path);
            return null;
        }
        // Absolute, normalized key, so different spellings of one file share a source, e.g.
        // "raw/./a.mzML" and "raw/a.mzML".
        String key = path.toAbsolutePath().normalize().toString();
        // Extension match ignores case, so "RUN1.MZML" is accepted. Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".mzml") && !name.endsWith(".mzxml")) {
            LOGGER.warn("Unsupported raw data format: {}", path);
            return null;
        }
        // computeIfAbsent creates at most one source per key, even under concurrent calls. Later
        // calls for the same file get that same instance.
        return dataSources.computeIfAbsent(key, k -> name.endsWith(".mzml") ? new MZMLFile(k) : new MZXMLFile(k));
    }

    /**
     * Same as createDataSource, including its null results.
     */
    public static AbstractXMLBasedDataSource<?, ?> open(Path path) {
        return createDataSource(path);
    }

    /**
     * Returns the live cache map, not a copy, so changes through it change the cache.
     */
    public static Map<String, AbstractXMLBasedDataSource<?, ?>> getDataSources() {
        return dataSources;
    }

    /** Forgets every open data source; the caller releases their memory first. */
    public static void releaseDataSources() {
        // loadedData is not touched here; its entries are released only through releaseData.
        dataSources.clear();
    }

    /**
     * @return an LC-MS data object for the data file with nothing loaded yet, or null when its raw
     *         file cannot be opened
     */
    public static LCMSData createLcmsData(DataFile dataFile) {
        AbstractXMLBasedDataSource<?, ?> source = createDataSource(resolvePath(dataFile));
        return source == null ? null : new LCMSData(source);
    }

    /**
     * Loads the scan structure of the data file (spectra are read when a scan fetches them) and
     * keeps it until releaseData. A file already loaded is returned as it is.
     */
    public static LCMSData loadData(DataFile dataFile) throws FileParsingException {
        LCMSData data = loadedData.get(dataFile);
        if (data != null) {
            return data;
        }
        data = createLcmsData(dataFile);
        if (data == null) {
            throw new FileParsingException("Raw data file of " + dataFile.getFileName() + " can not be opened");
        }
        // If load throws, nothing is put into the cache, so a later call tries the file again.
        data.load(LCMSDataSubset.STRUCTURE_ONLY);
        loadedData.put(dataFile, data);
        return data;
    }

    /** Releases the memory of data loaded for the data file by loadData. */
    public static void releaseData(DataFile dataFile) {
        // Removing first makes a second release of the same file a no-op.
        LCMSData data = loadedData.remove(dataFile);
        if (data != null) {
            data.releaseMemory();
        }
    }

    /**
     * @return the polarity of the run's scans, Neutral when scans of both polarities are present,
     *         or null when no scan carries a polarity
     */
    public static Polarity detectPolarity(LCMSData data) {
        Set<Polarity> found = EnumSet.noneOf(Polarity.class);
        for (IScan scan : data.getScans().getMapNum2scan().values()) {
            // Scans without a polarity, or whose sign maps to no Polarity, are skipped and never
            // turn a single polarity into a mix.
            if (scan.getPolarity() != null) {
                Polarity polarity = Polarity.getValueBySign(scan.getPolarity().getSign());
                if (polarity != null) {
                    found.add(polarity);
                }
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        // E.g. only positive scans give that polarity, while positive and negative scans together
        // give Neutral.
        return found.size() == 1 ? found.iterator().next() : Polarity.Neutral;
    }

    /**
     * The local path of a data file is relative to the directory of the open project; an absolute
     * path is used as it is.
     */
    static Path resolvePath(DataFile dataFile) {
        // Resolution rules: an absolute path is used as is. A relative path with no open project
        // or project directory is returned unchanged, so createDataSource resolves it against the
        // working directory.
        Path localPath = Paths.get(dataFile.getLocalPath());
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        if (localPath.isAbsolute() || project == null || project.getProjectDirectory() == null) {
            return localPath;
        }
        // E.g. project directory "projects/p1" and local path "raw/a.mzML" give
        // "projects/p1/raw/a.mzML".
        return project.getProjectDirectory().toPath().resolve(localPath);
    }
}
