/*
 * Exports the IROA feature bins of one assay as a library file in one of several formats. run
 * gathers the targeted or untargeted results for the assay and narrows them with FeatureBinFilter.
 * It then dispatches on the library format to one writer. The two CEF variants build an XML DOM
 * tree in the shared document field, MSP writes text records, and the IROA and TSV formats share
 * one delimited table writer. Every writer first writes a sibling temporary file and moves it over
 * the export file only if the task was not canceled, deleting the temporary file in any case.
 * Progress is reported through totalSteps and finishedSteps, which each writer resets to the
 * number of bins.
 */
package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CefConstants;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROALibraryField;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.MSPField;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps every export setting in a field so copy can build an equivalent task; only document and
 * the inherited progress and status fields change while run executes.
 */
public class IroaLibraryExporter extends BaseTask {

    private static final Logger LOG = LoggerFactory.getLogger(IroaLibraryExporter.class);

    private ClusterFinderProject project;
    private AssayMethod assay;
    private SearchType searchType;
    private MsLibraryFormat libraryFormat;
    private IROABinExportCategory exportCategory;
    /**
     * Passed unchanged to FeatureBinFilter together with includeOrphans and exportCategory; this
     * class does not interpret the value itself.
     */
    private double threshold;
    private boolean includeOrphans;
    private File exportFile;
    /**
     * DOM tree for the CEF formats, replaced by writeCef or writeCefIroa at their start; every
     * create* helper builds elements from it, so they may only be called after one of those
     * writers has assigned it.
     */
    private Document document;
    /**
     * Only read by the MSP writer, where it chooses averaged tandem spectra over the apical
     * composite's own spectra.
     */
    private boolean averageSpectra;

    /**
     * Fixed newline used by the MSP and table writers whatever the platform; CEF output leaves
     * line breaks to the XML transformer.
     */
    private static final String LINE_SEPARATOR = "\n";

    public IroaLibraryExporter(
            ClusterFinderProject project,
            AssayMethod assay,
            SearchType searchType,
            MsLibraryFormat libraryFormat,
            IROABinExportCategory exportCategory,
            double threshold,
            boolean includeOrphans,
            File exportFile,
            boolean averageSpectra) {

        this.project = project;
        this.assay = assay;
        this.searchType = searchType;
        this.libraryFormat = libraryFormat;
        this.exportCategory = exportCategory;
        this.threshold = threshold;
        this.includeOrphans = includeOrphans;
        this.exportFile = exportFile;
        this.averageSpectra = averageSpectra;

        // Task description shown while the task runs; the constructor does no I/O, so all failures
        // surface in run.
        taskDescription = "Exporting IROA library";
    }

    @Override
    public void run() {

        // Progress starts at 10 of 100 while results are gathered and filtered; each writer then
        // replaces both counters with a per-bin count.
        setStatus(TaskState.PROCESSING);
        totalSteps = 100;
        finishedSteps = 10;

        try {

            //get results
            Collection<IROAFeatureBin> searchResults = new ArrayList<>();

            // The search type picks the results map, and the assay is the key; if the map has no
            // entry for the assay, get yields null and addAll throws, which the catch below turns
            // into an ERROR status.
            if (searchType.equals(SearchType.TARGETED_IROA)) {

                searchResults.addAll(project.getTargetedResultsMap().get(assay));
            }

            if (searchType.equals(SearchType.UNTARGETED_IROA)) {

                searchResults.addAll(project.getUntargetedResultsMap().get(assay));
            }

            //apply filters
            Collection<IROAFeatureBin> filteredBins = FeatureBinFilter.filterBins(
                    searchResults,
                    threshold,
                    includeOrphans,
                    exportCategory);

            // Guards against the filter returning null or nothing; no file is created or touched
            // in this case.
            if (filteredBins == null || filteredBins.isEmpty()) {

                errorMessage = "No bins to export with current export settings";
                setStatus(TaskState.ERROR);
                return;
            }

            // The format is compared against each enum constant in turn, so at most one writer
            // runs per task.
            if (libraryFormat.equals(MsLibraryFormat.CEF)) {

                writeCef(filteredBins);
            }

            if (libraryFormat.equals(MsLibraryFormat.CEF_IROA)) {

                writeCefIroa(filteredBins);
            }

            if (libraryFormat.equals(MsLibraryFormat.MSP)) {

                writeMsp(filteredBins);
            }

            if (libraryFormat.equals(MsLibraryFormat.IROA)) {

                writeIroa(filteredBins);
            }

            if (libraryFormat.equals(MsLibraryFormat.TSV)) {

                writeTsv(filteredBins);
            }

            setStatus(TaskState.FINISHED);

        } catch (Exception e) {

            // Any failure from filtering, DOM building, transformation or file moves ends here: it
            // is logged, its message is stored for the user, the exception is kept on the task and
            // the status becomes ERROR.
            LOG.error("Library export failed", e);
            errorMessage = "Library export failed: " + e.getMessage();
            exception = e;
            setStatus(TaskState.ERROR);
        }


    }


    /**
     * The TSV format is produced by the same table writer as the IROA format, so both give
     * identical files.
     */
    private void writeTsv(Collection<IROAFeatureBin> filteredBins) throws IOException {

        writeIroa(filteredBins);
    }

    /**
     * Writes a CEF library where each complete-pattern bin becomes paired C12 and C13 compounds,
     * one pair per adduct, each holding a single-peak MS1 spectrum.
     */
    private void writeCefIroa(Collection<IROAFeatureBin> filteredBins) throws Exception {

        // One progress step per filtered bin, counted whether or not the bin produced compounds.
        totalSteps = filteredBins.size();
        finishedSteps = 0;

        //initialize document and add header
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        document = docBuilder.newDocument();

        Element rootElement = document.createElement("CEF");
        rootElement.setAttribute(CefConstants.FORMAT_VERSION.getName(), "4.0");
        // Each export gets a fresh random library id after the library prefix, so two exports of
        // the same bins differ in this attribute.
        rootElement.setAttribute("library_id", DataPrefix.MS_LIBRARY.getName() + UUID.randomUUID().toString());

        document.appendChild(rootElement);

        Element cpdList = document.createElement("CompoundList");

        rootElement.appendChild(cpdList);

        //export each feature bin:
        for (IROAFeatureBin bin : filteredBins) {

            // Cancellation stops before any file is written, so an existing export file is left as
            // it was.
            if (isCanceled()) {

                return;
            }

            // Bins whose representative feature has no adducts produce nothing; they leave the
            // loop here without incrementing finishedSteps.
            if (bin.getRepresentativeFeature().getSpectrum().getAdductMap().isEmpty()) {

                continue;
            }

            // The library feature wraps the representative feature; its library spectrum supplies
            // the adducts, MS1 arrays, pattern keys and tandem spectra used below.
            LibraryMsFeature libraryFeature = new LibraryMsFeature(bin.getRepresentativeFeature());

            //create spectrum for each adduct
            for (ChemicalModification adduct : libraryFeature.getLibrarySpectrum().getAdducts()) {

                // Only COMPLETE_PATTERN bins yield entries in this format; C12 and C13 orphan bins
                // and any other class still count one progress step but add no compounds.
                if (bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {

                    Element c12Compound = createPatternCompound(libraryFeature, "C12");
                    // The C12 compound takes the first point of the adduct's MS1 array and the C13
                    // compound the last; when the adduct has no array, the compound is still
                    // appended, just without a spectrum.
                    Element c12Spectrum = createOrphanSpectrum(libraryFeature, adduct, IROAPatternClass.C12_ORPHAN);

                    if (c12Spectrum != null) {

                        c12Compound.appendChild(c12Spectrum);
                    }

                    cpdList.appendChild(c12Compound);

                    Element c13Compound = createPatternCompound(libraryFeature, "C13");
                    Element c13Spectrum = createOrphanSpectrum(libraryFeature, adduct, IROAPatternClass.C13_ORPHAN);

                    if (c13Spectrum != null) {

                        c13Compound.appendChild(c13Spectrum);
                    }

                    cpdList.appendChild(c13Compound);
                }
            }

            finishedSteps++;
        }

        // write the document to a temporary file, then move it into place
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // The transformer serializes the finished DOM tree in one pass, so all compounds must be
        // appended before this point.
        Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Xalan-specific output property that sets four spaces per indent level for the JDK's
        // built-in transformer; other transformer implementations may ignore it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        // The temporary file sits next to the target with ".tmp" appended, for example
        // "library.cef" becomes "library.cef.tmp", so the later move stays on the same file
        // system.
        Path tmp = exportFile.toPath().resolveSibling(exportFile.getName() + ".tmp");

        try {

            // The stream is closed before the cancel check and the move, so the temporary file is
            // complete when it is moved.
            try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
                StreamResult result = new StreamResult(out);
                transformer.transform(new DOMSource(document), result);
            }

            // A cancel during serialization returns without moving; the finally block then deletes
            // the temporary file and the previous export stays untouched.
            if (isCanceled()) {

                return;
            }

            // ATOMIC_MOVE makes the new file appear in one file system operation; where that is
            // not supported, Files.move throws AtomicMoveNotSupportedException, which run reports
            // as an error.
            Files.move(tmp, exportFile.toPath(), StandardCopyOption.ATOMIC_MOVE);

        } finally {

            // After a successful move the temporary path no longer exists, so this does nothing;
            // after a failure or cancel it removes the partial output.
            Files.deleteIfExists(tmp);
        }


    }

    /**
     * Builds an MS1 Spectrum element with one peak picked from the adduct's MS1 array by pattern
     * class; it returns null when the adduct has no array.
     */
    private Element createOrphanSpectrum(LibraryMsFeature libraryFeature, ChemicalModification adduct, IROAPatternClass pattern) {


        MsPoint[] adductSpectrum = libraryFeature.getLibrarySpectrum().getMsForAdduct(adduct);

        if (adductSpectrum == null) {

            return null;
        }

        Element spectrum = document.createElement("Spectrum");
        spectrum.setAttribute("type", CefConstants.MS1_SPECTRUM.getName());
        spectrum.setAttribute("cpdAlgo", "FindByFormula");

        Element msDetails = document.createElement("MSDetails");
        msDetails.setAttribute("p", libraryFeature.getPolarity().equals(Polarity.Positive) ? "+" : "-");
        msDetails.setAttribute("scanType", CefConstants.MS1_SCAN_TYPE.getName());

        spectrum.appendChild(msDetails);

        // spectra peaks
        Element spectralPeaks = document.createElement("MSPeaks");

        MsPoint p = null;

        // For a one-point array the C12 and C13 choices give the same point.
        if (pattern.equals(IROAPatternClass.C12_ORPHAN)) {

            p = adductSpectrum[0];
        }

        if (pattern.equals(IROAPatternClass.C13_ORPHAN)) {

            p = adductSpectrum[adductSpectrum.length - 1];
        }

        // Each peak element carries m/z (x), intensity (y), a fixed charge of 1 (z) and the adduct
        // name (s), the same layout used by createMs1Spectrum.
        Element peak = document.createElement("p");
        peak.setAttribute("x", ClusterFinderConfiguration.getMzFormat().format(p.getMz()));
        peak.setAttribute("y", Double.toString(p.getIntensity()));
        peak.setAttribute("z", Integer.toString(1));
        peak.setAttribute("s", adduct.getName());
        spectralPeaks.appendChild(peak);

        spectrum.appendChild(spectralPeaks);

        return spectrum;

    }

    /**
     * Writes a CEF library with one compound per adduct and one per IROA pattern key of each bin's
     * representative feature, each holding its MS1 spectrum followed by any tandem spectra.
     */
    private void writeCef(Collection<IROAFeatureBin> filteredBins) throws Exception {

        totalSteps = filteredBins.size();
        finishedSteps = 0;

        //initialize document and add header
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        document = docBuilder.newDocument();

        Element rootElement = document.createElement("CEF");
        rootElement.setAttribute(CefConstants.FORMAT_VERSION.getName(), "4.0");
        rootElement.setAttribute("library_id", DataPrefix.MS_LIBRARY.getName() + UUID.randomUUID().toString());

        document.appendChild(rootElement);

        Element cpdList = document.createElement("CompoundList");

        rootElement.appendChild(cpdList);

        //export each feature bin:
        for (IROAFeatureBin bin : filteredBins) {

            if (isCanceled()) {

                return;
            }

            // As in writeCefIroa, adduct-less bins are skipped without a progress step.
            if (bin.getRepresentativeFeature().getSpectrum().getAdductMap().isEmpty()) {

                continue;
            }

            LibraryMsFeature libraryFeature = new LibraryMsFeature(bin.getRepresentativeFeature());


            //create spectrum for each adduct
            for (ChemicalModification adduct : libraryFeature.getLibrarySpectrum().getAdducts()) {

                // Compound entry
                Element compound = createCompound(libraryFeature, bin.getIroaPatternClass());

                // The compound is appended to the list even when the adduct has no MS1 array,
                // leaving an entry with location and identity only.
                Element spectrum = createMs1Spectrum(libraryFeature, adduct);

                if (spectrum != null) {

                    compound.appendChild(spectrum);
                }

                // Tandem spectra for the adduct follow the MS1 spectrum; those with no peaks come
                // back as null from createMs2Spectrum and are left out.
                if (!libraryFeature.getLibrarySpectrum().getTandemMassSpectraForAdduct(adduct).isEmpty()) {

                    for (TandemMassSpectrum tandem : libraryFeature.getLibrarySpectrum().getTandemMassSpectraForAdduct(adduct)) {

                        Element ms2spectrum = createMs2Spectrum(tandem, libraryFeature.getPolarity());

                        if (ms2spectrum != null) {

                            compound.appendChild(ms2spectrum);
                        }

                    }
                }

                cpdList.appendChild(compound);
            }

            // A second pass adds one compound per pattern key; these compounds share the bin's
            // pattern class and mppid with the adduct compounds and differ only through the
            // pattern id on their spectra.
            for (String pKey : libraryFeature.getLibrarySpectrum().getPatterns()) {

                // Compound entry
                Element compound = createCompound(libraryFeature, bin.getIroaPatternClass());

                Element spectrum = createPatternSpectrum(libraryFeature, pKey);

                if (spectrum != null) {

                    compound.appendChild(spectrum);
                }

                if (!libraryFeature.getLibrarySpectrum().getTandemMassSpectraForPattern(pKey).isEmpty()) {

                    for (TandemMassSpectrum tandem : libraryFeature.getLibrarySpectrum().getTandemMassSpectraForPattern(pKey)) {

                        Element ms2spectrum = createMs2Spectrum(tandem, libraryFeature.getPolarity());

                        if (ms2spectrum != null) {

                            compound.appendChild(ms2spectrum);
                        }

                    }
                }

                cpdList.appendChild(compound);
            }

            // One step per exported bin; the loop never revisits a bin, so finishedSteps ends at
            // most at totalSteps.
            finishedSteps++;
        }

        // write the document to a temporary file, then move it into place
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        // Same temporary-file and move sequence as writeCefIroa: write, check for cancel, move
        // atomically, and always delete the leftover.
        Path tmp = exportFile.toPath().resolveSibling(exportFile.getName() + ".tmp");

        try {

            try (FileOutputStream out = new FileOutputStream(tmp.toFile())) {
                StreamResult result = new StreamResult(out);
                transformer.transform(new DOMSource(document), result);
            }

            if (isCanceled()) {

                return;
            }

            Files.move(tmp, exportFile.toPath(), StandardCopyOption.ATOMIC_MOVE);

        } finally {

            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Create CEF spectrum tag for MS2
     *
     * @param tandem MS2 spectrum to export
     * @param polarity polarity of the feature
     * @return the spectrum element, or null if the spectrum has no peaks
     */
    private Element createMs2Spectrum(TandemMassSpectrum tandem, Polarity polarity) {

        if (tandem.getSpectrum().isEmpty()) {

            return null;
        }

        Element spectrumTag = document.createElement("Spectrum");
        spectrumTag.setAttribute("type", CefConstants.MS2_SPECTRUM.getName());
        spectrumTag.setAttribute("cpdAlgo", "FindByFormula");

        // Pattern and adduct attributes are added only when set, so an MS2 spectrum can carry
        // both, either or neither.
        if (tandem.getParentPatternKey() != null) {

            spectrumTag.setAttribute(CefConstants.PATTERN_ID_ATTRIBUTE.getName(), tandem.getParentPatternKey());
        }

        if (tandem.getParentAdduct() != null) {

            spectrumTag.setAttribute(CefConstants.ADDUCT_ID_ATTRIBUTE.getName(), tandem.getParentAdduct().getName());
        }

        // define MSDetails for the spectrum
        Element msDetails = document.createElement("MSDetails");
        msDetails.setAttribute("p", polarity.equals(Polarity.Positive) ? "+" : "-");
        msDetails.setAttribute("scanType", CefConstants.MS2_SCAN_TYPE.getName());

        spectrumTag.appendChild(msDetails);

        // The precursor m/z is written as the text of an mz child of MzOfInterest, formatted with
        // the configured m/z format.
        Element mzOfInterest = document.createElement("MzOfInterest");
        spectrumTag.appendChild(mzOfInterest);

        Element mzOfInterestp = document.createElement("mz");
        mzOfInterestp.appendChild(document.createTextNode(ClusterFinderConfiguration.getMzFormat().format(tandem.getParent().getMz())));
        mzOfInterest.appendChild(mzOfInterestp);

        Element spectralPeaks = document.createElement("MSPeaks");

        // MS2 peaks carry only x and y, without the charge and adduct attributes that MS1 peaks
        // get.
        for (MsPoint p : tandem.getSpectrum()) {

            Element peak = document.createElement("p");
            peak.setAttribute("x", ClusterFinderConfiguration.getMzFormat().format(p.getMz()));
            peak.setAttribute("y", Double.toString(p.getIntensity()));

            spectralPeaks.appendChild(peak);
        }

        spectrumTag.appendChild(spectralPeaks);

        return spectrumTag;

    }

    /**
     * Create CEF spectrum tag for MS1
     *
     * @param libraryFeature feature to export
     * @param adduct adduct whose MS1 peaks are exported
     * @return the spectrum element, or null if the adduct has no MS1 peaks
     */
    private Element createMs1Spectrum(LibraryMsFeature libraryFeature, ChemicalModification adduct) {


        MsPoint[] adductSpectrum = libraryFeature.getLibrarySpectrum().getMsForAdduct(adduct);

        if (adductSpectrum == null) {

            return null;
        }

        Element spectrum = document.createElement("Spectrum");
        spectrum.setAttribute("type", CefConstants.MS1_SPECTRUM.getName());
        spectrum.setAttribute("cpdAlgo", "FindByFormula");

        Element msDetails = document.createElement("MSDetails");
        msDetails.setAttribute("p", libraryFeature.getPolarity().equals(Polarity.Positive) ? "+" : "-");
        msDetails.setAttribute("scanType", CefConstants.MS1_SCAN_TYPE.getName());

        spectrum.appendChild(msDetails);

        // spectra peaks
        Element spectralPeaks = document.createElement("MSPeaks");

        // Every point of the adduct's MS1 array becomes one peak in array order, all tagged with
        // the same adduct name.
        for (int i = 0; i < adductSpectrum.length; i++) {

            Element peak = document.createElement("p");
            peak.setAttribute("x", ClusterFinderConfiguration.getMzFormat().format(adductSpectrum[i].getMz()));
            peak.setAttribute("y", Double.toString(adductSpectrum[i].getIntensity()));
            peak.setAttribute("z", Integer.toString(1));
            peak.setAttribute("s", adduct.getName());

            spectralPeaks.appendChild(peak);

        }

        spectrum.appendChild(spectralPeaks);

        return spectrum;

    }

    /**
     * Builds the MS1 spectrum for one pattern key, tagged with a pattern id attribute; it returns
     * null when the key has no MS1 array.
     */
    private Element createPatternSpectrum(LibraryMsFeature libraryFeature, String pKey) {

        MsPoint[] adductSpectrum = libraryFeature.getLibrarySpectrum().getMsForPattern(pKey);

        if (adductSpectrum == null) {

            return null;
        }

        Element spectrum = document.createElement("Spectrum");
        spectrum.setAttribute("type", CefConstants.MS1_SPECTRUM.getName());
        spectrum.setAttribute("cpdAlgo", "FindByFormula");

        spectrum.setAttribute(CefConstants.PATTERN_ID_ATTRIBUTE.getName(), pKey);

        Element msDetails = document.createElement("MSDetails");
        msDetails.setAttribute("p", libraryFeature.getPolarity().equals(Polarity.Positive) ? "+" : "-");
        msDetails.setAttribute("scanType", CefConstants.MS1_SCAN_TYPE.getName());

        spectrum.appendChild(msDetails);

        // spectra peaks
        Element spectralPeaks = document.createElement("MSPeaks");

        // Pattern spectra are keyed by a string rather than an adduct, so the peak's s attribute
        // uses the default modification for the feature's polarity.
        ChemicalModification adduct = ChemicalModificationCache.getDefaultModification(libraryFeature.getPolarity());

        for (int i = 0; i < adductSpectrum.length; i++) {

            Element peak = document.createElement("p");
            peak.setAttribute("x", ClusterFinderConfiguration.getMzFormat().format(adductSpectrum[i].getMz()));
            peak.setAttribute("y", Double.toString(adductSpectrum[i].getIntensity()));
            peak.setAttribute("z", Integer.toString(1));
            peak.setAttribute("s", adduct.getName());

            spectralPeaks.appendChild(peak);

        }

        spectrum.appendChild(spectralPeaks);

        return spectrum;

    }

    /**
     * Create CEF compound tag
     *
     * @param libraryFeature feature to export
     * @param pClass IROA pattern class written to the compound
     * @return the compound element
     */
    private Element createCompound(LibraryMsFeature libraryFeature, IROAPatternClass pClass) {


        //compound
        Element compound = document.createElement("Compound");


        String mz = ClusterFinderConfiguration.getMzFormat().format(libraryFeature.getNeutralMass());
        String rt = ClusterFinderConfiguration.getRtFormat().format(libraryFeature.getRt());

        String mRT = mz + "@" + rt;

        compound.setAttribute("mppid", mRT);
        compound.setAttribute("algo", "FindByFormula");
        // The pattern attribute is the enum constant name of the bin's IROA pattern class.
        compound.setAttribute("pattern", pClass.name());

        Element location = document.createElement("Location");
        location.setAttribute("m", mz);
        location.setAttribute("rt", rt);

        compound.appendChild(location);

        // Result Tree

        Element results = document.createElement("Results");

        Element resultMolecule = document.createElement("Molecule");

        // The molecule name prefers the primary identity's name and falls back to the feature name
        // when there is no identity.
        String name = "";

        if (libraryFeature.getPrimaryIdentity() != null) {

            name = libraryFeature.getPrimaryIdentity().getIdentityName();

        } else {

            name = libraryFeature.getName();
        }

        resultMolecule.setAttribute("name", name);

        Element moleculeDB = document.createElement("Database");

        // One Accession element per entry in the identity's database id map; without an identity
        // the Database element is still written, only empty.
        if (libraryFeature.getPrimaryIdentity() != null) {

            for (Map.Entry<CompoundDatabase, String> dbId : libraryFeature.getPrimaryIdentity().getCompoundIdentity().getDbIdMap().entrySet()) {

                Element accession = document.createElement("Accession");
                accession.setAttribute("db", dbId.getKey().name());
                accession.setAttribute("id", dbId.getValue());
                moleculeDB.appendChild(accession);

            }

        }

        resultMolecule.appendChild(moleculeDB);

        results.appendChild(resultMolecule);

        compound.appendChild(results);

        return compound;

    }


    /**
     * Same structure as createCompound, but the pattern attribute takes the given key string and
     * the molecule name gets it as a suffix in brackets.
     */
    private Element createPatternCompound(LibraryMsFeature libraryFeature, String pKey) {

        //compound
        Element compound = document.createElement("Compound");


        String mz = ClusterFinderConfiguration.getMzFormat().format(libraryFeature.getNeutralMass());
        String rt = ClusterFinderConfiguration.getRtFormat().format(libraryFeature.getRt());

        String mRT = mz + "@" + rt;

        compound.setAttribute("mppid", mRT);
        compound.setAttribute("algo", "FindByFormula");
        compound.setAttribute("pattern", pKey);

        Element location = document.createElement("Location");
        location.setAttribute("m", mz);
        location.setAttribute("rt", rt);

        compound.appendChild(location);

        // Result Tree

        Element results = document.createElement("Results");

        Element resultMolecule = document.createElement("Molecule");

        String name = "";

        if (libraryFeature.getPrimaryIdentity() != null) {

            name = libraryFeature.getPrimaryIdentity().getIdentityName();

        } else {

            name = libraryFeature.getName();
        }

        // For example a feature named "Glucose" with key "C13" is written as "Glucose [C13]", so
        // the C12 and C13 entries of one bin have distinct names.
        resultMolecule.setAttribute("name", name + " [" + pKey + "]");

        Element moleculeDB = document.createElement("Database");

        if (libraryFeature.getPrimaryIdentity() != null) {

            for (Map.Entry<CompoundDatabase, String> dbId : libraryFeature.getPrimaryIdentity().getCompoundIdentity().getDbIdMap().entrySet()) {

                Element accession = document.createElement("Accession");
                accession.setAttribute("db", dbId.getKey().name());
                accession.setAttribute("id", dbId.getValue());
                moleculeDB.appendChild(accession);

            }

        }

        resultMolecule.appendChild(moleculeDB);

        results.appendChild(resultMolecule);

        compound.appendChild(results);

        return compound;

    }

    /**
     * Writes an MSP text library through a temporary file, using the same cancel check, atomic
     * move and cleanup order as the CEF writers.
     */
    private void writeMsp(Collection<IROAFeatureBin> filteredBins) throws IOException {

        totalSteps = filteredBins.size();
        finishedSteps = 0;

        Path tmp = exportFile.toPath().resolveSibling(exportFile.getName() + ".tmp");

        try {

            // The UTF-8 writer is closed by try-with-resources before the cancel check, which
            // flushes the buffer so the moved file holds every record.
            try (Writer mspWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp.toFile()), StandardCharsets.UTF_8))) {

                writeMspRecords(mspWriter, filteredBins);
            }

            if (isCanceled()) {

                return;
            }

            Files.move(tmp, exportFile.toPath(), StandardCopyOption.ATOMIC_MOVE);

        } catch (IOException ex) {

            // IOExceptions are rethrown unchanged; the finally block still deletes the temporary
            // file before run reports the error.
            throw ex;

        } finally {

            Files.deleteIfExists(tmp);
        }

    }

    /**
     * Writes one MSP record per tandem spectrum of each bin, or a single MS1-only record for bins
     * without usable tandem data, each record followed by a blank line.
     */
    private void writeMspRecords(Writer mspWriter, Collection<IROAFeatureBin> filteredBins) throws IOException {

        char tab = ClusterFinderConfiguration.getTabDelimiter();
        NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
        NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();
        NumberFormat intensityFormat = new DecimalFormat("###");
        NumberFormat fragmentIntFormat = new DecimalFormat("###.###");

        // write spectra:
        ArrayList<String> spectrumSection = new ArrayList<>();


        //export each feature bin:
        for (IROAFeatureBin bin : filteredBins) {

            if (isCanceled()) {

                return;
            }

            // The library feature supplies name, RT, neutral mass and spectra; bin-level values
            // such as the bin id and pattern class come from the bin itself.
            LibraryMsFeature libraryFeature = new LibraryMsFeature(bin.getRepresentativeFeature());

            String structure = null;
            String inchiKey = null;
            String formula = null;
            double mw = 0.0;

            // Defaults for bins without an identity: the feature name, empty formula and SMILES,
            // and the neutral mass formatted as m/z.
            String idName = libraryFeature.getName();
            String idFormula = "";
            String idSmiles = "";
            String idMw = mzFormat.format(libraryFeature.getNeutralMass());

            // A primary identity replaces all four defaults, using the identity's exact mass for
            // MW.
            if (libraryFeature.getPrimaryIdentity() != null) {

                CompoundIdentity id = libraryFeature.getPrimaryIdentity().getCompoundIdentity();
                idName = id.getName();
                idFormula = id.getFormula();
                idSmiles = id.getSmiles();
                idMw = mzFormat.format(id.getExactMass());
            }

            // The line list is reused across records, so it must be cleared before each record is
            // built.
            spectrumSection.clear();

            // Bins with no composite, or with no tandem spectra of their own and an empty composite,
            // get a single MS1-only record. It is built from the primary adduct's MS1 peaks, and
            // the first peak's m/z is written as the precursor.
            if (bin.getCompositeTandemMs() == null || (libraryFeature.getLibrarySpectrum().getTandemSpectra().isEmpty() && bin.getCompositeTandemMs().getSpectraMap().isEmpty())) {

                // Bins without a primary identity use the feature name, with empty formula and
                // SMILES.
                spectrumSection.add(MSPField.NAME.getName() + ": " + idName);
                // The MS1-only record also carries the adduct and pattern class, which the tandem
                // records below do not write.
                spectrumSection.add(MSPField.BIN_ID.getName() + ": " + bin.getBinIdentifier());
                spectrumSection.add(MSPField.ADDUCT.getName() + ": " + bin.getPrimaryAdduct().getName());
                spectrumSection.add(MSPField.IROA_PATTERN_CLASS.getName() + ": " + bin.getIroaPatternClass().name());
                spectrumSection.add(MSPField.RETENTION_TIME.getName() + ": " + rtFormat.format(libraryFeature.getRt()));
                spectrumSection.add(MSPField.FORMULA.getName() + ": " + idFormula);
                spectrumSection.add(MSPField.SMILES.getName() + ": " + idSmiles);
                spectrumSection.add(MSPField.MW.getName() + ": " + idMw);
                // This requires the primary adduct to have an MS1 array with at least one point;
                // the first point's m/z becomes the precursor m/z.
                MsPoint[] ms = libraryFeature.getLibrarySpectrum().getMsForAdduct(libraryFeature.getLibrarySpectrum().getPrimaryAdduct());
                spectrumSection.add(MSPField.PRECURSORMZ.getName() + ": " + mzFormat.format(ms[0].getMz()));
                spectrumSection.add(MSPField.NUM_PEAKS.getName() + ": " + ms.length);

                appendPeakLines(ms, mzFormat, spectrumSection);

                // Lines are joined with newlines, and the two extra newlines end the last line and
                // add the blank line that separates MSP records.
                mspWriter.append(StringUtils.join(spectrumSection, LINE_SEPARATOR));
                mspWriter.append(LINE_SEPARATOR);
                mspWriter.append(LINE_SEPARATOR);
                continue;
            }

            Collection<TandemMassSpectrum> spectra = new ArrayList<>();
            // This is reached only when the bin has a composite, and either tandem spectra of its
            // own or a non-empty composite.
            CompositeTandemMs spectraComposite = bin.getCompositeTandemMs().getApicalComposite(bin.getRetentionTime());

            // With averaging on, records come from averaged spectra rebuilt from the apical
            // composite; otherwise every spectrum held by that composite is written as is.
            if (averageSpectra) {

                spectra = createAveragedSpectra(bin);

            } else {

                spectra = spectraComposite.getSpectraMap();
            }


            //with spectra
            for (TandemMassSpectrum tandem : spectra) {

                structure = null;

                inchiKey = null;

                formula = null;

                mw = 0.0;

                // Each tandem spectrum starts a fresh record, so a bin with three spectra gives
                // three records that share the same name, bin id and identity fields.
                spectrumSection.clear();

                spectrumSection.add(MSPField.NAME.getName() + ": " + idName);
                spectrumSection.add(MSPField.BIN_ID.getName() + ": " + bin.getBinIdentifier());
                spectrumSection.add(MSPField.RETENTION_TIME.getName() + ": " + rtFormat.format(libraryFeature.getRt()));
                spectrumSection.add(MSPField.FORMULA.getName() + ": " + idFormula);
                spectrumSection.add(MSPField.SMILES.getName() + ": " + idSmiles);
                spectrumSection.add(MSPField.MW.getName() + ": " + idMw);
                // The precursor m/z comes from the spectrum's parent point; averaged spectra have
                // their parent set to the C12 or C13 monoisotopic peak.
                spectrumSection.add(MSPField.PRECURSORMZ.getName() + ": " + mzFormat.format(tandem.getParent().getMz()));
                // Peaks are written in the order returned by getMassSortedSpectrum, and NUM_PEAKS
                // equals that array's length.
                MsPoint[] ms = tandem.getMassSortedSpectrum();
                spectrumSection.add(MSPField.NUM_PEAKS.getName() + ": " + ms.length);

                appendPeakLines(ms, mzFormat, spectrumSection);

                mspWriter.append(StringUtils.join(spectrumSection, LINE_SEPARATOR));
                mspWriter.append(LINE_SEPARATOR);
                mspWriter.append(LINE_SEPARATOR);

            }

            // Counts one step per bin that reached the tandem branch, after all its records are
            // written.
            finishedSteps++;

        }
    }

    /**
     * Builds averaged tandem spectra for the monoisotopic precursors that match the bin's pattern
     * class: C12 and C13 for complete patterns, or only the one present for orphans.
     */
    private Collection<TandemMassSpectrum> createAveragedSpectra(IROAFeatureBin bin) {

        IROAFeature feature = bin.getRepresentativeFeature();

        Collection<TandemMassSpectrum> averagedSpectra = new ArrayList<>();

        // The apical composite is looked up at the bin's retention time, the same call the MSP
        // writer makes for non-averaged spectra.
        CompositeTandemMs composite = bin.getCompositeTandemMs().getApicalComposite(bin.getRetentionTime());


        // Complete patterns average around both the C12 and the C13 monoisotopic m/z, each call
        // passing the same 50.0 argument, so the bin can yield up to two spectra.
        if (bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {

            MsPoint[] spectrum = composite
                    .getAverageNormalizedSpectrumForPrecursor(
                            50.0,
                            feature.getC12monoisotopicPeak().getMz());

            // An empty average is dropped, so a bin can end up with no spectra and then no MSP
            // records.
            if (spectrum.length > 0) {

                TandemMassSpectrum tandem = TandemMassSpectrum.create();
                tandem.getSpectrum().addAll(Arrays.asList(spectrum));
                tandem.setParent(feature.getC12monoisotopicPeak());
                averagedSpectra.add(tandem);
            }

            spectrum = composite
                    .getAverageNormalizedSpectrumForPrecursor(
                            50.0,
                            feature.getC13monoisotopicPeak().getMz());

            if (spectrum.length > 0) {

                TandemMassSpectrum tandem = TandemMassSpectrum.create();
                tandem.getSpectrum().addAll(Arrays.asList(spectrum));
                tandem.setParent(feature.getC13monoisotopicPeak());
                averagedSpectra.add(tandem);
            }
        }

        // C12 orphans have only the C12 monoisotopic precursor to average around.
        if (bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) {

            MsPoint[] spectrum = composite
                    .getAverageNormalizedSpectrumForPrecursor(
                            50.0,
                            feature.getC12monoisotopicPeak().getMz());

            if (spectrum.length > 0) {

                TandemMassSpectrum tandem = TandemMassSpectrum.create();
                tandem.getSpectrum().addAll(Arrays.asList(spectrum));
                tandem.setParent(feature.getC12monoisotopicPeak());
                averagedSpectra.add(tandem);
            }

        }

        // C13 orphans have only the C13 monoisotopic precursor to average around.
        if (bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {

            MsPoint[] spectrum = composite
                    .getAverageNormalizedSpectrumForPrecursor(
                            50.0,
                            feature.getC13monoisotopicPeak().getMz());

            if (spectrum.length > 0) {

                TandemMassSpectrum tandem = TandemMassSpectrum.create();
                tandem.getSpectrum().addAll(Arrays.asList(spectrum));
                tandem.setParent(feature.getC13monoisotopicPeak());
                averagedSpectra.add(tandem);
            }
        }


        // Any other pattern class matches none of the branches and returns an empty collection.
        return averagedSpectra;

    }


    /**
     * Appends one "m/z intensity" line per point to the record, with intensities scaled relative
     * to the most intense point; an empty array adds no lines.
     */
    private void appendPeakLines(MsPoint[] ms, NumberFormat mzFormat, ArrayList<String> spectrumSection) {
        //spectrum string
        double maxIntensity = 0.0d;

        // The first pass finds the base peak intensity that the second pass divides by.
        for (MsPoint p : ms) {

            if (p.getIntensity() > maxIntensity) {

                maxIntensity = p.getIntensity();
            }
        }

        for (MsPoint p : ms) {

            // intensities relative to the base peak, scaled to 999 with two decimals
            double intensity = Math.round((p.getIntensity() / maxIntensity) * 99900) / 100.0d;
            // Worked example: with a base peak of 2000, a point of 500 gives 0.25 × 99900 = 24975,
            // which rounds to 24975 and becomes 249.75; the base peak itself is written as 999.0.
            spectrumSection.add(mzFormat.format(p.getMz()) + " " + Double.toString(intensity));

        }
    }

    /**
     * Writes the delimited IROA table, also used for TSV export, through a temporary file with the
     * same cancel check, move and cleanup as the other writers.
     */
    private void writeIroa(Collection<IROAFeatureBin> filteredBins) throws IOException {

        totalSteps = filteredBins.size();
        finishedSteps = 0;

        Path tmp = exportFile.toPath().resolveSibling(exportFile.getName() + ".tmp");

        try {

            try (Writer iroaWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp.toFile()), StandardCharsets.UTF_8))) {

                writeIroaRecords(iroaWriter, filteredBins);
            }

            if (isCanceled()) {

                return;
            }

            Files.move(tmp, exportFile.toPath(), StandardCopyOption.ATOMIC_MOVE);

        } catch (IOException ex) {

            throw ex;

        } finally {

            Files.deleteIfExists(tmp);
        }

    }

    /**
     * Writes a header line, then one delimited row per bin with its m/z, RT, carbon count,
     * identity, adduct, pattern class, RT range and suppression values.
     */
    private void writeIroaRecords(Writer iroaWriter, Collection<IROAFeatureBin> filteredBins) throws IOException {

        char delimiter = ClusterFinderConfiguration.getTabDelimiter();
        NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
        NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();

        //write header
        Collection<String> headerColumns = new ArrayList<>();
        // The header order fixes the column order; each name below matches the bin array index of
        // the same position, 0 through 19.
        headerColumns.add(IROALibraryField.BIN_ID.getName());
        headerColumns.add(IROALibraryField.MONOISOTOPIC_MZ.getName());
        headerColumns.add(IROALibraryField.C13_PERCENT_CONTROL.getName());
        headerColumns.add(IROALibraryField.C13_PERCENT_SAMPLE.getName());
        headerColumns.add(IROALibraryField.RT.getName());
        headerColumns.add(IROALibraryField.NUM_CARBONS.getName());
        headerColumns.add(IROALibraryField.COMPOUND_ID.getName());
        headerColumns.add(IROALibraryField.SOURCE_DATABASE.getName());
        headerColumns.add(IROALibraryField.ID_SOURCE.getName());
        headerColumns.add(IROALibraryField.NAME.getName());
        headerColumns.add(IROALibraryField.FORMULA.getName());
        headerColumns.add(IROALibraryField.SMILES.getName());
        headerColumns.add(IROALibraryField.ADDUCT.getName());
        headerColumns.add(IROALibraryField.PATTERN_CLASS.getName());
        headerColumns.add(IROALibraryField.RT_MIN.getName());
        headerColumns.add(IROALibraryField.RT_MAX.getName());
        headerColumns.add(IROALibraryField.MIN_SUPPRESSED_VALUE.getName());
        headerColumns.add(IROALibraryField.MIN_SUPPRESSED_VALUE_SOURCE.getName());
        headerColumns.add(IROALibraryField.ID_CONFIDENCE.getName());
        headerColumns.add(IROALibraryField.LIBRARY_NAME.getName());

        // The header is joined with the configured tab delimiter and ended with the fixed newline.
        iroaWriter.append(StringUtils.join(headerColumns, delimiter));
        iroaWriter.append(LINE_SEPARATOR);

        // The enrichment percentages default to the SpectrumUtils constants and are replaced by
        // the assay's settings for the matching search type.
        Double control = SpectrumUtils.HIGH_ENRICHMENT_PERCENT;
        Double sample = SpectrumUtils.LOW_ENRICHMENT_PERCENT;

        if (searchType.equals(SearchType.UNTARGETED_IROA)) {

            // Parameters are looked up by their display name and cast to DoubleParameter; if the
            // assay has no parameter set for this search type, parameters is null and the call
            // throws, which run reports as an error.
            ParameterSet parameters = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);

            control = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
            sample = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
        }

        if (searchType.equals(SearchType.TARGETED_IROA)) {

            ParameterSet parameters = project.getAssayPreferences(assay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);

            control = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
            sample = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
        }


        //export each feature bin:
        for (IROAFeatureBin bin : filteredBins) {

            // A cancel here returns with a partly written temporary file, which writeIroa then
            // discards without moving.
            if (isCanceled()) {

                return;
            }

            // The array is sized from the header, so index i always lines up with header column i;
            // a new column needs both a header entry and an index assignment.
            String[] binColumns = new String[headerColumns.size()];

            binColumns[0] = bin.getBinIdentifier();
            binColumns[1] = mzFormat.format(bin.getMonoisotopicMz());
            // The control and sample enrichment percentages are the same on every row and are
            // formatted with the ppm number format.
            binColumns[2] = ClusterFinderConfiguration.getPpmFormat().format(control);
            binColumns[3] = ClusterFinderConfiguration.getPpmFormat().format(sample);
            binColumns[4] = rtFormat.format(bin.getRetentionTime());
            binColumns[5] = Integer.toString(bin.getNumberOfCarbons());

            String compoundId = "";
            String libraryName = "";
            String name = "";
            String formula = "";
            String smiles = "";
            String db = "";
            String idSource = "";
            String confidence = "";
            String libName = "";

            // Bins without a primary identity get a synthesized compound id, the UNKNOWN id
            // source, the bin's own name and the unknown-by-accurate-mass-and-RT confidence.
            if (bin.getPrimaryIdentity() == null) {

                compoundId = DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName() + "C" + Integer.toString(bin.getNumberOfCarbons()) + "_" + mzFormat.format(bin.getMonoisotopicMz()) + "@" + rtFormat.format(bin.getRetentionTime());
                idSource = CompoundIdSource.UNKNOWN.getName();
                name = bin.getName();
                confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT.name();

            } else {

                // Identified bins take id, formula, SMILES, name and confidence from the primary
                // identity, with the id source as its enum constant name.
                CompoundIdentity id = bin.getPrimaryIdentity().getCompoundIdentity();

                compoundId = id.getPrimaryDatabaseId();

                idSource = bin.getPrimaryIdentity().getIdSource().name();

                // The source database column stays empty when the identity has no primary
                // database.
                if (id.getPrimaryDatabase() != null) {

                    db = id.getPrimaryDatabase().getName();
                }

                formula = id.getFormula();
                smiles = id.getSmiles();
                name = id.getName();
                confidence = bin.getPrimaryIdentity().getConfidenceLevel().name();

                // The library name column stays empty unless the identity names a library.
                if (bin.getPrimaryIdentity().getLibraryName() != null) {

                    libName = bin.getPrimaryIdentity().getLibraryName();
                }
            }

            binColumns[6] = compoundId;
            binColumns[7] = db;
            binColumns[8] = idSource;
            binColumns[9] = name;
            binColumns[10] = formula;
            binColumns[11] = smiles;
            binColumns[12] = bin.getPrimaryAdduct().getName();
            binColumns[13] = bin.getIroaPatternClass().name();
            binColumns[14] = rtFormat.format(bin.getRtRange().getMin());
            binColumns[15] = rtFormat.format(bin.getRtRange().getMax());
            binColumns[16] = rtFormat.format(bin.getMinimallySuppressedValue());

            // An explicit suppression source wins; otherwise a minimally suppressed value of
            // exactly 0.0 is labelled NONE and any other value LEAST_SUPPRESSED.
            if (bin.getSuppressionCorrectionValueSource() != null) {

                binColumns[17] = bin.getSuppressionCorrectionValueSource().name();

            } else if (bin.getMinimallySuppressedValue() == 0.0d) {

                binColumns[17] = SuppressionCorrectionValueSource.NONE.name();

            } else {

                binColumns[17] = SuppressionCorrectionValueSource.LEAST_SUPPRESSED.name();
            }

            binColumns[18] = confidence;
            binColumns[19] = libName;


            // Null cells would be joined as empty strings, but every index from 0 to 19 is
            // assigned above.
            iroaWriter.append(StringUtils.join(binColumns, delimiter));

            iroaWriter.append(LINE_SEPARATOR);

            // One step per written row, so a full run ends with finishedSteps equal to the bin
            // count.
            finishedSteps++;


        }

    }

    /**
     * Returns a new task with the same settings; the DOM document and progress counters are not
     * carried over, since each run rebuilds them.
     */
    @Override
    public Task copy() {
        return new IroaLibraryExporter(
                project,
                assay,
                searchType,
                libraryFormat,
                exportCategory,
                threshold,
                includeOrphans,
                exportFile,
                averageSpectra);
    }

}
