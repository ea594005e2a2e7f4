package com.solleren.clusterfinder.gui.mslib.neutralloss;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Builds the in-source fragment ion adduct for a neutral loss: the protonated (positive) or
 * deprotonated (negative) molecule that has lost the loss's removed group, as a singly charged
 * composite modification. When the loss has a formula the groups are set from it and the mass
 * correction follows from them; otherwise the given fragment mass is the mass correction.
 */
public class FragmentIonFactory {

	private static final String HYDROGEN = "H";

	private final String name;
	private final ChemicalModification loss;
	private final double fragmentMass;

	/**
	 * @param name         name of the new adduct, for example "M+H -H2O"
	 * @param loss         the neutral loss the fragment ion has undergone
	 * @param fragmentMass mass correction of the fragment ion (proton or proton loss minus the
	 *                     lost mass), used when the loss has no formula
	 */
	public FragmentIonFactory(String name, ChemicalModification loss, double fragmentMass) {
		this.name = name;
		this.loss = loss;
		this.fragmentMass = fragmentMass;
	}

	/**
	 * Charge +1 for every polarity except Negative, which gives -1.
	 */
	public ChemicalModification create(Polarity polarity) {
		int charge = polarity == Polarity.Negative ? -1 : 1;
		String ion = charge > 0 ? "[M+H]+" : "[M-H]-";

		ChemicalModification fragment = new ChemicalModification(name,
				ion + " fragment after " + loss.getDescription(), charge, 1, fragmentMass,
				ModificationType.COMPOSITE);

		// A null group counts as empty. A leading minus is dropped, so "-H2O" becomes "H2O".
		String lostGroup = loss.getRemovedGroup() == null ? "" : loss.getRemovedGroup().trim();
		if (lostGroup.startsWith("-"))
			lostGroup = lostGroup.substring(1);

		// Without a lost group no groups are set, and fragmentMass alone carries the mass
		// correction.
		if (!lostGroup.isEmpty()) {
			if (charge > 0) {
				// Positive ion: one H is added and the lost group removed, so H2O gives added H
				// and removed H2O.
				fragment.setAddedGroup(HYDROGEN);
				fragment.setRemovedGroup(lostGroup);
			} else {
				// The deprotonated fragment loses the proton's hydrogen as well as the group.
				IMolecularFormula removed = MolecularFormulaManipulator.getMolecularFormula(HYDROGEN + lostGroup,
						DefaultChemObjectBuilder.getInstance());
				fragment.setRemovedGroup(MolecularFormulaManipulator.getString(removed));
			}
		}
		return fragment;
	}
}
