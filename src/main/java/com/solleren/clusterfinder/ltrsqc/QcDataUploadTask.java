/*
 * Registers every data file in which any LTRS or internal-standard bin has a feature as a QC
 * injection with a new numbered id, then writes one LTRS_QC_DATA row for each bin and injection
 * where that bin has a feature. run gathers the files into injectedFiles, and uploadAll shares one
 * Derby connection between uploadInjections and then uploadQcData. The order matters:
 * uploadInjections stores the new injection id on each DataFile, and uploadQcData writes that id
 * as INJECTION_ID. On failure the message is kept, DataCache is reloaded and the status becomes
 * ERROR; on success DataCache is reloaded too.
 */
package com.solleren.clusterfinder.ltrsqc;

import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.InstrumentQueries;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.InjectionType;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.enums.PeakIntensityMeasure;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Task to upload QC data: the injections and the LTRS and
 * internal standard values measured in them.
 */
public class QcDataUploadTask extends BaseTask {
    
    protected ClusterFinderProject currentProject;
    protected AssayMethod activeAssay;
    /**
     * LTRS bins are written with SAMPLE_TYPE LTRS and both C12 and C13 values, while the bins in
     * isMatches are written as IS_ONLY with C13 values only.
     */
    protected Collection<IROAFeatureBin> ltrsMatches;
    protected Collection<IROAFeatureBin> isMatches;
    protected Instrument instrument;
    
    //set when run
    protected Set<DataFile> injectedFiles;
    
    public QcDataUploadTask(ClusterFinderProject currentProject,
            AssayMethod activeAssay,
            Collection<IROAFeatureBin> ltrsMatches,
            Collection<IROAFeatureBin> isMatches,
            Instrument instrument) {
        
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        this.ltrsMatches = ltrsMatches;
        this.isMatches = isMatches;
        this.instrument = instrument;
    }
    
    
    @Override
    public void run(){
        
        //mark as processing
        setStatus(TaskState.PROCESSING);
        
        // These are placeholder progress values; uploadQcData later resets total to the number of
        // LTRS bins and processed to zero.
        this.total = 100;
        this.processed = 10;
        // A TreeSet without a comparator orders by DataFile's natural ordering. That iteration
        // order decides which file receives which injection number in uploadInjections, and files
        // that compare equal collapse into one.
        this.injectedFiles = new TreeSet<>();
        
        // Each bin contributes its distinct files. A file that holds both LTRS and IS features
        // ends up once in injectedFiles, so it gets a single INJECTION row.
        Set<DataFile> injectedLTRS = ltrsMatches.stream()
                .flatMap(e -> e.getDistinctDataFiles().stream())
                .collect(Collectors.toSet());
        Set<DataFile> injectedIs = isMatches.stream()
                .flatMap(e -> e.getDistinctDataFiles().stream())
                .collect(Collectors.toSet());
        injectedFiles.addAll(injectedLTRS);
        injectedFiles.addAll(injectedIs);
                    
        //upload all
        try{
            // uploadAll has already released the connection and set ERROR before it rethrows, so
            // this block only records the message again, reloads the cache and stops before
            // FINISHED.
            uploadAll();
        }catch(Exception e){
            this.errorMessage =  e.getMessage();
            e.printStackTrace();
            DataCache.reloadAll();
            setStatus(TaskState.ERROR);
            return;
        }
                            
        //reload all entries, if any
        DataCache.reloadAll();
        
        setStatus(TaskState.FINISHED);
    }
    
    /**
     * insert all needed information into derby.
     */
    private void uploadAll() throws Exception{
        
        // The one connection serves both steps. Each catch block below releases it before
        // rethrowing, and the final line releases it on success.
        Connection dbConn = DerbyDatabase.getConnection();
        
        //insert the QC injection data
        try {
            // This must run before uploadQcData, because it assigns the injection ids that the QC
            // rows reference.
            uploadInjections(dbConn, InjectionType.QC);
        } catch (Exception e) {
            this.errorMessage =  e.getMessage();
            e.printStackTrace();
            setStatus(TaskState.ERROR);
            DerbyDatabase.releaseConnection(dbConn);
            throw e;
        }
        
        //upload ltrs and unique is values
        try {
            uploadQcData(dbConn);
        } catch (Exception e) {
            this.errorMessage =  e.getMessage();
            e.printStackTrace();
            setStatus(TaskState.ERROR);
            DerbyDatabase.releaseConnection(dbConn);
            throw e;
        }        

        DerbyDatabase.releaseConnection(dbConn);
    }
    
    /**
     * Upload the TruQuant results into Derby
     */
    private void uploadQcData(Connection dbConn) throws Exception{
        
        PreparedStatement statement;
        
        // The first statement has eleven placeholders. Parameters 2 to 4 depend only on the bin;
        // parameters 1 and 5 to 11 depend on the injection.
        StringBuilder queryBuilder = new StringBuilder(200);
        queryBuilder.append("INSERT INTO CLUSTERFINDER.LTRS_QC_DATA ");
        queryBuilder.append(" (INJECTION_ID, LTRS_ID, LIBRARY_TARGET_ID, SAMPLE_TYPE, ");
        queryBuilder.append(" RT, C12_MONOISOTOPIC_MZ, C13_MONOISOTOPIC_MZ, C12_PLUS_ONE_RATIO, ");
        queryBuilder.append(" C13_MINUS_ONE_RATIO, C12_AREA, C13_AREA) ");
        queryBuilder.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
        
        statement = dbConn.prepareStatement(queryBuilder.toString());
        
        //upload ltrs
        this.taskDescription = "Uploading QC data ...";
        this.total = ltrsMatches.size();
        this.processed = 0;
        
        for(IROAFeatureBin bin : ltrsMatches){
            
            MsFeatureIdentity primaryId = bin.getPrimaryIdentity();
            // A PreparedStatement keeps a parameter value until it is set again. The bin-level
            // values set here are therefore reused by every executeUpdate in the inner loop.
            statement.setString(2, primaryId.getLtrsReferenceId());
            statement.setString(3, primaryId.getLibraryTargetId());
            statement.setString(4, TruQuantSampleType.LTRS.name());
            
            // The loop visits every injected file, not only this bin's own files. Files with no
            // feature in this bin are skipped, so each bin yields at most one row per injection.
            for(DataFile dataFile : injectedFiles){
                
                //get value for the sample
                IROAFeature feature = bin.getFeatureForDataFile(dataFile);
                if(feature == null)
                    continue;
                
                statement.setString(1, dataFile.getInjectionId());
                statement.setDouble(5, feature.getRt());
                statement.setDouble(6, feature.getMonoisotopicMz());
                statement.setDouble(7, feature.getC13monoisotopicPeak().getMz());
                statement.setDouble(8, feature.getObservedC12PlusOneRatio());
                statement.setDouble(9, feature.getObservedC13MinusOneRatio());
                // Both areas come from the raw C12 and C13 data, using peak area as the intensity
                // measure.
                statement.setDouble(10, feature.getQuantitativeMeasure(IroaNumericDataType.C12_RAW, 
                        PeakIntensityMeasure.Area));
                statement.setDouble(11, feature.getQuantitativeMeasure(IroaNumericDataType.C13_RAW, 
                        PeakIntensityMeasure.Area));

                statement.executeUpdate();
            }
        
            this.processed++;
        }
        
        //upload internal standards
        
        statement.close();
        
        // The internal-standard insert names only C13 columns, so the C12 mz, C12 plus-one ratio
        // and C12 area are not supplied for IS_ONLY rows.
        queryBuilder = new StringBuilder();
        queryBuilder.append("INSERT INTO CLUSTERFINDER.LTRS_QC_DATA ");
        queryBuilder.append(" (INJECTION_ID, LTRS_ID, LIBRARY_TARGET_ID, SAMPLE_TYPE, ");
        queryBuilder.append(" RT, C13_MONOISOTOPIC_MZ, C13_MINUS_ONE_RATIO, C13_AREA) ");
        queryBuilder.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?) ");
        
        statement = dbConn.prepareStatement(queryBuilder.toString());
        
        for(IROAFeatureBin bin : isMatches){
            
            MsFeatureIdentity primaryId = bin.getPrimaryIdentity();
            statement.setString(2, primaryId.getLtrsReferenceId());
            statement.setString(3, primaryId.getLibraryTargetId());
            statement.setString(4, TruQuantSampleType.IS_ONLY.name());
            
            for(DataFile dataFile : injectedFiles){

                //get value for the sample
                IROAFeature feature = bin.getFeatureForDataFile(dataFile);
                if(feature == null)
                    continue;
                
                statement.setString(1, dataFile.getInjectionId());
                statement.setDouble(5, feature.getRt());
                // In this column list, position 6 is C13_MONOISOTOPIC_MZ, so the C13 peak mz goes
                // there rather than into a C12 column.
                statement.setDouble(6, feature.getC13monoisotopicPeak().getMz());
                statement.setDouble(7, feature.getObservedC13MinusOneRatio());
                statement.setDouble(8, feature.getQuantitativeMeasure(IroaNumericDataType.C13_RAW, 
                        PeakIntensityMeasure.Area));
                statement.executeUpdate();
            }
        
            // The processed count keeps rising through the IS bins, continuing from where the LTRS
            // loop stopped.
            this.processed++;
        }
        
        statement.close();
        
    }
    
    /**
     * inserts injections
     */
    protected void uploadInjections(Connection dbConn, InjectionType injectionType) throws Exception{
        
        this.taskDescription = "Uploading injections ...";
        
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("INSERT INTO CLUSTERFINDER.INJECTION ");
        queryBuilder.append(" (INJECTION_ID, DATA_FILE_NAME, INJECTION_TIMESTAMP, ");
        queryBuilder.append(" INSTRUMENT_ID, ACQUISITION_METHOD_ID, INJECTION_VOLUME, INJECTION_TYPE) ");
        queryBuilder.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ");
        
        PreparedStatement statement = dbConn.prepareStatement(queryBuilder.toString());
        
        //get the identifier
        int currentNumericId = InstrumentQueries.nextIdentifierNumber(dbConn, "INJECTION", "INJECTION_ID", 
                DataPrefix.INJECTION, "0", 9);        
        
        // The instrument and method ids are the same for every row, so they are bound once before
        // the loop.
        statement.setString(4, instrument.getInstrumentId());
        statement.setString(5, activeAssay.getMethodId());
                
        // Each id is the INJECTION prefix name followed by the counter left-padded with zeros to 9
        // digits. For example, if nextIdentifierNumber returns 42, the first file gets the prefix
        // plus "000000042" and the next file gets 43. The id is also written back onto the
        // DataFile object, which is the same object the bins hold, so uploadQcData can look it up.
        for(DataFile injFile : injectedFiles){
            
            //get the injection identifier 
            String injectionId = DataPrefix.INJECTION.getName() + 
                    StringUtils.leftPad(Integer.toString(currentNumericId), 9, "0");
            
            //set the new injection identifier
            injFile.setInjectionId(injectionId);

            statement.setString(1, injectionId);
            statement.setString(2, injFile.getFileName());
            // The injection Date is converted to a SQL Timestamp through its epoch milliseconds.
            statement.setTimestamp(3, new Timestamp(injFile.getInjectionTime().getTime()));
            statement.setDouble(6, injFile.getInjectionVolume());
            statement.setString(7, injectionType.name());
            statement.executeUpdate();
            
            // The counter advances only after a successful insert, so ids stay consecutive in the
            // order of injectedFiles.
            currentNumericId++;
        }
                
        statement.close();
    }

    @Override
    public Task copy() {
        // The copy shares the same bin collections, assay and instrument. injectedFiles is not
        // copied because run rebuilds it.
        return new QcDataUploadTask(currentProject, activeAssay, ltrsMatches, isMatches, instrument);
    }
    
}
