/*
 * Loads plate sets as StandardLibrary objects and, for one plate set, its compounds as
 * MLSCompoundIdentity objects. Each method gets a connection from DerbyDatabase, reads its rows
 * and releases the connection. Compound rows come from a join of COMPOUND_DATA with MLS_DATA on
 * ACCESSION, combining chemical data with plate position and vendor details.
 */
package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.MLSCompoundIdentity;
import com.solleren.clusterfinder.data.StandardLibrary;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class PlatesetQueries {
	
	/*
	 * MlsPlateset => StandardLibrary
	 */
	
	public static Collection<StandardLibrary> loadStandardLibraries() throws Exception{
		// A List keeps the SQL order by PLATESET_ID.
		List<StandardLibrary> platesets = new ArrayList<>();
		Connection connection = DerbyDatabase.getConnection();
		// This statement goes through DerbyDatabase.query, so only the result set is closed here.
		ResultSet rs = DerbyDatabase.query(connection, "SELECT M.PLATESET_ID, M.PLATESET_NAME FROM CLUSTERFINDER.MLS_PLATESET M ORDER BY 1");
		while (rs.next()){
			platesets.add(new StandardLibrary(rs.getInt("PLATESET_ID"), rs.getString("PLATESET_NAME")));
		}
		rs.close();
		DerbyDatabase.releaseConnection(connection);
		return platesets;
	}
	
	public static Collection<MLSCompoundIdentity> loadCompoundIdentities(int platesetId) throws Exception{
		// The TreeSet orders compounds by their own ordering and drops any that compare equal, so
		// the plate, row and column order from the SQL holds only where that ordering agrees.
		Collection<MLSCompoundIdentity> compounds = new TreeSet<>();
		Connection connection = DerbyDatabase.getConnection();
		java.sql.PreparedStatement stmt = connection.prepareStatement(
				"SELECT C.ACCESSION, C.SOURCE_DATABASE, C.CPD_NAME, C.CHEMICAL_FORMULA, "
				+ " C.EXACT_MASS, C.SMILES, C.INCHI, C.INCHIKEY, C.NUM_CARBONS, D.PLATESET_ID, "
				+ " D.PLATE_ID, D.PLATE_ROW, D.PLATE_COLUMN, D.SIGMA_CATNUM, D.SIGMA_NAME, "
				+ " D.SIGMA_DESCRIPTION, D.SIGMA_URL, D.SOLUBILITY "
				+ "FROM CLUSTERFINDER.COMPOUND_DATA C, CLUSTERFINDER.MLS_DATA D WHERE PLATESET_ID = ? "
						+ " AND D.ACCESSION = C.ACCESSION ORDER BY D.PLATE_ID, D.PLATE_ROW, D.PLATE_COLUMN ");
		stmt.setInt(1, platesetId);
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			// The stored source database name is turned into a CompoundDatabase constant through
			// its lookup.
			CompoundDatabase sourceDatabase = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
			MLSCompoundIdentity compound = new MLSCompoundIdentity(sourceDatabase, rs.getString("ACCESSION"), rs.getString("CPD_NAME"),  
					rs.getString("CPD_NAME"), rs.getString("CHEMICAL_FORMULA"), 
					rs.getDouble("EXACT_MASS"), rs.getString("SMILES"));
			// Plate position and vendor fields are set after construction, because the constructor
			// takes only the chemical identity.
			compound.setMlsPlatesetId(rs.getInt("PLATESET_ID"));
			compound.setPlateId(rs.getInt("PLATE_ID"));
			compound.setRow(rs.getString("PLATE_ROW"));
			compound.setColumn(rs.getInt("PLATE_COLUMN"));
			compound.setVendorCatalogNumber(rs.getString("SIGMA_CATNUM"));
			compound.setVendorUrl(rs.getString("SIGMA_URL"));
			compound.setSolubility(rs.getString("SOLUBILITY"));
			compounds.add(compound);
		}
		rs.close();
		DerbyDatabase.releaseConnection(connection);
		return compounds;

	}
	
}
