package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.main.ChemicalModificationCache;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * Exports the chemical modification list to a tab-separated file with a header row, and reads
 * such a file back, as the modification editor's export and import do.
 */
public final class ModificationFileIo {

	/**
	 * readModifications looks columns up by these names, so renaming one breaks reading files
	 * written before the rename.
	 */
	private static final String[] HEADER = {"Name", "Description", "Charge", "Oligomeric state", "Mass correction",
			"Type", "Added group", "Removed group", "Polarity", "Enabled"};

	private ModificationFileIo() {
	}

	/**
	 * Writes every loaded modification (ChemicalModificationCache) to the file.
	 */
	public static void writeModifications(File file) throws IOException {
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
				CSVPrinter printer = new CSVPrinter(writer, CSVFormat.TDF.builder().setHeader(HEADER).build())) {
			for (ChemicalModification modification : ChemicalModificationCache.getChemicalModifications()) {
				printer.printRecord(modification.getName(), modification.getDescription(), modification.getCharge(),
						modification.getOligomericState(), modification.getMassCorrection(),
						modification.getModificationType().name(), modification.getAddedGroup(),
						modification.getRemovedGroup(), modification.getPolarity().name(),
						modification.isEnabled() ? "Y" : "N");
			}
		}
	}

	/**
	 * Reads the modifications of a file written by writeModifications. The groups and charge give
	 * the corrections as ChemicalModification computes them; the file's mass correction, polarity
	 * and enabled flag are then kept.
	 */
	public static Collection<ChemicalModification> readModifications(File file) throws IOException {
		List<ChemicalModification> modifications = new ArrayList<>();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
				CSVParser parser = new CSVParser(reader,
						CSVFormat.TDF.builder().setHeader().setSkipHeaderRecord(true).build())) {
			for (CSVRecord record : parser) {
				double massCorrection = Double.parseDouble(record.get("Mass correction"));
				ChemicalModification modification = new ChemicalModification(record.get("Name"),
						record.get("Description"), Integer.parseInt(record.get("Charge")),
						Integer.parseInt(record.get("Oligomeric state")), massCorrection,
						ModificationType.valueOf(record.get("Type")));
				modification.setAddedGroup(record.get("Added group"));
				modification.setRemovedGroup(record.get("Removed group"));
				// This is set after the groups so that the file's mass correction is the value
				// that remains.
				modification.setMassCorrection(massCorrection);
				modification.setPolarity(Polarity.valueOf(record.get("Polarity")));
				modification.setEnabled("Y".equals(record.get("Enabled")));
				modifications.add(modification);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a modification file: " + file, e);
		}
		return modifications;
	}
}
