/*
 * Checks the table model behind the chemical-modification editor. It loads two modifications, one
 * disabled, and reads cells by column name through getColumnIndex, so the checks hold whatever the
 * column order. Both mass-correction columns must agree with the modification's own
 * getMassCorrection, the absolute column as its magnitude. Only Active is editable, checked across
 * every column, and null input empties the model.
 */
package com.solleren.clusterfinder.gui.chemmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rows of the modification editor: one per modification with the modification itself under
 * "Name", its enabled state under "Active", and only "Active" editable.
 */
class ModificationTableModelTest {

	@Test
	void oneRowPerModificationWithOnlyActiveEditable() {
		// A disabled loss with a removed group, so the Active cell and the mass columns of a loss
		// are both exercised.
		ChemicalModification water = new ChemicalModification("-H2O", "Loss of water", 0, 1, ModificationType.LOSS);
		water.setRemovedGroup("H2O");
		water.setEnabled(false);
		ChemicalModification proton = new ChemicalModification("M+H", "Protonated", 1, 1, ModificationType.ADDUCT);

		ModificationTableModel model = new ModificationTableModel();
		model.setModifications(List.of(water, proton));

		assertEquals(2, model.getRowCount());
		assertSame(water, model.getValueAt(0, model.getColumnIndex("Name")));
		assertEquals(false, model.getValueAt(0, model.getColumnIndex("Active")));
		// The expected values come from the modification itself, so the test does not fix how the
		// correction is computed.
		assertEquals(water.getMassCorrection(), (Double) model.getValueAt(0, model.getColumnIndex("Mass correction")));
		assertEquals(Math.abs(water.getMassCorrection()), (Double) model.getValueAt(0, model.getColumnIndex("Mass correction abs.")));
		// Checked on row 1, the enabled adduct, for every column: only the Active column may
		// report editable.
		for (int column = 0; column < model.getColumnCount(); column++)
			assertEquals(column == model.getColumnIndex("Active"), model.isCellEditable(1, column));

		// Passing null is expected to empty the model rather than throw.
		model.setModifications(null);
		assertEquals(0, model.getRowCount());
	}
}
