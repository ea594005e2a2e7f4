/*
 * Restores library data from a dump file made by the dump export. run() reads the zipped XML
 * bundle, and only if that worked does it clear the library tables. It then inserts acquisition
 * methods and then adducts, refreshes the main window and queues one SaveLibraryTask per library,
 * with itself as listener. Failures after the clear do not stop later steps; they set
 * importFailed. The final state is decided once every queued save has reported, or directly in
 * run() when there are no libraries.
 */
package com.solleren.clusterfinder.dbdump;

import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.database.AdductRegistry;
import com.solleren.clusterfinder.database.DatabaseCleaner;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.adduct.population.SaveLibraryTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DatabaseDumpBundle;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.persistence.io.xstream.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseDumpImportTask extends BaseTask implements TaskListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseDumpImportTask.class);
	
	private File dumpFile;
	private DatabaseDumpBundle dumpBundle;
	/**
	 * Written by run() and by save-task callbacks; volatile so a flag set on one thread is seen by
	 * the callback that sets the final state.
	 */
	private volatile boolean importFailed;
	
	public DatabaseDumpImportTask(File dumpFile) {
		this.dumpFile = dumpFile;
		this.description = "Importing database dump file ...";
	}

	@Override
	public void run() {

		changeStatus(TaskState.PROCESSING);
		nominalProgressRange = 100;
		nominalProgressValue = 10;

		try {
			readDumpBundle();
		} catch (Exception e) {
			changeStatus(TaskState.ERROR);
			probableCause = new TaskError("Database dump import failed!", e, null);
		}
		
		
		// A read failure, or an archive with no entries, leaves the bundle null, so the method
		// returns before any existing data is cleared.
		if(dumpBundle == null){
			return;
		}
		
		// clear all data first
		try {
			// A failure here is logged and ends the import.
			DatabaseCleaner.clearLibraryTables();
		} catch (Exception ex) {
			LOGGER.error("Failed to clear user-generated data", ex);
			changeStatus(TaskState.ERROR);
			probableCause = new TaskError("Failed to clear existing data before import", ex, null);
			return;
		}
		
		//Acquisition Methods
		try{
			importAcquisitionMethods();
		}catch(Exception ex){
			LOGGER.error("Failed to load acquisition methods", ex);
			changeStatus(TaskState.ERROR);
			probableCause = new TaskError("Failed to load acquisition methods", ex, null);
			importFailed = true;
		}
		
		// adducts
		try{
			importAdducts();
		}catch(Exception ex){
			LOGGER.error("Failed to load adducts", ex);
			changeStatus(TaskState.ERROR);
			probableCause = new TaskError("Failed to load adducts", ex, null);
			importFailed = true;
		}
		
		//load libraries
		
		MainWindow.getInstance().refresh();
		
		// When earlier steps failed and there are no libraries, the ERROR state set earlier stays
		// as the final state.
		if(!dumpBundle.getCompoundLibraries().isEmpty()){
			importCompoundLibraries();
		}else if(!importFailed){
			changeStatus(TaskState.FINISHED);
		}
		
	}

	/**
	 * The progress range becomes the number of libraries, so each save callback adds one and the
	 * last one makes the value equal the range.
	 */
	private void importCompoundLibraries() {
		//create new tasks ...
		this.nominalProgressRange = dumpBundle.getCompoundLibraries().size();
		this.nominalProgressValue = 0;
		for(CompoundLibrary lib : dumpBundle.getCompoundLibraries()){
			SaveLibraryTask slTask = new SaveLibraryTask(lib);
			slTask.addTaskListener(this);
			MainWindow.getTaskController().addTask(slTask);
		}
		
	}

	/**
	 * A single failing modification is logged and counted but does not mark the import as failed;
	 * only a failure while refilling the modification cache does. Example: 10 adducts with 2
	 * failures log "2 of 10 adducts failed to import".
	 */
	private void importAdducts() {
		description = "Loading adducts ...";
		nominalProgressRange = dumpBundle.getAducts().size();
		nominalProgressValue = 0;
		int failCount = 0;
		for(ChemicalModification chemMod : dumpBundle.getAducts()){
			try {
				AdductRegistry.insertModification(chemMod);
				nominalProgressValue++;
			} catch (Exception ex) {
				failCount++;
				LOGGER.error("Failed to add chemical modification: {}", chemMod, ex);
			} 
		}
		
		if(failCount > 0){
			LOGGER.warn("{} of {} adducts failed to import", failCount, nominalProgressRange);
		}
		
		// update data
		try {
			ChemicalModificationCache.populateDataLists();
			MainWindow.getInstance().refresh();
		} catch (Exception ex) {
			LOGGER.error("Failed to populate chemical modifications data lists", ex);
			changeStatus(TaskState.ERROR);
			probableCause = new TaskError("Failed to refresh adduct data after import", ex, null);
			importFailed = true;
		}
		
	}

	/**
	 * Same per-item handling as importAdducts: failed inserts are logged and counted but never set
	 * importFailed.
	 */
	private void importAcquisitionMethods() {
		description = "Loading Acquisition Methods ...";
		nominalProgressRange = dumpBundle.getAssays().size();
		nominalProgressValue = 0;
		int failCount = 0;
		for(AssayMethod asrMthd : dumpBundle.getAssays()){
			try {
				AssayMethodDao.insertAssayMethod(asrMthd);
				nominalProgressValue++;
			} catch (Exception ex) {
				failCount++;
				LOGGER.error("Failed to add acquisition method: {}", asrMthd, ex);
			}
		}
		if(failCount > 0){
			LOGGER.warn("{} of {} acquisition methods failed to import", failCount, nominalProgressRange);
		}
	}
	
	/**
	 * Only the first entry is read, decoded as UTF-8 and deserialized with the restricted XStream
	 * setup. A first entry that does not hold a DatabaseDumpBundle ends in a ClassCastException.
	 */
	private void readDumpBundle() throws ZipException, IOException{
		// load zip file
		XStream xstream = XStreamFactory.createRestrictedXStream();
		
		ZipFile zFile = new ZipFile(dumpFile);
		//only one entry assumed
		if(zFile.entries().hasMoreElements()){
			ZipEntry entry = zFile.entries().nextElement();
			InputStream is = zFile.getInputStream(entry);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			dumpBundle = (DatabaseDumpBundle) xstream.fromXML(reader);
			reader.close();
			is.close();
			zFile.close();
		}
		nominalProgressValue = 30;
	}

	@Override
	public Task createCopy() {
		return new DatabaseDumpImportTask(dumpFile);
	}

	public File getDumpFile() {
		return dumpFile;
	}
	
	@Override
	public void statusChanged(TaskStatusEvent event) {

		// FINISHED, ERROR and CANCELED end a save. A failed or cancelled save still counts toward
		// progress and marks the import as failed.
		if(event.getStatus().isTerminal()) { // wait for library save tasks
			((BaseTask)event.getSource()).removeTaskListener(this);
			// Events from other task types are unregistered but not counted.
			if(event.getSource().getClass().equals(SaveLibraryTask.class)) {
				if(event.getStatus() != TaskState.FINISHED){
					importFailed = true;
				}
				onLibraryImported();
			}
		}
	}

	/**
	 * Synchronized so the increment and the completion check run one callback at a time. Example:
	 * with 3 libraries and one failed save, the third callback brings progress to 3 and the task
	 * ends in ERROR.
	 */
	private synchronized void onLibraryImported() {
		nominalProgressValue++;
		if(nominalProgressValue == nominalProgressRange){
			changeStatus(importFailed ? TaskState.ERROR : TaskState.FINISHED);
		}		
	}
}
