/*
 * Replaces the table contents of the CLUSTERFINDER schema with data from an archive made by
 * DatabaseExportTask. run() unzips the archive into the target directory, empties every listed
 * table with DELETE statements and loads each table's .dat file through Derby's
 * SYSCS_UTIL.SYSCS_IMPORT_TABLE. It then deletes the extracted directory. Only a failed unzip
 * stops the run; clear and import errors set ERROR, but the later steps and the cleanup still run.
 */
package com.solleren.clusterfinder.dbdump;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.ArchiveUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DatabaseImportTask extends BaseTask{
	
	private File dumpFile;
	private Path extractedDirectory;
	//so we can create copies
	private final String targetDirectory;
	
	private static final String[] importTableNames = {			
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
	
	/**
	 * The deletion order differs from the import order and is kept as listed; for example,
	 * MS_LIBRARY is emptied only after its component, peak and annotation tables.
	 */
	private static final String[] clearTableNames = {
		"IROA_MSMS_PATTERN_FORMULA",
		"IROA_MSMS_PATTERN",
		"IROA_LIBRARY_COMPONENT",
		"ADDUCT_CROSSREF",
		"ADDUCT_EXCHANGE",
		"CHEM_MOD",
		"LTRS_QC_DATA",
		"LIBRARY_RATIO_PAIRS",
		"LTRS_REFERENCE_FEATURES",
		"MS_LIBRARY_ANNOTATION",
		"MS_LIBRARY_PEAK",
		"MS_LIBRARY_COMPONENT_ADDUCT",
		"MS_LIBRARY_COMPONENT",
		"MS_LIBRARY",
		"INJECTION",
		"ACQUISITION_METHOD",
		"INSTRUMENT",
		"MANUFACTURER"
	};
	
	public DatabaseImportTask(File dumpFile, Path targetDirectoy) {
		this.dumpFile = dumpFile;
		this.targetDirectory = targetDirectoy.toString();
		this.description = "Importing data into database ...";
	}

	@Override
	public void run() {
		changeStatus(TaskState.PROCESSING);
		nominalProgressRange = 100;
		nominalProgressValue = 10;
		boolean failed = false;
		
		try {
			ArchiveUtils.unzip(dumpFile.getAbsolutePath(), targetDirectory);
			// The archive must hold a directory named after the archive file without its
			// extension; for example, "name.ext" must unpack to a directory "name".
			extractedDirectory = Paths.get(targetDirectory, FilenameUtils.getBaseName(dumpFile.getName()));
			if (!extractedDirectory.toFile().isDirectory())
				throw new Exception("Directory \"" + extractedDirectory + "\" not found in archive");
		} catch (Exception ex) {
			ex.printStackTrace();
			statusDescription = "Databse import failed! (" + ex.getMessage() + ")";
			changeStatus(TaskState.ERROR);
			return;
		}
		
		// A clear failure is recorded, but the import below still runs.
		try {
			clearTables();
		} catch (Exception ex) {
			ex.printStackTrace();
			statusDescription = "Databse export failed! (" + ex.getMessage() + ")";
			changeStatus(TaskState.ERROR);
			failed = true;
		}
		
		try {
			importTables();
		} catch (Exception ex) {
			ex.printStackTrace();
			statusDescription = "Databse export failed! (" + ex.getMessage() + ")";
			changeStatus(TaskState.ERROR);
			failed = true;
		}
		
		try {
			description = "Cleaning up ...";
			// Runs after both earlier steps whatever their outcome; a failed delete is only
			// printed.
			FileUtils.deleteDirectory(extractedDirectory.toFile());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Only marked FINISHED when no earlier step set ERROR.
		if (!failed)
			changeStatus(TaskState.FINISHED);
	}

	private void clearTables() throws Exception{
	
		Connection conn = DerbyDatabase.getConnection();
	
		PreparedStatement stmt = null;
		
		nominalProgressRange = 100;
		nominalProgressValue = 0;
		for(String tableName : clearTableNames){
	    	
	    	description = "Clearing data from table \"" + tableName + "\" ...";
			
	    	String sql = "DELETE FROM CLUSTERFINDER." + tableName;
	    	
			stmt = conn.prepareStatement(sql);
	        stmt.execute();
	        
	        // 18 tables at 5 each bring progress to 90 out of 100.
	        nominalProgressValue += 5;
		}
		
		stmt.close();
		
		DerbyDatabase.releaseConnection(conn);
	}
	
	private void importTables() throws Exception{

		Connection conn = DerbyDatabase.getConnection();
		
		// The seventh argument 0 makes Derby insert rows rather than replace the table content,
		// which is why the tables are cleared first.
		CallableStatement stmt = conn.prepareCall ("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE (?,?,?,?,?,?,?)");

		stmt.setString(1, "CLUSTERFINDER");
		String failedTables = "";
		
		nominalProgressRange = 100;
	    nominalProgressValue = 0;
		for(String tableName : importTableNames){
	    	String file = Paths.get(extractedDirectory.toString(), tableName + ".dat").toString();
	    	
	    	description = "Importing table \"" + tableName + "\" ...";
		    stmt.setString(2, tableName);
		    stmt.setString(3, file);
		    stmt.setString(4, "\t");  //col del
		    stmt.setString(5, null); //char del
		    stmt.setString(6, null); //col format
		    stmt.setInt(7, 0); // insert
		    
		    // A failing table is printed and recorded, and the loop continues with the next one.
		    try {
			    stmt.execute();
			} catch (Exception e) {
				e.printStackTrace();
				failedTables += " " + tableName;
			}
		    nominalProgressValue += 5;
		}
		
        stmt.close(); 
        
        // release the connection
		DerbyDatabase.releaseConnection(conn);
		
		// Thrown only after every table was tried and the statement and connection were released.
		// Example: failures on CHEM_MOD and INJECTION leave failedTables as " CHEM_MOD INJECTION",
		// giving "Import failed for tables: CHEM_MOD INJECTION".
		if (!failedTables.isEmpty())
			throw new Exception("Import failed for tables:" + failedTables);
	}

	@Override
	public Task createCopy() {
		return new DatabaseImportTask(dumpFile, Paths.get(targetDirectory));
	}
}
