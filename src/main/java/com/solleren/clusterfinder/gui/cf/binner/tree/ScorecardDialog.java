/*
 * Builds a read-only modal table from a BinIdentityScorecard. There is one row per scorecard
 * element, followed by a Final Score row whose maximum is fixed at "100". A shared cell renderer
 * bolds that last row, and it shows the shape row in italics on gray, finding it by its label. The
 * constructor sizes the dialog and centres it but does not show it, so the caller must make it
 * visible. The Close button disposes the dialog.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.BinIdentityScorecard;
import com.solleren.clusterfinder.data.ScorecardElement;
import com.solleren.clusterfinder.data.enums.ScorecardCriterion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog that displays a single 
 * {@link BinIdentityScorecard} in a table with the following columns:
 * Criterion — Observed — Points — Max.
 */
public class ScorecardDialog extends JDialog {
	// --------------------------------------------------------------------------
	// CLASS ATTRIBUTES
	// --------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	private static final String titlePrefix = "Identity Scorecard - ";
	private static final String[] columnNames = { "Criterion", "Observed", "Points", "Max" };
	/**
	 * Appended to the SHAPE label. The renderer finds that row by a prefix match, so the suffixed
	 * label still matches.
	 */
	private static final String displaySuffix = " (display only)";
	private static final String finalScoreLabel = "Final Score";
	private static final String notApplicableText = "n/a";

	private static final Color lightGray = new Color(0xEEEEEE);
	private static final Dimension defaultSize = new Dimension(500, 300);

	// --------------------------------------------------------------------------
	// CONSTRUCTORS
	// --------------------------------------------------------------------------

	/**
	 * Builds the modal dialog.
	 *
	 * @param owner       parent frame; may be {@code null}
	 * @param scorecard   scorecard to display; must not be {@code null}
	 * @param molecule    text appended to the title bar
	 */
	public ScorecardDialog(final Frame owner, final BinIdentityScorecard scorecard, final String molecule) {
		// A null molecule still builds a title, because string concatenation turns it into "null".
		super(owner, titlePrefix + molecule, true);
		// Checked after super because the super call must come first. Without this check,
		// createTable would fail later with a less clear message.
		Objects.requireNonNull(scorecard, "scorecard");

		setLayout(new BorderLayout());
		add(new JScrollPane(createTable(scorecard)), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);

		setResizable(false);
		setSize(defaultSize);
		// With a null owner, the dialog is centred on the screen.
		setLocationRelativeTo(owner);
	}

	// --------------------------------------------------------------------------
	// DISPLAY CREATION
	// --------------------------------------------------------------------------

	private JTable createTable(final BinIdentityScorecard scorecard) {
		// Overriding isCellEditable makes every cell read-only, including the final row.
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(final int row, final int column) {
				return false;
			}
		};

		for (ScorecardElement element : scorecard.getElements()) {
			model.addRow(toRowData(element));
		}

		// The Final Score row is always added last, with an empty Observed cell.
		model.addRow(new Object[] { finalScoreLabel, "", formatScore(scorecard.getFinalScore()), "100" });

		JTable table = new JTable(model);
		table.setRowSelectionAllowed(false);
		table.setCellSelectionEnabled(false);
		table.getTableHeader().setReorderingAllowed(false);
		// Registered for Object.class, which the default model reports for every column, so this
		// renderer draws all cells. The final row index is fixed now, so any rows added later
		// would not be highlighted.
		table.setDefaultRenderer(Object.class, new ScorecardCellRenderer(model.getRowCount() - 1));
		return table;
	}

	private Object[] toRowData(final ScorecardElement element) {
		String label = element.getCriterion().getLabel();
		if (element.getCriterion() == ScorecardCriterion.SHAPE) {
			label += displaySuffix;
		}
		if (element.isNotApplicable()) {
			// Not-applicable criteria still show their observed value, but they show "n/a" for
			// both points and max.
			return new Object[] { label, element.getObservedValue(), notApplicableText, notApplicableText };
		}
		return new Object[] {
				label,
				element.getObservedValue(),
				formatScore(element.getPointsEarned()),
				Integer.toString(element.getMaxPoints())
		};
	}

	private JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		panel.add(close);
		return panel;
	}

	private static String formatScore(final double score) {
		// Uses the default locale, so 12.5 shows as "12.50" or "12,50" depending on the platform's
		// decimal separator.
		return String.format("%.2f", score);
	}

	// --------------------------------------------------------------------------
	// INNER CLASSES
	// --------------------------------------------------------------------------

	/**
	 * Renders the final-score row in bold and gray-out the display-only 
	 * shape row.
	 */
	private final class ScorecardCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		private final int finalScoreRow;

		private ScorecardCellRenderer(final int finalScoreRow) {
			this.finalScoreRow = finalScoreRow;
			setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		}

		@Override
		public Component getTableCellRendererComponent(
				final JTable table,
				final Object value,
				final boolean isSelected,
				final boolean hasFocus,
				final int row,
				final int column
		) {
			// The superclass resets the font and colours for each call. This method then changes
			// them per row.
			Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			boolean displayOnlyRow = isDisplayOnlyRow(table, row);
			// The renderer is one component reused for every cell, so each branch sets the
			// background itself. Otherwise the gray from the shape row would carry over to the
			// cells drawn after it.
			if (row == finalScoreRow) {
				cell.setFont(cell.getFont().deriveFont(Font.BOLD));
				cell.setBackground(Color.WHITE);
			} else if (displayOnlyRow) {
				cell.setFont(cell.getFont().deriveFont(Font.ITALIC));
				cell.setBackground(lightGray);
			} else {
				cell.setBackground(Color.WHITE);
			}
			return cell;
		}

		private boolean isDisplayOnlyRow(final JTable table, final int row) {
			Object value0 = table.getValueAt(row, 0);
			// The match uses the first column's text, so the final row's own label only matters
			// because it is checked first.
			return value0 != null && value0.toString().startsWith(ScorecardCriterion.SHAPE.getLabel());
		}
	}
}
