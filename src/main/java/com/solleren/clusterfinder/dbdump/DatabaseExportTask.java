/*
 * Exports database table contents to a zip archive. run() creates a timestamped directory under
 * the base directory. It calls Derby's SYSCS_UTIL.SYSCS_EXPORT_TABLE once per listed table of the
 * CLUSTERFINDER schema, writing tab-delimited .dat files there. It then zips the directory beside
 * itself and deletes it. The steps run in that order, and the first failure ends the task in
 * ERROR.
 */
package com.solleren.clusterfinder.dbdump;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.enums.DbDumpFormat;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.ArchiveUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;

public class DatabaseExportTask extends BaseTask{

	private File exportFile;
	private Path exportDirectory;
	
	private final Path baseDirectory;
	
	/**
	 * Each name yields one .dat file; DatabaseImportTask lists the same names and imports each
	 * from a file of that name.
	 */
	private static final String[] TABLE_NAMES = {			
			"CHEM_MOD",
			"ADDUCT_CROSSREF",
			"ADDUCT_EXCHANGE",
			"ACQUISITION_METHOD",
			"MANUFACTURER",
			"INSTRUMENT",
			"INJECTION",
			"LTRS_REFERENCE_FEATURES",			
			"MS_LIBRARY",
			"MS_LIBRARY_COMPONENT",
			"MS_LIBRARY_COMPONENT_ADDUCT",
			"MS_LIBRARY_PEAK",
			"MS_LIBRARY_ANNOTATION",
			"LIBRARY_RATIO_PAIRS",
			"LTRS_QC_DATA",
			"IROA_LIBRARY_COMPONENT",
			"IROA_MSMS_PATTERN",
			"IROA_MSMS_PATTERN_FORMULA"
	}; 
	

	public DatabaseExportTask(Path baseDirectory) {
		this.baseDirectory = baseDirectory;
		this.description = "Creating database export ...";
	}

	/**
	 * Each step catches its own error. After an ERROR the remaining steps are skipped and the task
	 * does not reach FINISHED.
	 */
	@Override
	public void run() {
		changeStatus(TaskState.PROCESSING);
		nominalProgressRange = 100;
		nominalProgressValue = 10;
		
		try {
			createExportDirectory();
		} catch (Exception ex) {
			statusDescription = "Databse export failed! (" + ex.getMessage() + ")";
			changeStatus(TaskState.ERROR);
			return;
		}
		
		try {
			exportTables();
		} catch (Exception ex) {
			statusDescription = "Databse export failed! (" + ex.getMessage() + ")";
			changeStatus(TaskState.ERROR);
			return;
		}
		
		try {
			compressAndCleanUp();
		} catch (Exception ex) {
			statusDescription = "Databse export failed! (" + ex.getMessage() + ")";
			changeStatus(TaskState.ERROR);
			return;
		}
		
		changeStatus(TaskState.FINISHED);
		
	}

	private void createExportDirectory() throws IOException{
		String directoryName = "ClusterFinder4DBExport-" + ClusterFinderConfiguration.exportDateFormat.format(new Date());
		// Files.createDirectory throws if the directory already exists, for example when the
		// formatted timestamp repeats.
		exportDirectory = Files.createDirectory(baseDirectory.resolve(directoryName));
	}
	
	private void exportTables() throws Exception{

		Connection conn = DerbyDatabase.getConnection();
		
		// One prepared call is reused: the schema is bound once and the other parameters are bound
		// again for each table.
		CallableStatement stmt = conn.prepareCall ("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");

		stmt.setString(1, "CLUSTERFINDER");
		
		nominalProgressRange = 100;
	    nominalProgressValue = 0;
		for(String tableName : TABLE_NAMES){
	    	String file = Paths.get(exportDirectory.toString(), tableName + ".dat").toString();
	    	
	    	description = "Exporting table \"" + tableName + "\" ...";
		    stmt.setString(2, tableName);
		    stmt.setString(3, file);
		    stmt.setString(4, "\t");  //col del
		    stmt.setString(5, null); //char del
		    stmt.setString(6, null); //col format
		    stmt.execute();
		    // 18 tables at 5 each move progress from 0 to 90 out of 100.
		    nominalProgressValue += 5;
		}
		
        stmt.close(); 
        
        // release the connection
		DerbyDatabase.releaseConnection(conn);
	}
	
	private void compressAndCleanUp() throws IOException, ArchiveException {
		description = "Compressing and cleaning up ...";
		// The archive sits beside the export directory with the same name plus the V4T extension.
		// Its base name is therefore the directory name that DatabaseImportTask expects after
		// unzipping.
		String archive = Paths.get(exportDirectory.toString() + "." + DbDumpFormat.V4T.getFileExtension()).toFile().getAbsolutePath();
		ArchiveUtils.zipDirectory(exportDirectory.toFile(), new File(archive));
		// The directory is deleted only after zipDirectory returned without an exception.
		FileUtils.deleteDirectory(exportDirectory.toFile());
	}

	@Override
	public Task createCopy() {
		return new DatabaseExportTask(baseDirectory);
	}
	
	public File getExportFile() {
		return exportFile;
	}
}
