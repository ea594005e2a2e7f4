package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.enums.MoleculeProperties;

import io.github.dan2097.jnainchi.InchiStatus;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descriptors computed from a SMILES string with CDK: the calculated XLogP and the InChIKey.
 */
public final class SmilesDescriptors {

	private static final Logger LOG = LoggerFactory.getLogger(SmilesDescriptors.class);

	private SmilesDescriptors() {
	}

	/**
	 * Parses the SMILES (atom types perceived, hydrogens explicit) and stores its InChIKey, when one
	 * can be made, as the MoleculeProperties.INCHIKEY property.
	 */
	public static IAtomContainer parseSmiles(String smiles) throws CDKException {
		// SilentChemObjectBuilder builds the molecule without CDK's change notifications.
		IAtomContainer molecule = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
		// Atom types go first, because configuring the atoms sets the implicit hydrogen counts
		// that the next step turns into explicit atoms.
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule);
		AtomContainerManipulator.convertImplicitToExplicitHydrogens(molecule);
		// The key comes from the molecule with explicit hydrogens, after both preparation steps.
		String inchiKey = inchiKeyOf(molecule);
		// When InChI fails, the property is left unset instead of being stored as null.
		if (inchiKey != null) {
			molecule.setProperty(MoleculeProperties.INCHIKEY.name(), inchiKey);
		}
		return molecule;
	}

	/**
	 * The InChIKey of the SMILES, or null when it cannot be parsed or InChI fails.
	 */
	public static String toInChiKey(String smiles) {
		if (smiles == null || smiles.isBlank()) {
			return null;
		}
		try {
			// Unlike parseSmiles, the parsed molecule is passed on without atom typing or explicit
			// hydrogens.
			return inchiKeyOf(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
		} catch (CDKException e) {
			LOG.debug("No InChIKey for SMILES {}: {}", smiles, e.getMessage());
			return null;
		}
	}

	private static String inchiKeyOf(IAtomContainer molecule) throws CDKException {
		InChIGenerator generator = InChIGeneratorFactory.getInstance().getInChIGenerator(molecule);
		// Only ERROR is rejected; a result with status WARNING still yields its key.
		if (generator.getStatus() == InchiStatus.ERROR) {
			return null;
		}
		return generator.getInchiKey();
	}

	/**
	 * The XLogP of the SMILES (with salt correction), or null when it cannot be parsed or the
	 * descriptor fails.
	 */
	public static Double calculateXLogP(String smiles) {
		if (smiles == null || smiles.isBlank()) {
			return null;
		}
		try {
			IAtomContainer molecule = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule);
			AtomContainerManipulator.convertImplicitToExplicitHydrogens(molecule);
			// Aromaticity is set before the descriptor runs, once the hydrogens are explicit.
			Aromaticity.cdkLegacy().apply(molecule);
			XLogPDescriptor descriptor = new XLogPDescriptor();
			// Two boolean descriptor parameters, both switched on, given in the descriptor's own
			// parameter order.
			descriptor.setParameters(new Object[] {Boolean.TRUE, Boolean.TRUE});
			var value = descriptor.calculate(molecule);
			// The descriptor reports a failure inside its result rather than by throwing, so the
			// result is checked here.
			if (value.getException() != null) {
				return null;
			}
			double xlogp = ((DoubleResult) value.getValue()).doubleValue();
			// A NaN result is turned into null like the other failures, so callers only test for
			// null.
			return Double.isNaN(xlogp) ? null : xlogp;
		} catch (CDKException | RuntimeException e) {
			LOG.debug("No XLogP for SMILES {}: {}", smiles, e.getMessage());
			return null;
		}
	}
}
