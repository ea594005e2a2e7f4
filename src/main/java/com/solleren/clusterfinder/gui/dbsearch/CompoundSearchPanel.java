package com.solleren.clusterfinder.gui.dbsearch;

import static com.solleren.clusterfinder.gui.dialogs.FormRows.addRow;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Non-closeable dockable with the search criteria for the local compound database: name (exact or
 * partial, optionally among the synonyms), formula, database ID, InChIKey and a neutral mass with
 * a ppm window. The search button sends SEARCH_DATABASE_COMMAND to the owner, which reads the
 * criteria through the getters; empty text fields give empty strings.
 */
public class CompoundSearchPanel extends DefaultSingleCDockable {

	private static final Icon SEARCH_ICON = SwingComponents.loadSizedIcon("dbLookup", 16);
	private static final double DEFAULT_PPM = 10d;

	private JTextField nameTextField;
	private JCheckBox exactNameCheckBox;
	private JCheckBox synonymsCheckBox;
	private JTextField formulaTextField;
	private JTextField idTextField;
	private JTextField inchiKeyTextField;
	private JFormattedTextField massTextField;
	private JFormattedTextField ppmTextField;

	public CompoundSearchPanel(ActionListener listener) {
		super("Database search", SEARCH_ICON, "Database search", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// Not closeable, because the owning panel reads its criteria from this dockable at any
		// time.
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		fieldsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(fieldsPanel, BorderLayout.NORTH);

		nameTextField = new JTextField();
		addRow(fieldsPanel, 0, "Name", nameTextField);
		exactNameCheckBox = new JCheckBox("Exact name");
		synonymsCheckBox = new JCheckBox("Search synonyms", true);
		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		namePanel.add(exactNameCheckBox);
		namePanel.add(synonymsCheckBox);
		addRow(fieldsPanel, 1, "", namePanel);
		formulaTextField = new JTextField();
		addRow(fieldsPanel, 2, "Formula", formulaTextField);
		idTextField = new JTextField();
		addRow(fieldsPanel, 3, "Database ID", idTextField);
		inchiKeyTextField = new JTextField();
		addRow(fieldsPanel, 4, "InChIKey", inchiKeyTextField);
		// Formatted fields hold their typed text until commitEdit in getMassRange parses it.
		massTextField = new JFormattedTextField(ClusterFinderConfiguration.getMzFormat());
		addRow(fieldsPanel, 5, "Neutral mass", massTextField);
		ppmTextField = new JFormattedTextField(ClusterFinderConfiguration.getPpmFormat());
		ppmTextField.setValue(DEFAULT_PPM);
		addRow(fieldsPanel, 6, "Mass error, ppm", ppmTextField);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(e -> clearCriteria());
		buttonPanel.add(clearButton);
		JButton searchButton = new JButton(ClusterFinderCommand.SEARCH_DATABASE_COMMAND.getName());
		searchButton.setActionCommand(ClusterFinderCommand.SEARCH_DATABASE_COMMAND.getName());
		searchButton.addActionListener(listener);
		buttonPanel.add(searchButton);
		add(buttonPanel, BorderLayout.CENTER);
	}

	private void clearCriteria() {
		nameTextField.setText("");
		formulaTextField.setText("");
		idTextField.setText("");
		inchiKeyTextField.setText("");
		// The ppm window and the two name check boxes are kept, so a new mass search uses the same
		// tolerance.
		massTextField.setValue(null);
	}

	/**
	 * Puts the mass into the mass field and clears the other criteria, so the next search is by
	 * mass alone.
	 */
	public void setMass(double mass) {
		clearCriteria();
		massTextField.setValue(mass);
	}

	/**
	 * Puts the formula into the formula field and clears the other criteria.
	 */
	public void setFormula(String formula) {
		clearCriteria();
		formulaTextField.setText(formula);
	}

	/**
	 * Puts the database ID into its field and clears the other criteria.
	 */
	public void setId(String id) {
		clearCriteria();
		idTextField.setText(id);
	}

	public String getCompoundName() {
		return nameTextField.getText().trim();
	}

	public String getFormula() {
		return formulaTextField.getText().trim();
	}

	public String getId() {
		return idTextField.getText().trim();
	}

	/**
	 * The InChIKey to look for.
	 */
	public String getInChi() {
		return inchiKeyTextField.getText().trim();
	}

	/**
	 * Whether the name must match exactly rather than be part of the compound name.
	 */
	public boolean isExactNameMatch() {
		return exactNameCheckBox.isSelected();
	}

	/**
	 * Whether the name is also looked for among the synonyms.
	 */
	public boolean isSynonymSearch() {
		return synonymsCheckBox.isSelected();
	}

	/**
	 * The neutral mass widened by the ppm error, or null when no mass is given.
	 */
	public Range getMassRange() {
		// An empty mass field means no mass criterion.
		if (massTextField.getText().trim().isEmpty())
			return null;

		try {
			// Commits both fields; if either does not parse, the mass criterion is dropped instead
			// of reporting an error.
			massTextField.commitEdit();
			ppmTextField.commitEdit();
		} catch (ParseException e) {
			return null;
		}
		if (massTextField.getValue() == null)
			return null;

		double mass = ((Number) massTextField.getValue()).doubleValue();
		// An empty ppm field falls back to 10 ppm; 10 ppm of a mass of 300 is 0.003.
		double ppm = ppmTextField.getValue() == null ? DEFAULT_PPM : ((Number) ppmTextField.getValue()).doubleValue();
		return SpectrumUtils.ppmRange(mass, ppm);
	}
}
