/*
 * Empties the library, chemical-modification, acquisition-method and user-data tables in three
 * preset combinations, issuing each DELETE through DerbyDatabase.update.
 */
package com.solleren.clusterfinder.database;

public class DatabaseCleaner {
	/**
	 * Each DELETE is its own statement, so outside a transaction a failure partway leaves earlier
	 * tables already emptied.
	 */
	public static void clearLibraryTables() throws Exception {
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.MS_LIBRARY");
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.CHEM_MOD");
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.ACQUISITION_METHOD");
	}
	
	public static void clearUserAndLibraryData() throws Exception {
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.USER_DATA");
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.MS_LIBRARY");
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.ACQUISITION_METHOD");
	}
	
	public static void clearUserData() throws Exception {
		DerbyDatabase.update("DELETE FROM CLUSTERFINDER.USER_DATA");
	}
}
