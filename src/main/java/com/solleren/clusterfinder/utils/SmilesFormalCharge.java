/*
 * Parses a SMILES string with CDK and sums the formal charge over all of its atoms.
 */
package com.solleren.clusterfinder.utils;

import java.util.stream.StreamSupport;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class SmilesFormalCharge {

    public static int sumFormalCharges(String smiles) {

        int chargeSum = 0;

        if (smiles == null) {
            return chargeSum;
        }

        try {
            SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
            IAtomContainer smile = sp.parseSmiles(smiles);

            // A molecule with one +1 and one -1 atom sums to 0, the same value as a neutral
            // molecule or a failed parse.
            chargeSum = StreamSupport.stream(smile.atoms().spliterator(), false) // false = sequential
                    .mapToInt(a -> a.getFormalCharge())
                    .sum();

        } catch (InvalidSmilesException e) {
            // The parse error is printed and swallowed, and the method then returns the initial 0.
            System.err.println(e.getMessage());
        }
        return chargeSum;
    }

}
