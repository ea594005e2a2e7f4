package com.solleren.clusterfinder.gui.renderer;

import javax.swing.table.DefaultTableCellRenderer;

import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Shows a molecular formula, or a formula string, with its atom counts as subscripts (C6H12O6 as
 * C<sub>6</sub>H<sub>12</sub>O<sub>6</sub>).
 */
public class FormulaCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(Object value) {
		// An empty string keeps the default blank text; in other strings, digits after a letter,
		// ')' or ']' become subscripts ("Ca(OH)2" as Ca(OH)<sub>2</sub>).
		if (value instanceof IMolecularFormula)
			setText("<html>" + MolecularFormulaManipulator.getHTML((IMolecularFormula) value));
		else if (value instanceof String && !((String) value).isEmpty())
			setText("<html>" + ((String) value).replaceAll("([A-Za-z\\)\\]])(\\d+)", "$1<sub>$2</sub>"));
		else
			super.setValue(value);
	}
}
