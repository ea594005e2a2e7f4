/*
 * Drives ElementsTableModel through setElementLimits, setValueAt on the min, max and active
 * columns, and resetToDefaults, reading the limits back after each step.
 */
package com.solleren.clusterfinder.gui.toolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.data.ElementLimit;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The element limits of the formula generator: unknown elements are dropped, and edits keep every
 * range usable (no negative counts, minimum never above maximum).
 */
class ElementsTableModelTest {

	@Test
	void limitsStayUsableWhileEdited() throws Exception {
		ElementsTableModel model = new ElementsTableModel();
		model.setElementLimits(List.of(new ElementLimit("C", true, 0, 10), new ElementLimit("Xx", true, 0, 5),
				new ElementLimit("N", false, 2, 4)));
		// Xx is dropped, and C and N keep their input order.
		assertEquals(List.of("C", "N"),
				model.getElementLimits().stream().map(ElementLimit::getSymbol).collect(Collectors.toList()));

		int min = model.getColumnIndex(ElementsTableModel.MIN_COLUMN);
		int max = model.getColumnIndex(ElementsTableModel.MAX_COLUMN);
		// The negative minimum is refused, so C keeps 0..10; the following 12 is accepted and
		// lifts the maximum to 12 as well.
		model.setValueAt(-3, 0, min);
		assertEquals(new ElementLimit("C", true, 0, 10), model.getElementLimits().get(0));
		model.setValueAt(12, 0, min);
		assertEquals(new ElementLimit("C", true, 12, 12), model.getElementLimits().get(0));
		// Row 1 is N with 2..4 and inactive; a maximum of 1 pulls the minimum down to 1, and the
		// active flag is switched on by its own edit.
		model.setValueAt(1, 1, max);
		model.setValueAt(true, 1, model.getColumnIndex(ElementsTableModel.ACTIVE_COLUMN));
		assertEquals(new ElementLimit("N", true, 1, 1), model.getElementLimits().get(1));

		// The reset replaces every edit with ElementLimit.defaults().
		model.resetToDefaults();
		assertEquals(ElementLimit.defaults(), model.getElementLimits());
	}
}
