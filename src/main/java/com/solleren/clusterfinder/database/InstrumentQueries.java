/*
 * Reads and writes instrument and manufacturer rows in the CLUSTERFINDER schema, and reads
 * injection records by instrument, assay method, type and time range. Each method borrows a
 * connection from DerbyDatabase, runs its statement, closes the result set and statement, then
 * releases the connection. The save methods first call nextIdentifierNumber on that same
 * connection to build a new id, and set it on the passed object before inserting. Loaders resolve
 * foreign ids through DataCache rather than SQL joins, so manufacturers, instruments and assay
 * methods must already be cached before loadInstruments or loadInstrumentMethodMap run.
 */
package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.Manufacturer;
import com.solleren.clusterfinder.data.compare.DataFileTimeStampComparator;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.InjectionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class InstrumentQueries {
	
	/*
	 * Instrument 
	 */
	public static Collection<Instrument> loadInstruments() throws Exception {
		// An ArrayList keeps the SQL order, which is ascending INSTRUMENT_ID.
		Collection<Instrument> instruments = new ArrayList<>();
		Connection connection = DerbyDatabase.getConnection();
		java.sql.PreparedStatement prepStmt = connection.prepareStatement(
				"SELECT INSTRUMENT_ID, NAME, DESCRIPTION, MANUFACTURER_ID, MODEL, SERIAL_NUMBER FROM CLUSTERFINDER.INSTRUMENT ORDER BY 1 ");
		ResultSet rs = prepStmt.executeQuery();
		while(rs.next()){
			// The manufacturer comes from DataCache by id, not from a join, so the cache must hold
			// manufacturers before this runs.
			Manufacturer manufacturer = DataCache.findManufacturerById(rs.getString("MANUFACTURER_ID"));
			instruments.add(new Instrument(rs.getString("INSTRUMENT_ID"), rs.getString("NAME"), rs.getString("DESCRIPTION"), manufacturer, rs.getString("MODEL"), rs.getString("SERIAL_NUMBER")));
		}
		rs.close();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
		return instruments;
	}
	
	public static Collection<? extends Manufacturer> loadManufacturers() throws Exception {
		// A TreeSet sorts manufacturers by their own ordering and keeps only one of any two that
		// compare equal, which is why the query needs no ORDER BY.
		Collection<Manufacturer> manufacturers = new TreeSet<>();
		Connection connection = DerbyDatabase.getConnection();
		java.sql.PreparedStatement stmt = connection.prepareStatement("SELECT MANUFACTURER_ID, SUPPLIER_NAME, CATALOGUE_WEB_PAGE FROM CLUSTERFINDER.MANUFACTURER");
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			manufacturers.add(new Manufacturer(rs.getString("MANUFACTURER_ID"), rs.getString("SUPPLIER_NAME"), rs.getString("CATALOGUE_WEB_PAGE")));
		}
		rs.close();
		stmt.close();
		DerbyDatabase.releaseConnection(connection);
		return manufacturers;
	}
	

	public static void saveInstrument(Instrument instrument) throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		//determine the id value for the new instrument
		int nextNum = nextIdentifierNumber(connection, "INSTRUMENT", "INSTRUMENT_ID", DataPrefix.INSTRUMENT, "0", 4);
		// The number is left-padded with zeros to four digits after the prefix, so 43 becomes
		// prefix + "0043". leftPad never truncates, so 12345 would keep all five digits.
		instrument.setInstrumentId(DataPrefix.INSTRUMENT.getName() + StringUtils.leftPad(Integer.toString(nextNum), 4, "0"));
		PreparedStatement prepStmt = connection.prepareStatement(
				"INSERT INTO CLUSTERFINDER.INSTRUMENT(INSTRUMENT_ID, NAME, DESCRIPTION, MANUFACTURER_ID, MODEL, SERIAL_NUMBER) VALUES(?, ?, ?, ?, ?, ?)");
		prepStmt.setString(1, instrument.getInstrumentId());
		prepStmt.setString(2, instrument.getInstrumentName());
		prepStmt.setString(3, instrument.getDescription());
		// The instrument must have a manufacturer, since its id is read here without a null check.
		prepStmt.setString(4, instrument.getManufacturer().getId());
		prepStmt.setString(5, instrument.getModel());
		prepStmt.setString(6, instrument.getSerialNumber());
		prepStmt.executeUpdate();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
	}
	
	public static void updateInstrument(Instrument instrument) throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		PreparedStatement prepStmt = connection.prepareStatement(
				"UPDATE CLUSTERFINDER.INSTRUMENT SET NAME = ?, DESCRIPTION = ?, MANUFACTURER_ID = ?, MODEL = ?, SERIAL_NUMBER = ? WHERE INSTRUMENT_ID = ?");
		prepStmt.setString(1, instrument.getInstrumentName());
		prepStmt.setString(2, instrument.getDescription());
		prepStmt.setString(3, instrument.getManufacturer().getId());
		prepStmt.setString(4, instrument.getModel());
		prepStmt.setString(5, instrument.getSerialNumber());
		// The id is bound last because it is the WHERE key. It is never changed by this update,
		// and if no row has that id, nothing is updated and no error is raised.
		prepStmt.setString(6, instrument.getInstrumentId());
		prepStmt.executeUpdate();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
	}
	
	public static void deleteInstrument(Instrument instrument) throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		PreparedStatement prepStmt = connection.prepareStatement(
				"DELETE FROM CLUSTERFINDER.INSTRUMENT WHERE INSTRUMENT_ID = ?");
		// Only the id is used to find the row; the other fields of the instrument are ignored.
		prepStmt.setString(1, instrument.getInstrumentId());
		prepStmt.executeUpdate();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
	}
	
	/**
	 * Derives the next numeric id by taking the greatest id in the column, removing the prefix
	 * followed by zero or more padding characters, and adding one. With prefix "I" and padding "0",
	 * "I0042" gives 42 and returns 43; an empty table returns 2, since nextNum starts at 1 and is
	 * still incremented.
	 */
	public static int nextIdentifierNumber(Connection connection, String table, String column, DataPrefix prefix, String padding, int length) throws Exception{
		// The prefix name followed by the padding character repeated zero or more times is used as
		// a regular expression, so a prefix containing regex syntax would match differently. With
		// prefix "I" and padding "0", "I0100" leaves "100", because the match stops at the first
		// non-zero digit.
		String regex = prefix.getName() + padding + "*";
		PreparedStatement prepStmt = connection.prepareStatement(
				"SELECT " + column + " FROM CLUSTERFINDER." + table + " ORDER BY 1 DESC");
		ResultSet rs = prepStmt.executeQuery();
		String value = null;
		int nextNum = 1;
		// Only the first row, the greatest id, is read; the loop ends after one pass.
		while (rs.next()){
			value = rs.getString(1);
			break;
		}
		rs.close();
		prepStmt.close();
		if(value != null){
			// parseInt throws NumberFormatException if anything other than digits remains after
			// the prefix and padding are removed.
			nextNum = Integer.parseInt(value.replaceAll(regex, ""));
		}
		nextNum++;
		return nextNum;
	}
	
	public static void saveManufacturer(Manufacturer manufacturer) throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		int nextNum = nextIdentifierNumber(connection, "MANUFACTURER", "MANUFACTURER_ID", DataPrefix.MANUFACTURER, "0", 5);
		// Manufacturer ids are padded to five digits, so 7 becomes prefix + "00007".
		manufacturer.setId(DataPrefix.MANUFACTURER.getName() + StringUtils.leftPad(Integer.toString(nextNum), 5, "0"));
		PreparedStatement prepStmt = connection.prepareStatement(
				"INSERT INTO CLUSTERFINDER.MANUFACTURER(MANUFACTURER_ID, SUPPLIER_NAME, CATALOGUE_WEB_PAGE) VALUES(?, ?, ?)");
		prepStmt.setString(1, manufacturer.getId());
		prepStmt.setString(2, manufacturer.getName());
		prepStmt.setString(3, manufacturer.getCatalogWebAddress());
		prepStmt.executeUpdate();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
	}
	
	public static void updateManufacturer(Manufacturer manufacturer) throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		PreparedStatement prepStmt = connection.prepareStatement(
				"UPDATE CLUSTERFINDER.MANUFACTURER SET SUPPLIER_NAME = ?, CATALOGUE_WEB_PAGE = ? WHERE MANUFACTURER_ID = ?");
		prepStmt.setString(1, manufacturer.getName());
		prepStmt.setString(2, manufacturer.getCatalogWebAddress());
		prepStmt.setString(3, manufacturer.getId());
		prepStmt.executeUpdate();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
	}
	
	public static void deleteManufacturer(Manufacturer manufacturer) throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		PreparedStatement prepStmt = connection.prepareStatement(
				"DELETE FROM CLUSTERFINDER.MANUFACTURER WHERE MANUFACTURER_ID = ?");
		prepStmt.setString(1, manufacturer.getId());
		prepStmt.executeUpdate();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
	}
	
	public static Map<Instrument, Collection<AssayMethod>> loadInstrumentMethodMap(InjectionType injectionType) throws Exception{
		// The TreeMap orders instruments by their own ordering, and each value is a TreeSet, so
		// the methods of an instrument are sorted and unique.
		Map<Instrument, Collection<AssayMethod>> map = new TreeMap<>();
		Connection connection = DerbyDatabase.getConnection();
		// DISTINCT returns each instrument and method pair once per injection type. The type is
		// matched by its enum constant name.
		PreparedStatement prepStmt = connection.prepareStatement("SELECT DISTINCT INSTRUMENT_ID, ACQUISITION_METHOD_ID FROM CLUSTERFINDER.INJECTION WHERE INJECTION_TYPE = ? ORDER BY 1,2 ");
		prepStmt.setString(1, injectionType.name());
		ResultSet rs = prepStmt.executeQuery();
		while(rs.next()){
			Instrument instrument = DataCache.findInstrumentById(rs.getString("INSTRUMENT_ID"));
			// Only instruments found in DataCache get an entry; a row whose instrument is not
			// cached is skipped.
			if(instrument != null){
				if(!map.containsKey(instrument)){
					map.put(instrument, new TreeSet<>());
				}
				AssayMethod method = DataCache.findAssayMethodById(rs.getString("ACQUISITION_METHOD_ID"));
				map.get(instrument).add(method);
			}
		}
		rs.close();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
		return map;
	}
	
	public static Date loadLastQcDate() throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		java.sql.PreparedStatement stmt = connection.prepareStatement(
				"SELECT MAX(INJECTION_TIMESTAMP) AS LAST_DATE FROM CLUSTERFINDER.INJECTION WHERE INJECTION_TYPE = ?");
		stmt.setString(1, InjectionType.QC.name());
		ResultSet rs = stmt.executeQuery();
		// The date defaults to the current time. MAX returns one row whose value is null when no
		// QC injection exists, and in that case the default is kept.
		Date lastDate = new Date();
		while (rs.next()){
			if(rs.getTimestamp("LAST_DATE") != null){
				lastDate = new Date(rs.getTimestamp("LAST_DATE").getTime());
			}
		}
		rs.close();
		stmt.close();
		DerbyDatabase.releaseConnection(connection);
		return lastDate;
	}
	
	public static Collection<DataFile> loadDataFiles(Instrument instrument, AssayMethod assayMethod, Date fromDate, Date toDate, InjectionType injectionType) throws Exception {
		Connection connection = DerbyDatabase.getConnection();
		// Files are ordered by DataFileTimeStampComparator; any two it ranks equal are kept only
		// once, the first one added.
		Collection<DataFile> dataFiles = new TreeSet<>(new DataFileTimeStampComparator());
		PreparedStatement prepStmt = connection.prepareStatement(
				"SELECT INJECTION_ID, DATA_FILE_NAME, "
				+ " INJECTION_TIMESTAMP, INJECTION_VOLUME "
				+ "FROM CLUSTERFINDER.INJECTION "
				+ " WHERE ACQUISITION_METHOD_ID = ? AND INJECTION_TYPE = ? AND "
				+ "INSTRUMENT_ID = ? AND INJECTION_TIMESTAMP >= ? AND INJECTION_TIMESTAMP <= ? ORDER BY 1");
		prepStmt.setString(1, assayMethod.getMethodId());
		prepStmt.setString(2, injectionType.name());
		prepStmt.setString(3, instrument.getInstrumentId());
		// Both bounds are inclusive, so an injection stamped exactly at fromDate or toDate is
		// included.
		prepStmt.setTimestamp(4, new Timestamp(fromDate.getTime()));
		prepStmt.setTimestamp(5, new Timestamp(toDate.getTime()));
		ResultSet rs = prepStmt.executeQuery();
		while (rs.next()){
			// Every file is tied to the assayMethod passed in, which matches the
			// ACQUISITION_METHOD_ID filter.
			dataFiles.add(new DataFile(rs.getString("DATA_FILE_NAME"), 
					rs.getString("INJECTION_ID"), 
					new Date(rs.getTimestamp("INJECTION_TIMESTAMP").getTime()), 
					rs.getDouble("INJECTION_VOLUME"), 
					assayMethod));
		}
		rs.close();
		prepStmt.close();
		DerbyDatabase.releaseConnection(connection);
		return dataFiles;
	}

}
