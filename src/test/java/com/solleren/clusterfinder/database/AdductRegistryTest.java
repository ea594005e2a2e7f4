/*
 * Tests the stored chemical modification list against an in-memory Derby database that is opened
 * once and shared by all three tests. One test takes a single modification through insert,
 * replace, renaming of the rows that name it, and delete. It reads results back both with
 * loadModifications and with raw SQL. The others check the adduct species built by
 * ChemicalModificationCache and a TSV export and re-import of the cached list; populateDataLists
 * reloads the cache after each database change because the assertions read the cache.
 */
package com.solleren.clusterfinder.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.utils.ModificationFileIo;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chemical modification list in an in-memory database: insert, update with rename of the
 * stored references, delete, and the TSV export/import of the modification editor.
 */
class AdductRegistryTest {

	@BeforeAll
	static void connect() throws SQLException {
		DerbyDatabase.connect("memory:adductRegistryTest", "clusterfinder", "clustfind", false);
	}

	/**
	 * Reloads the whole list on each call, so it reflects the latest insert, rename or delete, and
	 * returns null when no modification has exactly that name.
	 */
	private static ChemicalModification find(String name) throws SQLException {
		return AdductRegistry.loadModifications().stream().filter(m -> m.getName().equals(name)).findFirst()
				.orElse(null);
	}

	/**
	 * Returns the ADDUCT column of the first row whose key column equals key, or null if there is
	 * none; releasing in finally gives the connection back even when the query throws.
	 */
	private static String adductOf(String table, String keyColumn, String key) throws SQLException {
		Connection connection = DerbyDatabase.getConnection();
		try (ResultSet rs = connection.createStatement().executeQuery(
				"SELECT ADDUCT FROM CLUSTERFINDER." + table + " WHERE " + keyColumn + " = '" + key + "'")) {
			return rs.next() ? rs.getString(1) : null;
		} finally {
			DerbyDatabase.releaseConnection(connection);
		}
	}

	@Test
	void insertUpdateRenameAndDelete() throws Exception {
		ChemicalModification lithium = new ChemicalModification("M+Li", "Lithium adduct", 1, 1,
				ModificationType.ADDUCT);
		lithium.setAddedGroup("Li");
		lithium.setEnabled(false);
		AdductRegistry.insertModification(lithium);

		ChemicalModification loaded = find("M+Li");
		// The reloaded mass correction must equal the inserted object's own value within 1e-9 and
		// the fixed value within 1e-5.
		assertEquals(lithium.getMassCorrection(), loaded.getMassCorrection(), 1e-9);
		assertEquals(7.015455, loaded.getMassCorrection(), 1e-5);
		assertEquals(Polarity.Positive, loaded.getPolarity());
		assertFalse(loaded.isEnabled());

		// an exchange and library records refer to the modification by name
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.ADDUCT_EXCHANGE VALUES ('M+H', 'M+Li', 'Y')");
		// With the exchange row above, these make three rows naming M+Li, the count
		// renameModifications must report below.
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.LTRS_REFERENCE_FEATURES VALUES ('LTRS_00002', '5793', 'M+Li')");
		DerbyDatabase.update("INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT_ADDUCT VALUES ('TGT_1', 'M+Li')");

		lithium.setName("M+7Li");
		lithium.setEnabled(true);
		// Replacing the row under its old name and renaming the rows that refer to it are separate
		// calls, and this test makes both.
		AdductRegistry.replaceModification("M+Li", lithium);
		assertEquals(3, AdductRegistry.renameModifications("M+Li", "M+7Li"));
		assertNull(find("M+Li"));
		assertTrue(find("M+7Li").isEnabled());
		assertEquals("M+7Li", adductOf("LTRS_REFERENCE_FEATURES", "LTRS_ID", "LTRS_00002"));
		assertEquals("M+7Li", adductOf("MS_LIBRARY_COMPONENT_ADDUCT", "TARGET_ID", "TGT_1"));

		// The rebuilt cache resolves the exchange by its new name, and its mass difference is
		// M+7Li minus M+H.
		ChemicalModificationCache.populateDataLists();
		assertEquals(1, ChemicalModificationCache.getAdductExchanges().size());
		assertEquals(find("M+7Li").getMassCorrection() - find("M+H").getMassCorrection(),
				ChemicalModificationCache.getAdductExchanges().iterator().next().getMassDifference(), 1e-6);

		// deleting drops the exchanges that use the modification, so the list still loads
		AdductRegistry.deleteModification(find("M+7Li"));
		assertNull(find("M+7Li"));
		ChemicalModificationCache.populateDataLists();
		assertTrue(ChemicalModificationCache.getAdductExchanges().isEmpty());
	}

	@Test
	void builtAdductsIncludeTheLastElementaryAdductAloneWithoutDuplicates() {
		// toMap throws on a repeated key, so this step already fails if any built name appears
		// twice.
		List<ChemicalModification> adducts = ChemicalModificationCache.buildAdducts(Polarity.Negative, 2, 1);
		Map<String, ChemicalModification> byName = adducts.stream()
				.collect(Collectors.toMap(ChemicalModification::getName, Function.identity()));
		// formate is the last elementary adduct; [M+HCOO]- and [M+2HCOO]2- are its single-adduct species
		assertEquals(-1, byName.get("M+HCOO").getCharge());
		assertEquals("CHO2", byName.get("M+HCOO").getAddedGroup());
		assertEquals(-2, byName.get("M+2HCOO").getCharge());
		// The distinct count keys each species by charge, added group and removed group, so two
		// names for one composition would make it smaller than the list.
		assertTrue(byName.containsKey("M-H+HCOO"));
		// no species appears twice under another name
		assertEquals(adducts.size(), adducts.stream()
				.map(m -> m.getCharge() + m.getAddedGroup() + "/" + m.getRemovedGroup()).distinct().count());
	}

	@Test
	void modificationTsvRoundTripReplacesTheList(@TempDir Path folder) throws Exception {
		// before is the list as it stands when this test runs, including anything earlier tests
		// stored in the shared database.
		ChemicalModificationCache.populateDataLists();
		Collection<ChemicalModification> before = ChemicalModificationCache.getChemicalModifications();
		File file = folder.resolve("mods.tsv").toFile();
		ModificationFileIo.writeModifications(file);

		// Copied into an ArrayList because removeIf needs a mutable list.
		List<ChemicalModification> read = new ArrayList<>(ModificationFileIo.readModifications(file));
		assertEquals(before.size(), read.size());
		Map<String, ChemicalModification> byName = read.stream()
				.collect(Collectors.toMap(ChemicalModification::getName, Function.identity()));
		for (ChemicalModification original : before) {
			ChemicalModification copy = byName.get(original.getName());
			assertNotNull(copy, original.getName());
			assertEquals(original.getDescription(), copy.getDescription());
			assertEquals(original.getCharge(), copy.getCharge());
			assertEquals(original.getOligomericState(), copy.getOligomericState());
			assertEquals(original.getMassCorrection(), copy.getMassCorrection(), 1e-12);
			assertEquals(original.getAddedGroup(), copy.getAddedGroup());
			assertEquals(original.getRemovedGroup(), copy.getRemovedGroup());
			assertEquals(original.getModificationType(), copy.getModificationType());
			assertEquals(original.getPolarity(), copy.getPolarity());
			assertEquals(original.isEnabled(), copy.isEnabled());
		}

		// the editor's import replaces the stored list with the file's
		read.removeIf(m -> m.getName().equals("M+K"));
		// The stored list is replaced by the file's, so leaving out M+K removes it and the count
		// drops by exactly one.
		AdductRegistry.updateAdducts(read);
		ChemicalModificationCache.populateDataLists();
		assertNull(ChemicalModificationCache.getModificationByName("M+K"));
		assertEquals(before.size() - 1, ChemicalModificationCache.getChemicalModifications().size());
	}
}
