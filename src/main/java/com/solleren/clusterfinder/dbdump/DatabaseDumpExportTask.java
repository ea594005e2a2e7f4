/*
 * Builds one zipped XML snapshot of chemical modifications, assay methods and compound libraries.
 * run() fills the shared DatabaseDumpBundle with modifications and assay methods and loads IROA
 * library features straight from the database. It then queues one LibraryLoadTask per standard
 * library on the main task controller, with itself as listener. Each finished load adds its
 * library to the bundle, and a shared counter finds the last load to report; only then is the file
 * written or the task failed. With no standard libraries, the file is written directly from run().
 */
package com.solleren.clusterfinder.dbdump;

import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DatabaseDumpBundle;
import com.solleren.clusterfinder.data.IROACompoundLibrary;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.persistence.io.xstream.XStreamFactory;
import com.solleren.clusterfinder.utils.Range;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseDumpExportTask extends BaseTask implements TaskListener{

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseDumpExportTask.class);
	
	private File exportFile;
	private DatabaseDumpBundle dumpBundle;
	
	/**
	 * Number of queued standard library loads; updateProgress compares loadedCount against it to
	 * spot the last callback.
	 */
	private int libraryCount;
	/**
	 * Counts every load that reached a final state, success or failure, so it reaches libraryCount
	 * even when some loads fail.
	 */
	private int loadedCount;
	private int failedCount;
	/**
	 * Only the first failed load's exception is kept; it becomes this task's exception once all
	 * loads have ended.
	 */
	private Throwable firstException;
	
	/**
	 * Each instance starts with an empty bundle, so a copy from createCopy gathers everything
	 * again.
	 */
	public DatabaseDumpExportTask(File exportFile) {
		this.exportFile = exportFile;
		this.dumpBundle = new DatabaseDumpBundle();
		this.description = "Creating database dump file ...";
	}

	@Override
	public void run() {
		changeStatus(TaskState.PROCESSING);
		nominalProgressRange = 100;
		nominalProgressValue = 10;
		
		try {
			
			//Adducts
			dumpBundle.getAducts().addAll(ChemicalModificationCache.getChemicalModifications());
			//AssayMethods
			dumpBundle.getAssays().addAll(AssayMethodDao.loadAssayMethods(false));
			
			//Libraries
			exportIroaLibraries();
			int libraryCount = exportStandardLibraries();
			this.libraryCount = libraryCount;
			
			// write dump file
			if(libraryCount == 0){
				saveDumpFile();
			}
			
		} catch (Exception ex) {
			LOGGER.error("Database dump export failed", ex);
			this.statusDescription = "Database dump export failed: " + ex.getMessage();
			this.exception = ex;
			changeStatus(TaskState.ERROR);
		}
		
	}

	/**
	 * Only queues the loads and returns their count; the libraries reach the bundle later through
	 * statusChanged. The progress range set here is reset to 100 when saving.
	 */
	private int exportStandardLibraries() throws Exception{
		description = "Exporting standard libraries ...";
		Collection<CompoundLibrary> libraries = LibraryDao.getNonIroaLibraries();
		
		this.nominalProgressRange = libraries.size();
		this.nominalProgressValue = 0;
		for (CompoundLibrary library : libraries) {
			LibraryLoadTask task = new LibraryLoadTask(library.getLibraryId());
			task.addTaskListener(this);
			MainWindow.getTaskController().addTask(task);
		}
		return libraries.size();
	}

	/**
	 * Walks the IROA libraries one at a time on this thread and adds one to progress per library.
	 * It stops early when the task is cancelled.
	 */
	private void exportIroaLibraries() throws Exception {
		description = "Exporting IROA libraries ...";
		Collection<CompoundLibrary> iroaLibraries = LibraryDao.getIroaLibraries();

		this.nominalProgressRange = iroaLibraries.size();
		this.nominalProgressValue = 0;
		for (CompoundLibrary library : iroaLibraries) {
			if(isCanceled()) {
				return;
			}
			loadIroaFeatures(new IROACompoundLibrary(library));
			nominalProgressValue++;
			
		}

	}
	
	/**
	 * Reads every component row of the library in BIN_ID order and builds a feature with its
	 * retention time range and identity. The features are added to the library only after the
	 * whole result set is read, so a failing query leaves the library's feature list unchanged.
	 */
	private void loadIroaFeatures(IROACompoundLibrary iroaLibrary) throws Exception {

		Collection<IROALibraryFeature> features = new ArrayList<>();
		Connection conn = DerbyDatabase.getConnection();
		String SQL = "SELECT BIN_ID, MONOISOTOPIC_MZ, RETENTION_TIME, RT_MIN, RT_MAX, NUM_CARBONS,"
				+ " C13_PERCENT_CONTROL, C13_PERCENT_SAMPLE, ACCESSION, SOURCE_DATABASE, NAME,"
				+ " ADDUCT, PATTERN_CLASS, MOL_FORMULA, SMILES, ID_SOURCE, ID_CONFIDENCE"
				+ " FROM CLUSTERFINDER.IROA_LIBRARY_COMPONENT WHERE LIBRARY_ID = ? ORDER BY BIN_ID";
		try (PreparedStatement stmt = conn.prepareStatement(SQL)) {
			stmt.setString(1, iroaLibrary.getLibraryId());
			try (ResultSet result = stmt.executeQuery()) {
				while (result.next()) {

					IROALibraryFeature feature = new IROALibraryFeature(
							result.getString("BIN_ID"),
							result.getString("NAME"),
							result.getDouble("MONOISOTOPIC_MZ"),
							result.getDouble("RETENTION_TIME"),
							result.getInt("NUM_CARBONS"),
							result.getDouble("C13_PERCENT_CONTROL"),
							result.getDouble("C13_PERCENT_SAMPLE"),
							ChemicalModificationCache.getModificationByName(result.getString("ADDUCT")),
							IROAPatternClass.getClassByName(result.getString("PATTERN_CLASS"))
							);
					
					feature.setRtRange(new Range(result.getDouble("RT_MIN"), result.getDouble("RT_MAX")));
					
					//Identity
					CompoundIdentity cIdentity = new CompoundIdentity();
					cIdentity.setCommonName(feature.getName());
					
					CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.getConfidenceByLevel(result.getInt("ID_CONFIDENCE"));
					CompoundIdSource idSource = CompoundIdSource.getIdSourceByName(result.getString("ID_SOURCE"));
					
					cIdentity.setFormula(result.getString("MOL_FORMULA"));
					cIdentity.setSmiles(result.getString("SMILES"));
					
					// A database cross-reference is added only when both source database and
					// accession are non-empty and the name resolves to a known CompoundDatabase;
					// other rows keep an identity with name, formula and SMILES only.
					String databaseName = result.getString("SOURCE_DATABASE");
					String accession = result.getString("ACCESSION");
					if(!databaseName.isEmpty() && !accession.isEmpty()){
						CompoundDatabase database = CompoundDatabase.getDatabaseByName(databaseName);
						if(database != null){
							cIdentity.addDbId(database, accession);
						}
					}
					
					MsFeatureIdentity featureIdentity = new MsFeatureIdentity(cIdentity, confidence);
					featureIdentity.setIdSource(idSource);
					feature.setIdentity(featureIdentity);
					
					features.add(feature);
				}
			}
		}finally{
			// Released in finally, so the connection goes back even when the query or a row
			// conversion throws.
			DerbyDatabase.releaseConnection(conn);
		}
		iroaLibrary.getIroaFeatures().addAll(features);
	}
	
	/**
	 * Turns the whole bundle into XML in memory, then writes it as one entry of a zip file at
	 * maximum compression. The entry is named after the export file without its extension, so
	 * "dump.zip" gives an entry "dump".
	 */
	private void saveDumpFile() {
		
		nominalProgressRange = 100;
		nominalProgressValue = 50;
		description = "Saving database dump file...";
		
		try {
			XStream xstream = XStreamFactory.createPermissiveXStream();
		    
		    // the import reads the entry as UTF-8
		    byte[] buffer = xstream.toXML(dumpBundle).getBytes(StandardCharsets.UTF_8);
		    
		    nominalProgressValue = 80;
		    
		    // Resources close in reverse order, so the ZipOutputStream finishes the archive before
		    // the buffer and file are flushed and closed.
		    try(FileOutputStream fileOut = new FileOutputStream(exportFile);
		    		BufferedOutputStream bufOut = new BufferedOutputStream(fileOut);  
				    ZipOutputStream out = new ZipOutputStream( bufOut )){
		    	
				ZipEntry ze = null; 
		    	
				out.setLevel(Deflater.BEST_COMPRESSION); 
		    	ze = new ZipEntry(FilenameUtils.getBaseName(exportFile.getName()));
		    	out.putNextEntry(ze);    
		    	out.write(buffer);   
		    	out.closeEntry(); 
		    }
		    
		    nominalProgressValue = 100;
		    changeStatus(TaskState.FINISHED);
		    
		} catch (IOException ex) {
			LOGGER.error("Failed to save database dump file", ex);
			this.statusDescription = "Failed to save database dump file: "  + ex.getMessage();
			this.exception = ex;
			changeStatus(TaskState.ERROR);
		}
		
	}
	
	@Override
	public Task createCopy() {
		return new DatabaseDumpExportTask(exportFile);
	}
	
	public File getExportFile() {
		return exportFile;
	}
	
	@Override
	public void statusChanged(TaskStatusEvent event) {

		// Only final states count; intermediate status changes of a load task are ignored.
		if(!event.getStatus().isFinal()) return;
		
		((BaseTask)event.getSource()).removeTaskListener(this);
		
		if(event.getStatus() == TaskState.FINISHED) {
			
			// standard libraries
			if(event.getSource().getClass().equals(LibraryLoadTask.class)) {
				onLibraryExported((LibraryLoadTask) event.getSource());
			}
			
		} else {
			// catch all
			onLibraryLoadFailed(event);
		}
	}
	
	/**
	 * Synchronized together with onLibraryExported, so the counter updates and the completion
	 * check in updateProgress run one callback at a time. As a result, only one callback can see
	 * the last count.
	 */
	private synchronized void onLibraryLoadFailed(TaskStatusEvent event){
		loadedCount++;
		failedCount++;
		
		if(this.firstException == null){
			firstException = ((BaseTask)event.getSource()).getException();
		}
		
		LOGGER.error("Library load failed during dump export: {}", ((BaseTask)event.getSource()).getStatusDescription());
		updateProgress();
	}

	private synchronized void onLibraryExported(LibraryLoadTask ltTask) {
		loadedCount++;
		dumpBundle.getCompoundLibraries().add(ltTask.getLibrary());
		updateProgress();
	}

	/**
	 * Runs under the instance lock. Example: with 4 libraries and one failed load, the fourth
	 * callback makes loadedCount 4 and failedCount 1, so the task ends in ERROR with "1 of 4
	 * library loads failed" and no file is written; with no failures it saves instead.
	 */
	private void updateProgress() {
		nominalProgressValue = computeProgress(loadedCount, libraryCount, 10, 90);
		if(loadedCount == libraryCount){
			if(failedCount > 0){
				LOGGER.error("{} of {} library loads failed during dump export", failedCount, libraryCount);
				statusDescription = failedCount + " of " + libraryCount + " library loads failed during dump export";
				exception = firstException;
				changeStatus(TaskState.ERROR);
			}else{
				saveDumpFile();
			}
		}
	}
}
