/*
 * Orders CDK molecular formulas alphabetically by the string that
 * MolecularFormulaManipulator.getString produces, not by mass or element counts. For example,
 * "C10H8" sorts before "C2H6" because '1' precedes '2'.
 */
package com.solleren.clusterfinder.data.compare;

import java.util.Comparator;

import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class MolecularFormulaComparator implements Comparator<IMolecularFormula>
{

	@Override
	public int compare(IMolecularFormula o1, IMolecularFormula o2) 
	{
		String o1Formula =  MolecularFormulaManipulator.getString(o1);
		String o2Formula =  MolecularFormulaManipulator.getString(o2);
		
		return o1Formula.compareTo(o2Formula);
	}

}
