/*
 * Loads stored QC measurements for one assay method, instrument, sample type and time window. It
 * arranges them as a matrix with one row per QC injection and one column per library feature, with
 * columns sorted by retention time. process runs loadDataFiles, loadQcObjects and
 * loadLibraryFeatures on one connection, and each step feeds the next; loadLibraryFeatures also
 * flags the QC objects through the qcObjects field. If any step yields nothing, the task finishes
 * without building a matrix. Otherwise buildMatrix fills the cells with LTRSQCDataObject values
 * and attaches the files and features as dimension metadata, which the getters expose after run.
 */
package com.solleren.clusterfinder.ltrsqc;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.LibraryMsFeatureDbBundle;
import com.solleren.clusterfinder.data.compare.DataFileTimeStampComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.InjectionType;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.ujmp.core.Matrix;
import org.ujmp.core.calculation.Calculation;

public class QcMatrixBuilderTask extends BaseTask {

    protected AssayMethod method;
    protected Instrument instrument;
    protected Date startTime;
    protected Date endTime;
    protected TruQuantSampleType sampleType;

    /**
     * Each cell holds the LTRSQCDataObject for its injection and feature, or stays null when
     * nothing was measured.
     */
    protected Matrix matrix;
    /**
     * dataFiles gives the row order of the matrix and libraryFeatures gives the column order. Both
     * are set only when buildMatrix runs.
     */
    protected DataFile[] dataFiles;
    protected LibraryMsFeature[] libraryFeatures;
    protected Collection<LTRSQCDataObject> qcObjects;

    public QcMatrixBuilderTask(AssayMethod method, Instrument instrument,
                               Date startTime, Date endTime, TruQuantSampleType sampleType) {
        this.method = method;
        this.instrument = instrument;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sampleType = sampleType;
    }
    
    @Override
    public void run(){
        
        //mark as processing
        setStatus(TaskState.PROCESSING);

        try{
            // process can set FINISHED itself when there is no data. In that case the status is
            // simply set to FINISHED again here.
            process();
        }catch(Exception e){
            errorMessage = e.getMessage();
            e.printStackTrace();
            setStatus(TaskState.ERROR);
            return;
        }

        setStatus(TaskState.FINISHED);
    }
    
    protected void process() throws Exception{
        
        Connection dbConn = DerbyDatabase.getConnection();
        
        //get the data files in the date range that matches the method
        Collection<DataFile> files = loadDataFiles(dbConn, InjectionType.QC);
        
        //get the relevant LTRS rows
        qcObjects = loadQcObjects(files, dbConn);
                
        //get the library features
        Collection<LibraryMsFeature> libFeatures = loadLibraryFeatures(qcObjects.stream()
                .map(e -> e.getLibTargeteId()).collect(Collectors.toSet()), dbConn);
                
        // The connection is released before the empty check and the matrix build, since
        // buildMatrix does no database work.
        DerbyDatabase.releaseConnection(dbConn);
        
        //garbage check
        if(files == null || files.isEmpty()
                || qcObjects == null || qcObjects.isEmpty()
                || libFeatures == null || libFeatures.isEmpty()){
            // On this early return, matrix, dataFiles and libraryFeatures keep their earlier
            // values, which are null on a fresh task.
            setStatus(TaskState.FINISHED);
            return;
        }

        buildMatrix(files, libFeatures, qcObjects);
    }
    
    protected void buildMatrix(Collection<DataFile> dataFiles,
            Collection<LibraryMsFeature> features,
            Collection<LTRSQCDataObject> qcObjects){
        
        // Row order follows the iteration order of the collection that is passed in. From process,
        // that is the comparator-sorted TreeSet from loadDataFiles.
        this.dataFiles = dataFiles.toArray(new DataFile[dataFiles.size()]);
        
        // This map turns an injection id into a row index. For example, with three files the ids
        // map to 0, 1 and 2.
        Map<String, Integer> dataFileMap = new ConcurrentHashMap<>();
        for(int i = 0; i < this.dataFiles.length; i++){
            dataFileMap.put(this.dataFiles[i].getInjectionId(), i);
        }
        
        //index the features sorted by retention time
        Map<String, Integer> featureMap = new ConcurrentHashMap<>();
        // An AtomicInteger serves as a mutable counter inside the lambda. Because the stream is
        // sequential and map runs after sorted, column indices follow retention-time order.
        AtomicInteger idx = new AtomicInteger(0);
        this.libraryFeatures = features.stream()
                .sorted(new MsFeatureComparator(SortProperty.RT))
                .map(e -> {
                    featureMap.put(e.getUniqueId(), idx.getAndIncrement());
                    return e;
                })
                .toArray(size -> new LibraryMsFeature[size]);
        
        //build the matrix to hold the values
        Object[][] array = new Object[this.dataFiles.length][this.libraryFeatures.length];
        // The matrix is dataFiles.length by libraryFeatures.length. For example, 12 injections and
        // 30 features give a 12 by 30 grid of Objects, all null at first.
        matrix = Matrix.Factory.linkToArray(array);
                
        //metadata
        matrix.setMetaDataDimensionMatrix(0, Matrix.Factory.linkToArray((Object[]) libraryFeatures));
        // The features array is attached as dimension 0 metadata. The file array is transposed
        // into a new matrix and attached as dimension 1 metadata.
        matrix.setMetaDataDimensionMatrix(1, Matrix.Factory.linkToArray((Object[]) this.dataFiles).transpose(Calculation.Ret.NEW));
        
        // A single coordinate array is reused for every cell write.
        long[] coord = new long[2];
        for(LTRSQCDataObject object : qcObjects){
            
            Integer row = dataFileMap.get(object.getInjectionId());
            // The column is found by matching the object's library target id against each
            // feature's unique id, so the two must be the same value.
            Integer column = featureMap.get(object.getLibTargeteId());
            
            //skip entries whose library feature could not be loaded
            if(row == null || column == null)
                continue;
            
            coord[0] = row;
            coord[1] = column;
            
            // If two objects share an injection and a target, the later one overwrites the earlier
            // one in that cell.
            matrix.setAsObject(object, coord);
        }
        
    }
    
    protected Collection<LibraryMsFeature> loadLibraryFeatures(Set<String> libFeatureIds, Connection dbConn) 
            throws Exception{
        
        // The 20 of 100 progress values are a placeholder until the bundle count is known.
        this.taskDescription = "Getting LTRS library entries ... ";
        this.total = 100;
        this.processed = 20;
        
        Collection<LibraryMsFeature> result = new ArrayList<>();
        
        // All target ids are fetched in one call, which returns one bundle per feature found.
        Collection<LibraryMsFeatureDbBundle> bundles = LibraryDao.findFeaturesByTargetIds(libFeatureIds, dbConn);
        
        this.total = bundles.size();
        this.processed = 0;
        
        //build the features from their bundles
        for(LibraryMsFeatureDbBundle bundle : bundles){
            
            LibraryMsFeature msFeature = bundle.getFeature();
            
            //load the compound identity by its accession
            if(bundle.getConmpoundDatabaseAccession() != null)
                LibraryDao.loadCompoundIdentity(msFeature, bundle.getConmpoundDatabaseAccession(), 
                        bundle.isQcStandard(), dbConn);
            
            //update primary identity information
            msFeature.getPrimaryIdentity().setConfidenceLevel(bundle.getIdConfidence());
            msFeature.getPrimaryIdentity().setIdSource(bundle.getIdSource());
            msFeature.getPrimaryIdentity().setLtrsReferenceId(bundle.getLtrsReferenceId());
            
            // If a spectrum fails to load, that feature is counted as processed but not returned.
            // Its QC objects then find no column and are dropped in buildMatrix.
            try{
                LibraryDao.loadLibrarySpectrum(msFeature, dbConn);
            }catch(Exception m){
                System.out.println("Unable to generate MS for " + msFeature.getName());
                processed++;
                continue;
            }
            
            //initialize with adducts scores
            ChemicalModification adductForm = msFeature.getSpectrum().getPrimaryAdduct();
            // The adduct score map is seeded with the spectrum's primary adduct matched to itself
            // at a score of 100.
            msFeature.getPrimaryIdentity().getAdductScoreMap().add(
                    new AdductMatch(adductForm, adductForm, 100.0));
            
            //add tandems
            LibraryDao.loadTandemSpectra(msFeature, dbConn);
            
            //load annotations
            LibraryDao.loadAnnotations(msFeature, dbConn);
            
            //load iroa fragments
            LibraryDao.loadIroaFragments(msFeature, dbConn);
            
            // A feature is added to the result only after its spectrum, tandem spectra,
            // annotations and IROA fragments have all loaded.
            result.add(msFeature);

            //set qc map
            String targetId = msFeature.getUniqueId();
            // This reads this.qcObjects, so it must be assigned before this method is called. Every
            // QC object with this target id is flagged. The scan costs features × QC
            // objects.
            this.qcObjects.stream()
                    .filter(e -> e.getLibTargeteId().equals(targetId))
                    .forEach(e -> e.setQc(msFeature.isQcStandard()));
                    
            processed++;
        }
        
        return result;
        
    }
    
    protected Collection<DataFile> loadDataFiles(Connection dbConn, InjectionType injectionType) 
            throws Exception{
        
        this.taskDescription = "Getting data files ... ";
        this.total = 100;
        this.processed = 20;
        
        // The set orders the files by DataFileTimeStampComparator, which overrides the query's
        // ORDER BY 1. Files that the comparator ranks as equal collapse into one.
        Collection<DataFile> dataFiles = new TreeSet<>(new DataFileTimeStampComparator());
        
                
        StringBuilder queryBuilder;        
        queryBuilder = new StringBuilder("SELECT INJECTION_ID, DATA_FILE_NAME, ");
        queryBuilder.append(" INJECTION_TIMESTAMP, INJECTION_VOLUME ");

        queryBuilder.append("FROM CLUSTERFINDER.INJECTION ");
        queryBuilder.append(" WHERE ACQUISITION_METHOD_ID = ? AND INJECTION_TYPE = ?");
        queryBuilder.append(" AND INSTRUMENT_ID = ?");
        // Both ends of the time window are inclusive.
        queryBuilder.append(" AND INJECTION_TIMESTAMP >= ? AND INJECTION_TIMESTAMP <= ?");
        queryBuilder.append(" ORDER BY 1");
        
        PreparedStatement ps = dbConn.prepareStatement(queryBuilder.toString());
        ps.setString(1, method.getMethodId());
        ps.setString(2, injectionType.name());
        ps.setString(3, instrument.getInstrumentId());
        ps.setTimestamp(4, new Timestamp(startTime.getTime()));
        ps.setTimestamp(5, new Timestamp(endTime.getTime()));
        
        ResultSet rs = ps.executeQuery();
        
        //extract
        while(rs.next()){
            
            // Each DataFile is bound to this task's method rather than to a method read from the
            // row.
            DataFile dataFile = new DataFile(rs.getString("DATA_FILE_NAME"),
                    rs.getString("INJECTION_ID"),
                    new Date(rs.getTimestamp("INJECTION_TIMESTAMP").getTime()),
                    rs.getDouble("INJECTION_VOLUME"),
                    method);
            dataFiles.add(dataFile);
        }
        
        rs.close();
        ps.close();

        return dataFiles;        
    }
    
    protected Collection<LTRSQCDataObject> loadQcObjects(Collection<DataFile> dataFiles, Connection dbConn) 
            throws Exception{
        
        this.taskDescription = "Getting QC objects ... ";
        this.total = dataFiles.size();
        this.processed = 0;
        
        Collection<LTRSQCDataObject> result = new ArrayList<>();
        
        PreparedStatement ps;
        ResultSet rs;
        
        StringBuilder queryBuilder = new StringBuilder(150);
        queryBuilder.append("SELECT");
        queryBuilder.append(" LTRS_ID, LIBRARY_TARGET_ID, SAMPLE_TYPE, ");
        queryBuilder.append(" RT, C12_MONOISOTOPIC_MZ, C13_MONOISOTOPIC_MZ,");
        queryBuilder.append(" C12_PLUS_ONE_RATIO, C13_MINUS_ONE_RATIO,");
        queryBuilder.append(" C12_AREA, C13_AREA ");
        queryBuilder.append("FROM LTRS_QC_DATA ");
        // One statement is prepared once. The sample type is bound a single time, and the
        // injection id is rebound for each file, so there is one query per file.
        queryBuilder.append(" WHERE SAMPLE_TYPE = ? AND INJECTION_ID = ? ");
        
        ps = dbConn.prepareStatement(queryBuilder.toString());
        ps.setString(1, this.sampleType.name());
        
        for(DataFile dataFile : dataFiles){
            
            ps.setString(2, dataFile.getInjectionId());
            
            rs = ps.executeQuery();
                    
            while(rs.next()){

                // The object takes its injection id from the DataFile being queried, which matches
                // the key that buildMatrix uses for rows.
                LTRSQCDataObject newObject = new LTRSQCDataObject(dataFile.getInjectionId(), 
                        rs.getString("LTRS_ID"), rs.getString("LIBRARY_TARGET_ID"),
                        TruQuantSampleType.getTruQuantSampleTypeByName(rs.getString("SAMPLE_TYPE")), 
                        rs.getDouble("RT"), rs.getDouble("C12_MONOISOTOPIC_MZ"), rs.getDouble("C13_MONOISOTOPIC_MZ"), 
                        rs.getDouble("C12_PLUS_ONE_RATIO"), rs.getDouble("C13_MINUS_ONE_RATIO"), 
                        rs.getDouble("C12_AREA"), rs.getDouble("C13_AREA"));

                result.add(newObject);
            }

            rs.close();
        }
        
        ps.close();
        
        return result;        
    }

    @Override
    public Task copy() {
        // The copy repeats the same filters but carries over none of the loaded files, features or
        // matrix.
        return new QcMatrixBuilderTask(method, instrument, startTime, endTime, sampleType);
    }

    public AssayMethod getMethod() {
        return method;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * The matrix is null until a run finds files, QC rows and library features.
     */
    public Matrix getMatrix() {
        return matrix;
    }

    public DataFile[] getDataFiles() {
        return dataFiles;
    }

    public LibraryMsFeature[] getLibraryFeatures() {
        return libraryFeatures;
    }

}
