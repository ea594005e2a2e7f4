package com.solleren.clusterfinder.data;

import org.openscience.cdk.formula.MolecularFormula;

public class LabeledMolecularFormula extends MolecularFormula {
}
