/*
 * Reads one tandem mass spectrum from an MSP or XML file for a chosen library feature and then
 * trims its fragment peaks according to the options given at construction. run() picks the reader
 * from the file extension, ignoring case; any other extension leaves the spectrum null and the
 * task finishes with nothing loaded. Filtering works on a copy of the parsed spectrum and can drop
 * peaks above the parent mass, drop peaks at or below an intensity threshold, and keep only the
 * most intense peaks. The result is read afterwards through getSpectrum().
 */
package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.MsFileReader;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * A task to load a tandem MS spectrum into memory for a selected Library MS feature
 * 
 */
public class SpectrumLoadTask extends BaseTask{
    
    /**
     * Passed to the MSP reader only; the XML reader gets just the file.
     */
    private LibraryMsFeature activeFeature;
    private File sourceFile;
    /**
     * When set, peaks at or above the parent m/z plus 1.0 are dropped.
     */
    private boolean removeAllMassesAboveParent;
    private boolean filterByIntensity;
    private double intensityThreshold;
    /**
     * Package-private unlike the other options; used with topPeakCount, which must be above 0 to
     * take effect.
     */
    boolean keepTopPeaks; 
    private int topPeakCount;
    private TandemMassSpectrum spectrum;
    
    public SpectrumLoadTask(LibraryMsFeature activeFeature,
                            File sourceFile,
                            boolean removeAllMassesAboveParent,
                            boolean filterByIntensity,
                            double intensityThreshold,
                            boolean keepTopPeaks,
                            int topPeakCount){
        this.activeFeature = activeFeature;
        this.sourceFile = sourceFile;
        this.removeAllMassesAboveParent = removeAllMassesAboveParent;
        this.filterByIntensity = filterByIntensity;
        this.intensityThreshold = intensityThreshold;
        this.keepTopPeaks = keepTopPeaks;
        this.topPeakCount = topPeakCount;
        this.spectrum = null;
        
        this.description = "Reading data from MSMS file ...";
    }

    @Override
    public void run() {
        
        // Fixed progress values: 20 while parsing and 80 while filtering.
        setStatus(TaskState.PROCESSING);
        this.totalSteps = 100;
        this.completedSteps = 20;
        
        // Exactly one reader runs per file because an extension cannot be both MSP and XML; a
        // parse failure records the error and leaves the spectrum null.
        if (FilenameUtils.getExtension(sourceFile.getName()).equalsIgnoreCase("MSP")){
            try {
                parseMspFile();
            } catch (Exception e) {
                setStatus(TaskState.ERROR);
                this.error = new TaskError("MSMS load failed!", e, null);
            }
        }
            
        if (FilenameUtils.getExtension(sourceFile.getName()).equalsIgnoreCase("XML")){
            try {
                parseXmlFile();
            } catch (Exception e) {
                setStatus(TaskState.ERROR);
                this.error = new TaskError("MSMS load failed!", e, null);
            }
        }
         
        // Filtering is skipped when nothing was parsed, so a failed or unsupported file never
        // reaches filterSpectrum().
        if(spectrum != null){
            this.completedSteps = 80;
            this.description = "RFiltering MSMS data ...";
            filterSpectrum();
        }

        // Also reached after a parse error; the state ends as FINISHED only when no error was set,
        // otherwise it stays ERROR.
        if (this.error == null) {
            setStatus(TaskState.FINISHED);
        }
    }
    
    /**
     * Filter the tandem spectrum based on user parameters
     */
    private void filterSpectrum(){
        
        // Works on a copy, then replaces the spectrum field with it once all selected filters have
        // run.
        TandemMassSpectrum filteredSpectrum = new TandemMassSpectrum(spectrum);
        Collection<MsPoint> fragments = filteredSpectrum.getSpectrum();
        
        //Remove all fragment masses above parent
        if(removeAllMassesAboveParent){
            // Cutoff one unit above the parent; for a parent at 300.1 only peaks below 301.1
            // remain, so the parent peak itself is kept.
            final double maxMz = filteredSpectrum.getParent().getMz() + 1.0;
            fragments = fragments.stream().filter(p -> p.getMz() < maxMz).collect(Collectors.toSet());
        }
        
        //Remove all fragment masses below certain intensity
        if(filterByIntensity && this.intensityThreshold > 0.0){
            // Strict comparison: a peak exactly at the threshold is removed; a threshold of 0 or
            // below disables this filter even when it is enabled.
            fragments = fragments.stream().filter(p -> p.getIntensity() > this.intensityThreshold).collect(Collectors.toSet());
        }
        
        //Keep only the top N peaks
        if(keepTopPeaks && topPeakCount > 0){
            MsPointComparator comparator = new MsPointComparator(SortProperty.Intensity, SortDirection.DESC);
            // Sorted by descending intensity and cut to N peaks; the parent is then added, so the
            // set can hold N+1 points when the parent was not among the top N.
            fragments = fragments.stream().sorted(comparator).limit(this.topPeakCount).collect(Collectors.toSet());
            //Make sure the parent is included in the spectrum
            fragments.add(filteredSpectrum.getParent());
        }
        
        // With no filter enabled, the copied spectrum is stored back with its fragment collection
        // unchanged.
        filteredSpectrum.setSpectrum(fragments);
        spectrum = filteredSpectrum;
    }
    
    /**
     * Load an MSP file into memory
     */
    private void parseMspFile() throws Exception{
        // The active feature is passed so the reader can relate the spectrum to that feature.
        spectrum = MsFileReader.readMspFile(sourceFile, activeFeature);
    }
    
    /**
     * Load an XML file into memory
     */
    private void parseXmlFile() throws Exception{
        spectrum = MsFileReader.readXmlFile(sourceFile);
    }

    @Override
    public Task copy() {
        // Rebuilds the task from the same file, feature and filter options; the loaded spectrum is
        // not carried over.
        return new SpectrumLoadTask(activeFeature, sourceFile, removeAllMassesAboveParent, filterByIntensity, intensityThreshold, keepTopPeaks, topPeakCount);
    }
    
    public LibraryMsFeature getActiveFeature() {
        return activeFeature;
    }
    
    /**
     * Null until a supported file has been parsed; holds the filtered copy when filtering ran.
     */
    public TandemMassSpectrum getSpectrum()  {
        return spectrum;
    }
}
