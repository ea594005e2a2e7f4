/*
 * Saves a compound library and its feature bins to the Derby database as a background task. run
 * first computes IROA MS/MS fragments for the bins in parallel. It then opens one transaction,
 * inserts the library row, and writes the entries according to the library type: batched IROA
 * component rows, or regular library features with averaged tandem spectra attached. A cancel or
 * an exception rolls the whole transaction back. Each phase resets progress and maxProgress, so
 * progress restarts for every phase.
 */
package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SpectrumIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FragmentClusterer;

import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IroaLibrarySaveTask extends BaseTask {
    
    private static final Logger logger = LoggerFactory.getLogger(IroaLibrarySaveTask.class);
    
    /**
     * Shared with copy(): a copied task gets these same library and bin objects, including any
     * fragments computeFragments has added to the bins' composites.
     */
    private CompoundLibrary library;
    private Collection<IROAFeatureBin> bins;
    /**
     * Both C13 percentages are written unchanged into every IROA component row, as columns 6 and
     * 7; regular libraries never use them.
     */
    private double controlC13Percent;
    private double sampleC13Percent;
    
    public IroaLibrarySaveTask(CompoundLibrary library, Collection<IROAFeatureBin> iroaFeatureBins,
            double controlC13Percent, double sampleC13Percent) {
        this.library = library;
        bins = iroaFeatureBins;
        this.controlC13Percent = controlC13Percent;
        this.sampleC13Percent = sampleC13Percent;
        statusMessage = "Saving IROA library to database";
    }

    @Override
    public void run() {
        
        setState(TaskState.PROCESSING);
        maxProgress = 100;
        // These starting values last only until computeFragments resets both to the bin count.
        progress = 10;
        
        statusMessage = "Computing MSMS fragments for library ...";
        // Runs outside the transaction and must come before the saves, because attachSpectra
        // copies each composite's IROA fragments into the saved features.
        computeFragments();
                
        try {
            // One transaction covers the library row and all of its entries, so a cancel or a
            // failure leaves neither in the database.
            DerbyDatabase.beginTransaction();
            
            statusMessage = "Creating new library ...";
            LibraryDao.insertLibrary(library);
            if (isCancelled()) {
                DerbyDatabase.rollbackTransaction();
                return;
            }
            
            statusMessage = "Writing library entries ...";
            // Library types other than IROA and Regular write no entries, but the library row is
            // still committed.
            if (library.getLibraryType().equals(MsLibraryType.IROA)) {
                saveIroaEntries();
            } else {
                if (library.getLibraryType().equals(MsLibraryType.Regular)) {
                    saveRegularEntries();
                }
            }
            
            // Both save methods return quietly when cancelled, leaving a partial set of entries.
            // This check turns that early return into a rollback.
            if (isCancelled()) {
                DerbyDatabase.rollbackTransaction();
                return;
            }
            
            DerbyDatabase.commitTransaction();
            
        } catch(Exception e) {
            // Goes through the helper so that a failing rollback is only logged and cannot replace
            // the original exception recorded below.
            rollbackTransaction();
            logger.error("Library save failed", e);
            errorMessage = "Library save failed: " + e.getMessage();
            error = e;
            setState(TaskState.ERROR);
            return;
        }
        
        // Here maxProgress holds the bin count set by the last phase, so the task ends at full
        // progress.
        progress = maxProgress;
        setState(TaskState.FINISHED);
    }
    
    private void rollbackTransaction() {
        try
        {
            DerbyDatabase.rollbackTransaction();
        }
        catch(Exception rex)
        {
            logger.warn("Transaction rollback failed", rex);
        }
    }
    
    /**
     * Builds one LibraryMsFeature per bin from its representative feature and saves each one
     * through LibraryDao inside the open transaction. An empty bin collection saves nothing.
     */
    private void saveRegularEntries() throws Exception {
        
        maxProgress = bins.size();
        progress = 0;
        
        for(IROAFeatureBin b : bins) {
            if (isCancelled()) {
                return;
            }
            
            LibraryMsFeature feature = new LibraryMsFeature(b.getRepresentativeFeature());
            // Bins without a composite tandem MS are saved without spectra or IROA fragments.
            if (b.getCompositeTandemMs() != null) {
                attachSpectra(feature, b);
            }
            
            feature.setLibraryId(library.getLibraryId());
            feature.setLibraryName(library.getLibraryName());
            LibraryDao.saveFeature(feature);
            progress += 1;
        }
        
    }
    
    private void attachSpectra(LibraryMsFeature feature, IROAFeatureBin bin) {
        // attaches averaged tandem spectra for
        // COMPLETE_PATTERN, C12_ORPHAN and C13_ORPHAN bins
        
        IROAFeature f = bin.getRepresentativeFeature();

        // ensure that there are no spectra attached to feature (it is new, but let's make sure)
        Set<TandemMassSpectrum> spectra = feature.getSpectrum().getTandemSpectra();
        spectra.clear();
        
        // This single SpectrumIdentity instance is given to every spectrum created in this call.
        SpectrumIdentity identity = new SpectrumIdentity();
        
        // Every precursor lookup below uses this apical composite. The fragments added at the end
        // come from the bin's whole composite instead.
        CompositeTandemMs composite = bin.getCompositeTandemMs().getApicalComposite(bin.getRetentionTime()); // use composite at the bin rt
        
        // The three class checks are independent. A bin whose class is none of them gets no
        // spectra, but still receives the fragments below.
        if (bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
            // we have the paired light and heavy peaks, so we save spectra for both
            
            MsPoint[] spectrum = composite.getAverageNormalizedSpectrumForPrecursor(50, 
                    f.getC12monoisotopicPeak().getMz());
            // An empty averaged spectrum is skipped, so a feature never carries an empty tandem
            // spectrum.
            if (spectrum.length > 0) {
                TandemMassSpectrum s = TandemMassSpectrum.create();
                s.getSpectrum().addAll(Arrays.asList(spectrum));
                s.setParent(f.getC12monoisotopicPeak());
                s.setSpectrumIdentity(identity);
                spectra.add(s);
            }
            
            spectrum = composite.getAverageNormalizedSpectrumForPrecursor(50,
                    f.getC13monoisotopicPeak().getMz());
            if (spectrum.length > 0) {
                TandemMassSpectrum s = TandemMassSpectrum.create();
                s.getSpectrum().addAll(Arrays.asList(spectrum));
                s.setParent(f.getC13monoisotopicPeak());
                s.setSpectrumIdentity(identity);
                spectra.add(s);
            }
        }
        
        if (bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) {
            // only light peak without heavy counterpart
            MsPoint[] spectrum = composite.getAverageNormalizedSpectrumForPrecursor(50, 
                    f.getC12monoisotopicPeak().getMz());
            if (spectrum.length > 0) {
                TandemMassSpectrum s = TandemMassSpectrum.create();
                s.getSpectrum().addAll(Arrays.asList(spectrum));
                s.setParent(f.getC12monoisotopicPeak());
                s.setSpectrumIdentity(identity);
                spectra.add(s);
            }
        }
        
        if (bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
            // only heavy peak without light counterpart
            MsPoint[] spectrum = composite.getAverageNormalizedSpectrumForPrecursor(50,
                    f.getC13monoisotopicPeak().getMz());
            if (spectrum.length > 0) {
                TandemMassSpectrum s = TandemMassSpectrum.create();
                s.getSpectrum().addAll(Arrays.asList(spectrum));
                s.setParent(f.getC13monoisotopicPeak());
                s.setSpectrumIdentity(identity);
                spectra.add(s);
            }
        }
        
        
        // Runs for every pattern class. The fragments are the ones computeFragments added before
        // the transaction began.
        feature.getIroaFragments().addAll(bin.getCompositeTandemMs().getIroaFragments());
    }
    
    /**
     * Fills one prepared statement with 18 parameters per bin, adds each row to a batch and sends
     * the batch once after the loop. A cancel returns before executeBatch, so no rows reach the
     * database, and try-with-resources closes the statement on every path.
     */
    private void saveIroaEntries() throws Exception {
        
        maxProgress = bins.size();
        progress = 0;
        
        try(PreparedStatement ps = DerbyDatabase.getConnection().prepareStatement("INSERT INTO CLUSTERFINDER.IROA_LIBRARY_COMPONENT (LIBRARY_ID, BIN_ID, MONOISOTOPIC_MZ, RETENTION_TIME, NUM_CARBONS, "
                + "C13_PERCENT_CONTROL, C13_PERCENT_SAMPLE, "
                + "ACCESSION, SOURCE_DATABASE, NAME, ADDUCT, MOL_FORMULA, SMILES, ID_SOURCE, ID_CONFIDENCE, PATTERN_CLASS, "
                + "RT_MIN, RT_MAX)"
                + " VALUES "
                + "(?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?)")) {

            for(IROAFeatureBin b : bins) {
            
                if (isCancelled()) {
                    return;
                }
            
                ps.setString(1, library.getLibraryId());
                ps.setString(2, b.getBinIdentifier());
                ps.setDouble(3, b.getMonoisotopicMz());
                ps.setDouble(4, b.getRetentionTime());
                ps.setInt(5, b.getNumberOfCarbons());
                ps.setDouble(6, controlC13Percent);
                ps.setDouble(7, sampleC13Percent);
                
                // Empty strings are the values stored for a bin that has no primary identity. Only
                // the accession and the source are filled in for such bins.
                String primaryDatabaseId = "";
                String primaryDatabaseName = "";
                String molFormula = "";
                String smiles = "";
                String source = "";
                int confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT.getLevel(); // default
                
                // Builds the accession from the unknown-target prefix, then "C", the carbon count,
                // "_", the formatted m/z, "@" and the formatted RT. For example, 20 carbons, m/z
                // 301.1234 and RT 5.2 give the prefix followed by C20_, the m/z text, @ and the RT
                // text. The exact digits depend on the configured formats.
                if (b.getPrimaryIdentity() == null) {
                    // no identity: build an unknown target accession
                    primaryDatabaseId = DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName()
                    + "C" + Integer.toString(b.getNumberOfCarbons()) + "_"
                    + ClusterFinderConfiguration.getMzFormat().format(b.getMonoisotopicMz()) + "@"
                    + ClusterFinderConfiguration.getRtFormat().format(b.getRetentionTime());
                    
                    source = CompoundIdSource.UNKNOWN.name();
                    
                } else {
                    
                    CompoundIdentity idt = b.getPrimaryIdentity().getCompoundIdentity();
                    primaryDatabaseId = idt.getPrimaryDatabaseId();
                    source = b.getPrimaryIdentity().getIdSource().name();
                    primaryDatabaseName = "";
                    // Without a primary database, the database name column stays an empty string.
                    if (idt.getPrimaryDatabase() != null) {
                        primaryDatabaseName = idt.getPrimaryDatabase().getName();
                    }
                    
                    molFormula = idt.getFormula();
                    smiles = idt.getSmiles();
                    // Replaces the default confidence level set above with the identity's own
                    // level.
                    confidence = b.getPrimaryIdentity().getConfidenceLevel().getLevel();
                }
                
                ps.setString(8, primaryDatabaseId);
                ps.setString(9, primaryDatabaseName);
                // The stored name comes from the bin rather than from the compound identity.
                ps.setString(10, b.getName());
                ps.setString(11, b.getPrimaryAdduct().getName());
                ps.setString(12, molFormula);
                ps.setString(13, smiles);
                
                ps.setString(14, source);
                ps.setInt(15, confidence);
                
                ps.setString(16, b.getIroaPatternClass().name());
                ps.setDouble(17, b.getRtRange().getMin());
                ps.setDouble(18, b.getRtRange().getMax());
                
                ps.addBatch();
                
                progress += 1;
            }
            
            // All rows go out in one batch inside the outer transaction; run commits them or rolls
            // them back.
            ps.executeBatch();
        }
    }

    @Override
    public Task copy() {
        // The new task shares this task's library and bin objects rather than copies of them.
        return new IroaLibrarySaveTask(library, bins, controlC13Percent, sampleC13Percent);
    }

    private void computeFragments() {
        // Counts finished bins across the parallel threads, and each count becomes the progress
        // value.
        final AtomicInteger counter = new AtomicInteger(0);
        maxProgress = bins.size();
        progress = 0;
        
        // Bins are processed concurrently, so their completion order is not fixed.
        bins.parallelStream().forEach(b -> {
            
            // A cancelled bin returns before the counter is incremented, so progress stops short
            // of the bin count.
            if (isCancelled()) return;
            
            if (b.getCompositeTandemMs() != null) {
                CompositeTandemMs composite = b.getCompositeTandemMs();

                // Only composites with no fragments yet are processed, so running again does not
                // add duplicate fragments.
                if (composite.getIroaFragments() == null || composite.getIroaFragments().isEmpty()) {
                    Collection components = composite.getApicalComposite(b.getRetentionTime()).getRepresentativeSpectrum(50, 0.3);
                    
                    // Clustering needs at least two spectrum components. A null result or fewer
                    // than two components leaves the composite without fragments.
                    if (components != null && components.size() >= 2) {
                        // The clusterer is given the bin's carbon count, and every fragment it
                        // returns is added to the bin's composite.
                        for (IROAmsmsFragment f : FragmentClusterer.findFragments(components, 50, b.getNumberOfCarbons())
                                .getFragments()) {
                            composite.addIroaMsmsFragment(f);
                        }
                    }
                }
            }
            
            // update progress counter
            progress = counter.incrementAndGet();
        });
    }
}
