/*
 * Stores PubChem compounds in the `CLUSTERFINDER` tables and checks whether an accession is
 * already present. `addCompound` copies matching container properties into maps that hold every
 * `PubChemFields` and `PubChemNameFields` key. It then works out the name, formula, monoisotopic
 * mass, carbon count, SMILES, charge and XLogP values and inserts one `COMPOUND_DATA` row. Next it
 * batch-inserts the primary name, the synonyms and the name-field rows into `COMPOUND_SYNONYM`,
 * and reloads the stored identity through `CompoundDao`. The caller owns the connection and
 * whatever transaction handling it needs.
 */
package com.solleren.clusterfinder.pubchem.search;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.PubChemCompoundDescriptionBundle;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.InChiKeyCharge;
import com.solleren.clusterfinder.data.enums.PubChemFields;
import com.solleren.clusterfinder.data.enums.PubChemNameFields;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.utils.SmilesDescriptors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class PubChemCompoundWriter {
	private static final SmilesGenerator smilesGenerator = new SmilesGenerator(218105608);
	
	/**
	 * Every enum name is seeded with an empty string, so a later `get` of a known field returns ""
	 * rather than null when the container lacks that property.
	 */
	public static Map<String, String> getPubChemFieldMap() {
		Map<String, String> fieldMap = new TreeMap<>();
		
		PubChemFields[] fieldList = PubChemFields.values();
		
		for (PubChemFields field : fieldList) {
			fieldMap.put(field.toString(), "");
		}
		
		return fieldMap;
	}
	
	public static Map<String, String> getPubChemNameFieldMap() {
		Map<String, String> fieldNameMap = new TreeMap<>();
		
		PubChemNameFields[] fieldNames = PubChemNameFields.values();
		
		for (PubChemNameFields fieldName : fieldNames) {
			fieldNameMap.put(fieldName.toString(), "");
		}
		
		return fieldNameMap;
	}
	
	public static CompoundIdentity addCompound(IAtomContainer container, String[] synonyms, 
			PubChemCompoundDescriptionBundle descriptionBundle, Connection connection) throws Exception {
		Map<String, String> fieldMap = getPubChemFieldMap();
		Map<String, String> nameFieldMap = getPubChemNameFieldMap();
		
		CompoundIdentity compoundID = null;
		
		// Add compound to DB
		try {
			// Only property keys that match a seeded field name are copied; any other container
			// properties are ignored.
			container.getProperties().forEach((key, value) -> {
				if (fieldMap.containsKey(key.toString())) {
					fieldMap.put(key.toString(), value.toString());
				}
				
				if (nameFieldMap.containsKey(key.toString())) {
					nameFieldMap.put(key.toString(), value.toString());
				}
			});
			
			// Get source ID
			String id = fieldMap.get(PubChemFields.PUBCHEM_ID.toString());
			
			// Get name
			String name = synonyms[0].trim();
			
			// The name starts as the trimmed first synonym, so `synonyms` needs at least one
			// entry. A description title replaces it unless the title begins with "CID "; for
			// example, "CID 702" keeps the synonym.
			if (descriptionBundle != null && !descriptionBundle.getTitle().startsWith("CID ")) {
				name = descriptionBundle.getTitle();
			}
			
			// Get formula
			IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(container);
			double mass = MolecularFormulaManipulator.getMass(formula, 
																									MolecularFormulaManipulator.MonoIsotopic);
			String formulaString = MolecularFormulaManipulator.getString(formula);
			
			int numC = 0;
			// Takes the count of the first isotope whose symbol is C and stops there; `numC` stays
			// 0 for a carbon-free formula. For example, C6H12O6 gives 6.
			for (IIsotope iso : formula.isotopes()) {
				if (iso.getSymbol().equals("C")) {
					numC = formula.getIsotopeCount(iso);
					break;
				}
			}
			
			// Get SMILES
			String smiles = fieldMap.get(PubChemFields.SMILES_ISOMERIC.toString());
			
			// SMILES falls back from isomeric to canonical to one generated from the container. If
			// generation fails, the stack trace is printed and the empty string is stored.
			if (smiles.isEmpty()) {
				smiles = fieldMap.get(PubChemFields.SMILES_CANONICAL.toString());
			}
			
			if (smiles.isEmpty()) {
				try {
					smiles = smilesGenerator.create(container);
				} catch (CDKException e) {
					e.printStackTrace();
				}
			}
			
			// Get InChI key
			String inchiKey = fieldMap.get(PubChemFields.INCHIKEY.toString());
			// The last character of the InChIKey is mapped to a charge through `InChiKeyCharge`;
			// an empty key makes `substring` throw.
			int charge = InChiKeyCharge.getChargeByCode(inchiKey.substring(inchiKey.length() - 1));
			
			String xlogp3Str = fieldMap.get(PubChemFields.XLOGP3.toString());
			Double xlogp3 = null;
			
			// A missing or empty `XLOGP3` stays null and is written as SQL NULL. Text that is not
			// numeric makes `Double.valueOf` throw.
			if (xlogp3Str != null && !xlogp3Str.isEmpty()) {
				xlogp3 = Double.valueOf(xlogp3Str);
			}
			
			Double xlogpCalc = SmilesDescriptors.calculateXLogP(smiles);
			
			// Add to compound data table
			String compoundData = "INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, "
					+ "CHEMICAL_FORMULA, EXACT_MASS, SMILES, INCHI, INCHIKEY, NUM_CARBONS, CHARGE, XLOGP3, "
					+ "XLOGP_CALC, PUBCHEM_CID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";		
				
			PreparedStatement compoundStatement = 
					connection.prepareStatement(compoundData);
					
			// `i` walks the 13 placeholders in the column order of the INSERT above.
			int i = 1;
			compoundStatement.setString(i++, id);
			compoundStatement.setString(i++, CompoundDatabase.PUBCHEM.name());
			compoundStatement.setString(i++, name);
			compoundStatement.setString(i++, formulaString);
			compoundStatement.setDouble(i++, mass);
			compoundStatement.setString(i++, smiles);
			compoundStatement.setString(i++, fieldMap.get(PubChemFields.INCHI.toString()));
			compoundStatement.setString(i++, inchiKey);
			compoundStatement.setInt(i++, numC);
			compoundStatement.setInt(i++, charge);
			
			if (xlogp3 == null) {
				compoundStatement.setNull(i++, Types.DOUBLE);
			} else {
				compoundStatement.setDouble(i++, xlogp3);
			}
			
			if (xlogpCalc == null) {
				compoundStatement.setNull(i++, Types.DOUBLE);
			} else {
				compoundStatement.setDouble(i++, xlogpCalc);
			}
			
			// The accession `id` is written a second time, as `PUBCHEM_CID`.
			compoundStatement.setString(i++, id);
			
			compoundStatement.executeUpdate();
			compoundStatement.close();
			
			// Add to synonym DB
			String compoundSynonym = "INSERT INTO CLUSTERFINDER.COMPOUND_SYNONYM (ACCESSION, CPD_NAME, STYPE) VALUES (?, ?, ?)";
			
			PreparedStatement nameStatement = 
					connection.prepareStatement(compoundSynonym);
					
			i = 1;
			
			// Parameter 1, the accession, is set once here. Each later batch row changes only
			// parameters 2 and 3, so every synonym row shares this accession.
			nameStatement.setString(i++, id);
			nameStatement.setString(i++, name);
			nameStatement.setString(i++, "PRI");
			
			nameStatement.addBatch();
			
			// Starts at index 1 because `synonyms[0]` was used for the name and is covered by the
			// `PRI` row.
			for (int j = 1; j < synonyms.length; j++) {
				nameStatement.setString(2, synonyms[j]);
				nameStatement.setString(3, "SYN");
				
				nameStatement.addBatch();
			}
			
			// Each non-empty name-field value is added as an `IUP` row. Fields absent from the
			// container still hold "" and are skipped.
			for (PubChemNameFields nameField : PubChemNameFields.values()) {
				String nameFieldValue = nameFieldMap.get(nameField.toString());
				
				if (!nameFieldValue.isEmpty()) {
					nameStatement.setString(2, nameFieldValue);
					nameStatement.setString(3, "IUP");
					
					nameStatement.addBatch();
				}
			}
			
			nameStatement.executeBatch();
			nameStatement.close();
			
			// Reads back the row just inserted, so the returned identity is the one built by
			// `CompoundDao`. Any exception in this block is rethrown unchanged.
			compoundID = CompoundDao.loadByDatabaseId(CompoundDatabase.PUBCHEM, id, connection);
		} catch (Exception e) {
			throw e;
		}
		
		return compoundID;
	}
	
	/**
	 * Returns true when at least one `COMPOUND_DATA` row has this accession. On an `SQLException`
	 * it prints the trace and returns false.
	 */
	public static boolean hasCompound(String id, Connection connection) {
		try {
			String sqlQuery = 
					"SELECT CPD_NAME FROM CLUSTERFINDER.COMPOUND_DATA WHERE ACCESSION = ?";
					
			PreparedStatement statement = connection.prepareStatement(sqlQuery);
					
			statement.setString(1, id);
			
			ResultSet result = statement.executeQuery();
			
			// If ID is already in database
			if (result.next()) {
				statement.close();
				
				return true;
			} else {
				statement.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
