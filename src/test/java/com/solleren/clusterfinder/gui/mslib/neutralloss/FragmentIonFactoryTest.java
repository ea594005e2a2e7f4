package com.solleren.clusterfinder.gui.mslib.neutralloss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;

import org.junit.jupiter.api.Test;

/**
 * The fragment ion of a neutral loss is the (de)protonated molecule minus the lost group, singly
 * charged; its mass correction matches the one the neutral loss dialog looks the adduct up by.
 */
class FragmentIonFactoryTest {

	/**
	 * The proton mass, used for singly charged (de)protonation.
	 */
	private static final double PROTON = 1.007276;

	@Test
	void fragmentIonsCarryTheLossInTheirGroups() {
		double waterMass = 18.010565;
		// The loss itself has charge 0 and a mass correction of minus the water mass.
		ChemicalModification loss = new ChemicalModification("-H2O", "Loss of H2O", 0, 1, -waterMass, ModificationType.LOSS);
		loss.setRemovedGroup("H2O");

		// 1.007276 - 18.010565 = -17.003289, the mass correction the dialog looks this adduct up
		// by.
		ChemicalModification positive = new FragmentIonFactory("M+H -H2O", loss, PROTON - waterMass).create(Polarity.Positive);
		assertEquals("M+H -H2O", positive.getName());
		assertEquals(1, positive.getCharge());
		assertEquals(ModificationType.COMPOSITE, positive.getModificationType());
		// In positive mode the proton is added and the lost water is removed.
		assertEquals("H", positive.getAddedGroup());
		assertEquals("H2O", positive.getRemovedGroup());
		assertEquals(PROTON - waterMass, positive.getMassCorrection(), 1e-5);

		ChemicalModification negative = new FragmentIonFactory("M-H -H2O", loss, -PROTON - waterMass).create(Polarity.Negative);
		assertEquals(-1, negative.getCharge());
		// In negative mode the removed group joins the lost proton H and the water H2O into H3O.
		assertEquals("H3O", negative.getRemovedGroup());
		// -1.007276 - 18.010565 = -19.017841.
		assertEquals(-PROTON - waterMass, negative.getMassCorrection(), 1e-5);

		// A loss known only by its mass keeps the given fragment mass.
		ChemicalModification massOnly = new ChemicalModification("-X", "Loss of X", 0, 1, -50d, ModificationType.LOSS);
		// No removed group is set here, and the result is 1.007276 - 50 = -48.992724, the mass
		// that was passed in.
		assertEquals(PROTON - 50d, new FragmentIonFactory("M+H -X", massOnly, PROTON - 50d).create(Polarity.Positive)
				.getMassCorrection(), 1e-9);
	}
}
