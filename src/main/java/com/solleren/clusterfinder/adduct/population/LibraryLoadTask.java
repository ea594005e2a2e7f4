/*
 * Loads one mass spectral library, found by its id, from the database into memory, fills it with
 * features, then adds it to the application's library collection and refreshes the library
 * management tree. run() fetches the library record first and then chooses a loader by library
 * type. The IROA path reads component rows and builds each feature's spectrum from its carbon-13
 * percentages. The standard path reads stored feature bundles and attaches identities, spectra,
 * annotations and fragments. Both loaders work on the shared library field and report progress
 * through totalSteps and completedSteps. Any exception ends the task in the ERROR state with a
 * TaskError.
 */
package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.LibraryMsFeatureDbBundle;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A task to load a mass spectral library into memory from the database
 * 
 */
public class LibraryLoadTask extends BaseTask{
    
    /**
     * Null until run() finds the record; getLibrary() returns whatever was built, which can be
     * partly filled after a failed load.
     */
    private CompoundLibrary library;
    /**
     * Only input of the task; copy() rebuilds the task from it.
     */
    private String libraryId;
    
    public LibraryLoadTask(String libraryId){ 
        this.libraryId = libraryId;
        this.description = "Loading library from the database";
    }

    @Override
    public Task copy() {
        // Builds a new task from the stored library id, so it works before run() or after a
        // failed lookup.
        return new LibraryLoadTask(libraryId);
    }
    
    /**
     * Meaningful only after run() has reached the FINISHED state; otherwise null or partially
     * populated.
     */
    public CompoundLibrary getLibrary() {
        return library;
    }
    
    @Override
    public void run() {

        setStatus(TaskState.PROCESSING);
        // Cleared first so a rerun whose lookup fails does not keep a library object from an
        // earlier run.
        library = null;
        try {
            // If the lookup throws, library stays null from the line above, so the null check
            // below ends the run with ERROR and the TaskError kept.
            library = LibraryDao.findLibraryById(libraryId);
        }
        catch (Exception e) {
            setStatus(TaskState.ERROR);
            this.error = new TaskError("Library load failed!", e, null);
        }
        
        // Covers both a failed lookup and an id with no matching record; the latter ends in ERROR
        // without a TaskError.
        if(library == null){
            setStatus(TaskState.ERROR);
            return;
        }
        
        this.description = "Loading " + library.getLibraryName() + " from the database";
        // Provisional progress of 20 of 100; each loader replaces both values with a per-component
        // count.
        this.totalSteps = 100;
        this.completedSteps = 20;
        
        //Load the features according to the library type
        if(library.getLibraryType().equals(MsLibraryType.IROA)){
        
            // Registration happens only after every IROA component was converted, so a failure
            // part way leaves the library out of the shared collection.
            try {
                loadIroaFeatures();
                registerLibrary();
            }
            catch (Exception e) {
                setStatus(TaskState.ERROR);
                this.error = new TaskError("IROA library load failed!", e, null);
                return;
            }
        }
        else{
            try {
                loadStandardFeatures();
                registerLibrary();
            }
            catch (Exception e) {
                setStatus(TaskState.ERROR);
                this.error = new TaskError("Standard library load failed!", e, null);
                return;
            }
        }
        
        // Reached only when loading and registration succeeded; the catch blocks return early.
        setStatus(TaskState.FINISHED);
    }
    
    /**
     * Publishes the loaded library to the shared collection in ClusterFinderCore and redraws the
     * library tree so the new entry appears; needs the main window and its library management
     * panel to exist.
     */
    private void registerLibrary(){
        ClusterFinderCore.getCompoundLibraries().add(library);
        LibraryManagementPanel panel = (LibraryManagementPanel)ClusterFinderCore.getMainWindow().getPanel(CFPanels.LIBRARY_MANAGEMENT);
        panel.refreshLibraryTree();
    }
    
    /**
     * Process the loading of IROA library into memory
     */
    private void loadIroaFeatures() throws Exception{
        
        //Get the IROA library components from the database
        Connection connection = DerbyDatabase.getConnection();
        // Rows are read fully inside the try so the connection can be handed back in the finally
        // block before conversion, which needs no database access.
        Collection<IROALibraryFeature> components;
        try {
            components = queryIroaFeatures(library.getLibraryId(), connection);
        }
        finally {
            DerbyDatabase.releaseConnection(connection);
        }
        
        // One step per component, for example 50 rows give totalSteps 50 counted up from 0.
        this.totalSteps = components.size();
        this.completedSteps = 0;
        
        //Loop through the IROA components and convert features
        for(IROALibraryFeature component : components){
            
           // The feature is built from the component, then given the component's identity and a
           // spectrum computed from its control and sample carbon-13 percentages.
           LibraryMsFeature feature = new LibraryMsFeature(component);
           
           //Set the identity object
           feature.setPrimaryIdentity(component.getIdentity());

           //Find the IROA masses to populate the IROA feature
           MsPoint[] iroaMasses = SpectrumUtils.libraryFeaturePeaks(component,
                                                                    component.getC13percentControl(),
                                                                    component.getC13percentSample());
            //Create MS object
            ChemicalModification adduct = ChemicalModificationCache.getModificationByCharge(component.getCharge());
            // The peaks are stored under the adduct looked up by the component's charge, not by
            // the adduct name read from the row.
            MassSpectrum spectrum = new MassSpectrum();
            spectrum.addSpectrumForAdduct(adduct, Arrays.asList(iroaMasses));
            feature.setLibrarySpectrum(spectrum);
            
            //Add feature to the library
            library.addFeature(feature);
            
            //Increment task monitor
            this.completedSteps++; 
        }
        
        // Sets FINISHED inside the loader, before run() registers the library.
        this.setStatus(TaskState.FINISHED);
     
    }
    
    /**
     * Query the database for all the IROA components for a given library
     */
    private Collection<IROALibraryFeature> queryIroaFeatures(String libId, Connection connection){
        
        //Collection to hold results
        Collection<IROALibraryFeature> components = new ArrayList<>();
        
        // Rows come back in BIN_ID order, so features are added to the library in that order.
        String sql = "SELECT " +
                     "BIN_ID, " +
                     "MONOISOTOPIC_MZ, " +
                     "RETENTION_TIME, " +
                     "RT_MIN, " +
                     "RT_MAX, " +
                     "NUM_CARBONS, " +
                     "C13_PERCENT_CONTROL, " +
                     "C13_PERCENT_SAMPLE, " +
                     "ACCESSION, " +
                     "SOURCE_DATABASE, " +
                     "NAME, " + 
                     "ADDUCT, " +
                     "PATTERN_CLASS, " + 
                     "MOL_FORMULA, " +
                     "SMILES, " +
                     "ID_SOURCE, " +
                     "ID_CONFIDENCE " +
                     "FROM CLUSTERFINDER.IROA_LIBRARY_COMPONENT " +
                     "WHERE LIBRARY_ID = ? " +
                     "ORDER BY BIN_ID";
        
        // Any SQL or conversion error is caught below, logged, marks the task as ERROR and is
        // rethrown unchecked so run() records the failure.
        try{
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, libId);
            ResultSet resultSet = ps.executeQuery();
            
            // Each row becomes one IROALibraryFeature; the adduct and pattern class are resolved
            // by name through the cache and the enum lookup.
            while(resultSet.next()){
                
                //Create the IROA library component
                IROALibraryFeature feature = new IROALibraryFeature(resultSet.getString("BIN_ID"),
                                                                    resultSet.getString("NAME"),
                                                                    resultSet.getDouble("MONOISOTOPIC_MZ"),
                                                                    resultSet.getDouble("RETENTION_TIME"),
                                                                    resultSet.getInt("NUM_CARBONS"),
                                                                    resultSet.getDouble("C13_PERCENT_CONTROL"),
                                                                    resultSet.getDouble("C13_PERCENT_SAMPLE"),
                                                                    ChemicalModificationCache.getModificationByName(resultSet.getString("ADDUCT")),
                                                                    IROAPatternClass.getClassByName(resultSet.getString("PATTERN_CLASS")));
                
                // The retention time window comes from RT_MIN and RT_MAX, separate from the single
                // RETENTION_TIME value passed to the constructor.
                feature.setRtRange(new Range(resultSet.getDouble("RT_MIN"), resultSet.getDouble("RT_MAX")));
                
                //Add identity object to feature
                CompoundIdentity identity = new CompoundIdentity();
                identity.setCommonName(feature.getName());
                
                // Confidence is mapped from the integer level column and the id source from its
                // name; both are attached to the identity wrapper below.
                CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.getConfidenceByLevel(resultSet.getInt("ID_CONFIDENCE"));
                CompoundIdSource idSource = CompoundIdSource.getIdSourceByName(resultSet.getString("ID_SOURCE"));
                
                identity.setFormula(resultSet.getString("MOL_FORMULA"));
                identity.setSmiles(resultSet.getString("SMILES"));
                
                String db = resultSet.getString("SOURCE_DATABASE");
                String accession = resultSet.getString("ACCESSION");
                
                // SOURCE_DATABASE and ACCESSION must both be non-null and non-empty before a
                // database id is added.
                if(db != null && accession != null && !db.isEmpty() && !accession.isEmpty()){
                    // A database name that does not resolve to a CompoundDatabase skips the
                    // accession, so the identity keeps only name, formula and SMILES.
                    CompoundDatabase database = CompoundDatabase.getDatabaseByName(db);
                    if(database != null){
                        identity.addDbId(database, accession);
                    }
                }
                
                //Add identity to feature
                MsFeatureIdentity msIdentity = new MsFeatureIdentity(identity, confidence);
                msIdentity.setIdSource(idSource);
                
                feature.setIdentity(msIdentity);
                
                components.add(feature);
            }
            resultSet.close();
            ps.close();
            DerbyDatabase.releaseConnection(connection);
        }
        catch(Exception e){
            e.printStackTrace();
            // Query errors are passed on to the caller, so run() reports the load as failed.
            setStatus(TaskState.ERROR);
            throw new RuntimeException(e);
        }
        
        return components;
    }

    /**
     * Process the loading of standard library into memory
     */
    private void loadStandardFeatures() throws Exception{
        
        // One connection serves every per-feature DAO call in the loop and is returned in the
        // finally block even when a call throws.
        Connection connection = DerbyDatabase.getConnection();
        try {
        
        //Get the list of library features from the database
        Collection<LibraryMsFeatureDbBundle> dbFeatures = LibraryDao.findComponentsByLibrary(library.getLibraryId(), connection);
        
        // Progress counts database bundles, including those skipped later, so completedSteps
        // reaches totalSteps either way.
        this.totalSteps = dbFeatures.size();
        this.completedSteps = 0;
        
        //Loop through the library components and convert features
        for(LibraryMsFeatureDbBundle bundle : dbFeatures){
            
            //Get feature from bundle
            LibraryMsFeature feature = bundle.getFeature();
            // Overwrites whatever library name the bundle carried with the name of the library
            // being loaded.
            feature.setLibraryName(library.getLibraryName());
            
            //Load the identity information from the database
            if(bundle.getConmpoundDatabaseAccession() != null){
                // Identity lookup is attempted only when the bundle has an accession; the QC
                // standard flag is passed along with it.
                LibraryDao.loadCompoundIdentity(feature,
                                            bundle.getConmpoundDatabaseAccession(),
                                            bundle.isQcStandard(),
                                            connection);
            }
            
            //Feature does not have an associated identity create a generic identity from the feature name
            if(feature.getPrimaryIdentity() == null){
                // Fallback identity built from the feature name, with the formula generator as its
                // source.
                CompoundIdentity identity = new CompoundIdentity(feature.getName());
                MsFeatureIdentity msidentity = new MsFeatureIdentity(identity, CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT);
                msidentity.setIdSource(CompoundIdSource.FORMULA_GENERATOR);
                
                //Set correct confidence level
                if(feature.getRt() == 0.0){
                    // Retention time of exactly 0.0 gives mass-only confidence; a negative value
                    // keeps UNKNOWN_ACCURATE_MASS_RT from the constructor.
                    msidentity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS );
                }
                // For example RT 4.2 gives ACCURATE_MASS_RT.
                if(feature.getRt() > 0.0){
                    msidentity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS_RT);
                }
                
                msidentity.setIdentityName(bundle.getFeature().getName());
                feature.setPrimaryIdentity(msidentity);
            }

            //Set identity confidence and source from the database
            if(feature.getPrimaryIdentity() != null){
                // The confidence, id source and LTRS reference stored in the bundle replace those
                // of the identity, including the ones chosen from retention time above.
                feature.getPrimaryIdentity().setConfidenceLevel(bundle.getIdConfidence());
                feature.getPrimaryIdentity().setIdSource(bundle.getIdSource());
                feature.getPrimaryIdentity().setLtrsReferenceId(bundle.getLtrsReferenceId());
                
                // A feature whose library spectrum cannot be loaded is counted as a step and left
                // out of the library; later loads are not tried for it.
                try{LibraryDao.loadLibrarySpectrum(feature, connection);}
                catch(Exception e){
                    System.out.println("Unable to generate MS for " +  feature.getName());
                    // Counted here because continue skips the increment at the end of the loop.
                    this.completedSteps++;
                    continue;
                }
                // Unlike the spectrum load, an exception from these calls is not caught here and
                // aborts the whole load through run().
                LibraryDao.loadTandemSpectra(feature, connection);
                LibraryDao.loadAnnotations(feature, connection);
                LibraryDao.loadIroaFragments(feature, connection);
              
                // Only features that reach this point are candidates for the library.
                library.addFeature(feature);
            }
            
            //Increment task monitor
            this.completedSteps++; 
        }
        
        //Print the names of the components that were not added to the library
        Collection<String> duplicatedIds = CollectionUtils.subtract(dbFeatures.stream().map(b -> b.getFeature().getUniqueId()).collect(Collectors.toList()), library.getFeatures().stream().map(f -> f.getUniqueId()).collect(Collectors.toList()));
     
        // The ids are those of bundles that did not end up in the library, such as features
        // skipped for a missing spectrum or not kept by addFeature; subtract keeps multiplicity,
        // so an id present twice among bundles but once in the library is listed once.
        for(String id : duplicatedIds){
           // Looks up the first bundle feature with the leftover id so its name can be printed.
           LibraryMsFeature feature = dbFeatures.stream().map(b -> b.getFeature()).filter(f -> f.getUniqueId().equals(id)).findFirst().orElse(null);
           System.out.println(feature.getName());
        }
        
        // As with the IROA path, FINISHED is set here, before run() registers the library.
        this.setStatus(TaskState.FINISHED);
        }
        finally {
            DerbyDatabase.releaseConnection(connection);
        }
    
    }
}
