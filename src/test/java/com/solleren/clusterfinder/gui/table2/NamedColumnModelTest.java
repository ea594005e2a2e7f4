/*
 * Tests NamedColumnModel's lookups by header name, hiding and reshowing columns, and that a
 * reshown column goes back to its place among the visible ones even after a move. The helper
 * builds each TableColumn from its model index and header text and adds it in call order, so the
 * visible order starts as ID, Name, M/Z.
 */
package com.solleren.clusterfinder.gui.table2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.table.TableColumn;

import org.junit.jupiter.api.Test;

class NamedColumnModelTest {

	private static TableColumn column(NamedColumnModel model, int modelIndex, String name) {
		TableColumn column = new TableColumn(modelIndex);
		column.setHeaderValue(name);
		model.addColumn(column);
		return column;
	}

	@Test
	void findsHidesAndShowsColumnsByName() {
		NamedColumnModel model = new NamedColumnModel();
		TableColumn id = column(model, 0, "ID");
		TableColumn name = column(model, 1, "Name");
		TableColumn mz = column(model, 2, "M/Z");

		// The lower-case "name" still finds the "Name" column, so the test expects name lookup to
		// ignore case.
		assertSame(name, model.getColumnByName("name"));
		assertNull(model.getColumnByName("RT"));
		assertEquals(2, model.getColumnIndex("M/Z"));

		model.setColumnVisible(name, false);
		assertFalse(model.isColumnVisible(name));
		// With Name hidden, two columns stay visible and M/Z drops from index 2 to 1, yet
		// getColumnById still finds the hidden column.
		assertEquals(2, model.getColumnCount());
		assertSame(name, model.getColumnById("Name"));
		assertEquals(1, model.getColumnIndex("M/Z"));

		model.setColumnVisible(name, true);
		assertTrue(model.isColumnVisible(name));
		assertSame(id, model.getColumn(0));
		assertSame(name, model.getColumn(1));
		assertSame(mz, model.getColumn(2));

		// A hidden column returns to its place after columns were moved.
		model.moveColumn(2, 0);
		// After moveColumn(2, 0) the order is M/Z, ID, Name; hiding and reshowing ID must put it
		// back at index 1, not at the end, and getAllColumns still counts all three.
		model.setColumnVisible(id, false);
		model.setColumnVisible(id, true);
		assertEquals(3, model.getAllColumns().size());
		assertSame(mz, model.getColumn(0));
		assertSame(id, model.getColumn(1));
		assertSame(name, model.getColumn(2));
	}
}
