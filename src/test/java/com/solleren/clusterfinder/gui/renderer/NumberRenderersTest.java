/*
 * Checks how DoubleFormatRenderer, PercentRenderer and RangeRenderer turn values into label text.
 * text renders one cell on a plain JTable and reads the label back. format fixes US symbols so the
 * expected strings do not depend on the default locale.
 */
package com.solleren.clusterfinder.gui.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.utils.Range;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.Test;

class NumberRenderersTest {

	private static final JTable TABLE = new JTable();

	private static String text(TableCellRenderer renderer, Object value) {
		// The renderers are expected to return a JLabel, so the cast reads their text directly.
		return ((JLabel) renderer.getTableCellRendererComponent(TABLE, value, false, false, 0, 0)).getText();
	}

	private static DecimalFormat format(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
	}

	@Test
	void numbersFollowTheirFormatAndBlankValuesStayEmpty() {
		DoubleFormatRenderer mz = new DoubleFormatRenderer(format("0.0000"));
		assertEquals("180.0634", text(mz, 180.06339));
		assertEquals("0.0000", text(mz, 0.0));
		// NaN and null both render as empty text rather than a number.
		assertEquals("", text(mz, Double.NaN));
		assertEquals("", text(mz, null));

		// With the second argument true, zero also renders as empty text.
		DoubleFormatRenderer score = new DoubleFormatRenderer(format("##.###"), true);
		assertEquals("", text(score, 0.0));
		// 1234567.8 rounds to 1,234,568 with grouping separators.
		assertEquals("1,234,568", text(new DoubleFormatRenderer(format("#,###"), true), 1234567.8));

		PercentRenderer percent = new PercentRenderer();
		// PercentRenderer takes no format, so the expectation is built with a default-locale
		// format: 0.8 → 80.0% in US style.
		assertEquals(new DecimalFormat("0.0%").format(0.8), text(percent, 0.8));

		// Both ends use the given format and are joined with " ~ ".
		assertEquals("1.20 ~ 1.35", text(new RangeRenderer(format("0.00")), new Range(1.2, 1.35)));
	}
}
