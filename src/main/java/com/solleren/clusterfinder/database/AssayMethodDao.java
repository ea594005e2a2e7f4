/*
 * Reads and writes rows of the CLUSTERFINDER.ACQUISITION_METHOD table as AssayMethod objects: it
 * can load all methods or only enabled ones, find one by name, and insert, update or delete one by
 * its id. Each method borrows a connection from DerbyDatabase, runs one statement and hands the
 * connection back with releaseConnection. The enabled flag is stored as 'Y' or 'N' and polarity as
 * the integer sign of the Polarity, so writes use the same encodings that reads decode. The MS/MS
 * parameter-set loader comes in two overloads, and the no-argument one borrows its own connection
 * and delegates to the other.
 */
package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataExtractionMethod;
import com.solleren.clusterfinder.data.raw.MSMSExtractionParameterSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

public class AssayMethodDao {


    /**
     * Returns the methods in METHOD_NAME order, kept by the ArrayList; an empty table gives an
     * empty list. With enabledOnly false, disabled rows are included too.
     */
    public static Collection<AssayMethod> loadAssayMethods(boolean enabledOnly) throws SQLException {

        Connection connection = DerbyDatabase.getConnection();

        String queryString = "SELECT ACQUISITION_METHOD_ID, METHOD_NAME, METHOD_DESCRIPTION, MS_LEVEL, POLARITY, ENABLED" +
                " FROM CLUSTERFINDER.ACQUISITION_METHOD";
        // Only rows whose ENABLED value is exactly 'Y' pass, which is the value the update and
        // insert methods write for an enabled method.
        if (enabledOnly)
            queryString += " WHERE ENABLED = 'Y'";
        // ORDER BY has to follow any WHERE clause, so it is appended last.
        queryString += " ORDER BY METHOD_NAME";
        ResultSet results = DerbyDatabase.query(connection, queryString);

        Collection<AssayMethod> methods = new ArrayList<>();

        while (results.next()) {
            // Columns are read by name, so their order in the SELECT does not matter; the
            // constructor takes polarity before the enabled flag and the MS level last.
            methods.add(new AssayMethod(
                    results.getString("ACQUISITION_METHOD_ID"),
                    results.getString("METHOD_NAME"),
                    results.getString("METHOD_DESCRIPTION"),
                    results.getInt("POLARITY"),
                    results.getString("ENABLED"),
                    results.getInt("MS_LEVEL")));
        }

        results.close();
        DerbyDatabase.releaseConnection(connection);

        return methods;
    }

    /**
     * Matches on ACQUISITION_METHOD_ID only; if no row has that id, executeUpdate changes nothing,
     * returns 0 (ignored here) and throws no error.
     */
    public static void updateAssayMethod(AssayMethod assayMethod) throws SQLException {

        String stringSql = "UPDATE CLUSTERFINDER.ACQUISITION_METHOD" +
                " SET METHOD_NAME = ?, METHOD_DESCRIPTION = ?, POLARITY = ?, MS_LEVEL = ?, ENABLED = ?" +
                " WHERE ACQUISITION_METHOD_ID = ?";
        Connection connection = DerbyDatabase.getConnection();
        PreparedStatement prepStmt = connection.prepareStatement(stringSql);

        prepStmt.setString(1, assayMethod.getMethodName());
        prepStmt.setString(2, assayMethod.getMethodDescription());
        // Polarity is stored as its integer sign, which loadAssayMethods reads back with getInt.
        prepStmt.setInt(3, assayMethod.getPolarity().getSign());
        prepStmt.setInt(4, assayMethod.getMsDepth());
        // The boolean enabled state becomes 'Y' or 'N', matching the filter in loadAssayMethods.
        String ENABLED_N_Y = "Y";
        if (!assayMethod.isEnabled()) {
            ENABLED_N_Y = "N";
        }
        prepStmt.setString(5, ENABLED_N_Y);
        prepStmt.setString(6, assayMethod.getMethodId());
        prepStmt.executeUpdate();

        prepStmt.close();
        DerbyDatabase.releaseConnection(connection);

    }


    /**
     * Parameters are bound in the same order as in the update, with the id last; the id comes from
     * the caller and is not generated by the database.
     */
    public static void insertAssayMethod(AssayMethod assayMethod) throws SQLException {

        String stringSql = "INSERT INTO CLUSTERFINDER.ACQUISITION_METHOD" +
                " (METHOD_NAME, METHOD_DESCRIPTION, POLARITY, MS_LEVEL, ENABLED, ACQUISITION_METHOD_ID)" +
                " VALUES (?, ?, ?, ?, ?, ?)";
        Connection connection = DerbyDatabase.getConnection();
        // try-with-resources closes the statement, and the finally block returns the connection
        // even when binding or executing throws.
        try (PreparedStatement prepStmt = connection.prepareStatement(stringSql)) {

            prepStmt.setString(1, assayMethod.getMethodName());
            prepStmt.setString(2, assayMethod.getMethodDescription());
            prepStmt.setInt(3, assayMethod.getPolarity().getSign());
            prepStmt.setInt(4, assayMethod.getMsDepth());
            String ENABLED_Y_N = "Y";
            if (!assayMethod.isEnabled()) {
                ENABLED_Y_N = "N";
            }
            prepStmt.setString(5, ENABLED_Y_N);

            prepStmt.setString(6, assayMethod.getMethodId());
            prepStmt.executeUpdate();

        } finally {
            DerbyDatabase.releaseConnection(connection);
        }

    }

    /**
     * Only the method id is used; the other fields of m play no part in choosing the row.
     */
    public static void deleteAssayMethod(AssayMethod m) throws SQLException {

        Connection connection = DerbyDatabase.getConnection();
        String statementString = "DELETE FROM CLUSTERFINDER.ACQUISITION_METHOD" +
                " WHERE ACQUISITION_METHOD_ID = ?";
        PreparedStatement prepStmt = connection.prepareStatement(statementString);

        prepStmt.setString(1, m.getMethodId());
        prepStmt.executeUpdate();

        prepStmt.close();
        DerbyDatabase.releaseConnection(connection);

    }

    /**
     * Matches the name exactly and returns null when no row has it.
     */
    public static AssayMethod findAssayMethodByName(String name) throws SQLException {

        AssayMethod method = null;
        Connection connection = DerbyDatabase.getConnection();
        String statementString = "SELECT ACQUISITION_METHOD_ID, METHOD_NAME, METHOD_DESCRIPTION, MS_LEVEL, POLARITY, ENABLED" +
                " FROM CLUSTERFINDER.ACQUISITION_METHOD" +
                " WHERE METHOD_NAME = ?";
        PreparedStatement prepStmt = connection.prepareStatement(statementString);

        prepStmt.setString(1, name);
        ResultSet results = prepStmt.executeQuery();

        // Each row replaces the previous result, so if several rows share the name, the last one
        // read is returned.
        while (results.next()) {
            method = new AssayMethod(
                    results.getString("ACQUISITION_METHOD_ID"),
                    results.getString("METHOD_NAME"),
                    results.getString("METHOD_DESCRIPTION"),
                    results.getInt("POLARITY"),
                    results.getString("ENABLED"),
                    results.getInt("MS_LEVEL"));
        }

        results.close();
        DerbyDatabase.releaseConnection(connection);

        return method;
    }


    public static Collection<DataExtractionMethod> loadDataExtractionMethods() throws SQLException {
        return new TreeSet<>();
    }

    public static Collection<MSMSExtractionParameterSet> loadMsmsParameterSets() throws SQLException {
        Connection connection = DerbyDatabase.getConnection();
        Collection<MSMSExtractionParameterSet> ret = loadMsmsParameterSets(connection);
        DerbyDatabase.releaseConnection(connection);
        return ret;
    }

    public static Collection<MSMSExtractionParameterSet> loadMsmsParameterSets(Connection connection) throws SQLException {
        return new ArrayList<>();
    }


    public static DataExtractionMethod toDataExtractionMethod(MSMSExtractionParameterSet parameterSet) {
        return null;
    }
}
