/*
 * Lets the user confirm two library features as a numerator and denominator pair and stores it.
 * The two features live in fields that swap exchanges and showPair renders into two labels. Save
 * runs validatePair against the cached pairs, inserts the pair through the DAO, reloads the cache
 * and closes. validatePair and describe are static, so the checks and the labels work without a
 * dialog. Both find the adduct through adductOf, which prefers the identity's adduct over the
 * spectrum's.
 */
package com.solleren.clusterfinder.gui.mslib.ratiopair;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines a ratio pair of two library features (numerator / denominator) for the QC trend charts.
 * The order can be swapped; saving checks the pair and stores it in the database.
 */
public class AddRatioPairDialog extends JDialog {

	private static final long serialVersionUID = 7093385311052766180L;
	private static final Icon RATIO_ICON = SwingComponents.loadSizedIcon("ratio", 32);

	private LibraryMsFeature numerator;
	private LibraryMsFeature denominator;
	private JLabel numeratorLabel;
	private JLabel denominatorLabel;

	/**
	 * The argument order sets the starting direction: first becomes the numerator. Neither feature
	 * is checked until save.
	 */
	public AddRatioPairDialog(LibraryMsFeature first, LibraryMsFeature second) {
		this.numerator = first;
		this.denominator = second;

		setTitle("Create ratio pair");
		if (RATIO_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) RATIO_ICON).getImage());
		setPreferredSize(new Dimension(500, 200));
		setSize(new Dimension(500, 200));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel dataPanel = new JPanel(new GridBagLayout());
		dataPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(dataPanel, BorderLayout.CENTER);

		numeratorLabel = new JLabel();
		SwingComponents.applyFontAndColor(numeratorLabel, Color.BLUE, Font.BOLD);
		denominatorLabel = new JLabel();
		SwingComponents.applyFontAndColor(denominatorLabel, Color.BLUE, Font.BOLD);
		addRow(dataPanel, 0, "Numerator", numeratorLabel);
		addRow(dataPanel, 1, "Denominator", denominatorLabel);
		// Fills the labels once the rows exist; swap calls it again after each exchange.
		showPair();

		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton swapButton = new JButton("Swap numerator and denominator");
		swapButton.addActionListener(e -> swap());
		buttonPane.add(swapButton);

		ActionListener cancelListener = e -> dispose();
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(cancelListener);
		buttonPane.add(cancelButton);

		JButton saveButton = new JButton("Save ratio pair");
		saveButton.addActionListener(e -> savePair());
		buttonPane.add(saveButton);

		getRootPane().registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Save is the default button, so Enter runs the checks and the insert.
		getRootPane().setDefaultButton(saveButton);
		pack();
	}

	/**
	 * Lays out one form row: the label is right-aligned in column 0, and the field is left-aligned
	 * in column 1 and takes all spare width through weightx 1.0, with 5 pixels below the row.
	 */
	private static void addRow(JPanel panel, int row, String label, JComponent field) {
		GridBagConstraints gbcLabel = new GridBagConstraints();
		gbcLabel.anchor = GridBagConstraints.EAST;
		gbcLabel.insets = new Insets(0, 0, 5, 10);
		gbcLabel.gridx = 0;
		gbcLabel.gridy = row;
		panel.add(new JLabel(label), gbcLabel);

		GridBagConstraints gbcField = new GridBagConstraints();
		gbcField.anchor = GridBagConstraints.WEST;
		gbcField.weightx = 1.0;
		gbcField.insets = new Insets(0, 0, 5, 0);
		gbcField.gridx = 1;
		gbcField.gridy = row;
		panel.add(field, gbcField);
	}

	private void showPair() {
		numeratorLabel.setText(describe(numerator));
		denominatorLabel.setText(describe(denominator));
	}

	/**
	 * Only the fields and labels change; nothing is stored until save.
	 */
	private void swap() {
		LibraryMsFeature former = numerator;
		numerator = denominator;
		denominator = former;
		showPair();
	}

	private void savePair() {
		// Checks against the cached pairs rather than a fresh database read, so the duplicate test
		// sees the cache as it was last reloaded.
		List<String> errors = validatePair(numerator, denominator, DataCache.getLibraryFeatureRatioPairs());
		if (!errors.isEmpty()) {
			// Every problem found is shown at once, one per line, and the dialog stays open for a
			// swap or a cancel.
			MessageDialogs.showError(StringUtils.join(errors, "\n"), this);
			return;
		}
		try {
			// On a failed insert the dialog stays open and the cache is left unchanged.
			LibraryDao.insertRatioPair(new LibraryFeatureRatioPair(numerator, denominator));
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to save the ratio pair!", this);
			return;
		}
		// Reloaded only after a successful insert, so later checks see the new pair.
		DataCache.reloadLibraryFeatureRatioPairs();
		dispose();
	}

	/**
	 * The problems that keep the two features from forming a new ratio pair, empty if there are
	 * none: the features must be two different entries, each with an adduct, and the pair must not
	 * exist yet in either order.
	 */
	public static List<String> validatePair(LibraryMsFeature numerator, LibraryMsFeature denominator,
			Collection<LibraryFeatureRatioPair> existingPairs) {
		List<String> errors = new ArrayList<>();
		// Sameness is decided by LibraryMsFeature.equals, so the same entry passed twice is
		// reported here.
		if (numerator.equals(denominator))
			errors.add("Numerator and denominator must be different library entries.");

		// Each feature is checked on its own, so two entries without adducts give two messages.
		for (LibraryMsFeature feature : new LibraryMsFeature[] { numerator, denominator }) {
			if (adductOf(feature) == null)
				errors.add("Library entry \"" + feature.getName() + "\" has no adduct.");
		}
		// Any basic problem ends the check before the scan of existing pairs.
		if (!errors.isEmpty())
			return errors;

		for (LibraryFeatureRatioPair pair : existingPairs) {
			// A stored pair with a null side is skipped and can never count as a duplicate.
			if (pair.getNumerator() == null || pair.getDenominator() == null)
				continue;
			// A new pair is built for each comparison, so LibraryFeatureRatioPair.equals decides,
			// and the first hit stops the loop, which adds at most one duplicate message. Example:
			// with A/B stored, asking for A/B hits this branch, while B/A hits the next one.
			if (pair.equals(new LibraryFeatureRatioPair(numerator, denominator))) {
				errors.add("This ratio pair already exists.");
				break;
			}
			if (pair.equals(new LibraryFeatureRatioPair(denominator, numerator))) {
				errors.add("The inverse ratio pair already exists.");
				break;
			}
		}
		return errors;
	}

	private static ChemicalModification adductOf(LibraryMsFeature feature) {
		// The identity's primary adduct wins; the spectrum's adduct is used only when the identity
		// or its adduct is missing.
		if (feature.getPrimaryIdentity() != null && feature.getPrimaryIdentity().getPrimaryAdduct() != null)
			return feature.getPrimaryIdentity().getPrimaryAdduct();
		// With no spectrum either, null means the entry has no adduct.
		if (feature.getLibrarySpectrum() == null)
			return null;
		return feature.getLibrarySpectrum().getPrimaryAdduct();
	}

	/**
	 * Entry name with its adduct, or a note that the entry no longer exists.
	 */
	static String describe(LibraryMsFeature feature) {
		// A null feature is shown as deleted rather than failing.
		if (feature == null)
			return "(deleted library entry)";
		ChemicalModification adduct = adductOf(feature);
		// Example: an entry Caffeine whose adduct is named [M+H]+ shows as Caffeine ([M+H]+);
		// without an adduct, only the name is shown.
		return feature.getName() + (adduct == null ? "" : " (" + adduct.getName() + ")");
	}
}
