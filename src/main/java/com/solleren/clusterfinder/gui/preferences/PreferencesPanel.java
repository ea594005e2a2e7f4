/*
 * Builds a three-column form of label, field and optional button for the global settings, fills
 * the fields with the stored values and on validation writes back the ones that changed. Each row
 * helper takes the next grid row from the shared row counter, so rows appear in call order and the
 * filler goes after the last one. Number format rows are kept as FormatRow records so that
 * loading, checking and storing loop over them alike. getValidationErrors stores nothing unless
 * every field passes.
 */
package com.solleren.clusterfinder.gui.preferences;

import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Edits the global settings of ClusterFinderConfiguration: the default projects folder, the user's
 * e-mail address, the number of threads, the font size and the number formats. The fields are
 * written back when getValidationErrors finds them all valid; only changed values are stored.
 */
public class PreferencesPanel extends JPanel {

	private static final long serialVersionUID = 5826204476186921187L;

	private JTextField projectsDirectoryField;
	private JTextField emailField;
	private JSpinner threadsSpinner;
	private JSpinner fontSizeSpinner;
	/**
	 * Filled by addFormatRow in the order the rows are added; loadParameters and
	 * getValidationErrors both iterate it.
	 */
	private final List<FormatRow> formatRows = new ArrayList<FormatRow>();

	/** A number format: its name, preference key and default, its setter and its field. */
	private record FormatRow(String name, String key, String defaultPattern, Consumer<String> setter, JTextField field) {

		/**
		 * The raw pattern saved under the row's key, or the default when none is saved; used both
		 * to fill the field and to tell whether the user changed it.
		 */
		String storedPattern() {
			return ClusterFinderConfiguration.getPreferences().get(key, defaultPattern);
		}
	}

	private int row;

	public PreferencesPanel() {
		setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Only the field column takes extra width, so the labels and the Browse button keep their
		// natural size.
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0 };
		setLayout(gridBagLayout);

		projectsDirectoryField = addTextRow("Default projects folder");
		JButton browseButton = new JButton("Browse ...");
		browseButton.addActionListener(e -> chooseProjectsDirectory());
		GridBagConstraints gbc_browseButton = new GridBagConstraints();
		gbc_browseButton.insets = new Insets(0, 0, 5, 0);
		gbc_browseButton.gridx = 2;
		// addTextRow has already advanced row, so row - 1 puts the button beside the folder field.
		gbc_browseButton.gridy = row - 1;
		add(browseButton, gbc_browseButton);

		emailField = addTextRow("E-mail address");
		// Minimum 2, no upper bound, step 1; the initial 2 is replaced by the stored value when
		// loadParameters runs.
		threadsSpinner = addSpinnerRow("Maximal number of threads", new SpinnerNumberModel(2, 2, null, 1));
		// Starts at the configured default font size and allows any size from 1 up.
		fontSizeSpinner = addSpinnerRow("Font size", new SpinnerNumberModel(ClusterFinderConfiguration.FONT_SIZE_DEFAULT, 1, null, 1));

		// Each format row pairs its preference key and default pattern with the setter that
		// rebuilds that formatter.
		addFormatRow("m/z format", ClusterFinderConfiguration.MZ_FORMAT, ClusterFinderConfiguration.MZ_FORMAT_DEFAULT,
				ClusterFinderConfiguration::setMzFormat);
		addFormatRow("Retention time format", ClusterFinderConfiguration.RT_FORMAT, ClusterFinderConfiguration.RT_FORMAT_DEFAULT,
				ClusterFinderConfiguration::setRtFormat);
		addFormatRow("ppm format", ClusterFinderConfiguration.PPM_FORMAT, ClusterFinderConfiguration.PPM_FORMAT_DEFAULT,
				ClusterFinderConfiguration::setPpmFormat);
		addFormatRow("Intensity format", ClusterFinderConfiguration.INTENSITY_FORMAT, ClusterFinderConfiguration.INTENSITY_FORMAT_DEFAULT,
				ClusterFinderConfiguration::setIntensityFormat);
		addFormatRow("Spectrum intensity format", ClusterFinderConfiguration.SPECTRUM_INTENSITY_FORMAT,
				ClusterFinderConfiguration.SPECTRUM_INTENSITY_FORMAT_DEFAULT, ClusterFinderConfiguration::setSpectrumIntensityFormat);

		// The filler row takes the spare height, keeping the rows at the top.
		GridBagConstraints gbc_filler = new GridBagConstraints();
		gbc_filler.weighty = 1.0;
		gbc_filler.gridx = 0;
		gbc_filler.gridy = row;
		add(new JLabel(), gbc_filler);

		// Runs last, after every field exists, because it fills them all; the argument is ignored.
		loadParameters(null);
	}

	private JTextField addTextRow(String label) {
		JLabel lbl = new JLabel(label);
		GridBagConstraints gbc_lbl = new GridBagConstraints();
		gbc_lbl.anchor = GridBagConstraints.EAST;
		gbc_lbl.insets = new Insets(0, 0, 5, 5);
		gbc_lbl.gridx = 0;
		gbc_lbl.gridy = row;
		add(lbl, gbc_lbl);

		JTextField field = new JTextField(30);
		GridBagConstraints gbc_field = new GridBagConstraints();
		gbc_field.fill = GridBagConstraints.HORIZONTAL;
		gbc_field.insets = new Insets(0, 0, 5, 5);
		gbc_field.gridx = 1;
		gbc_field.gridy = row++;
		add(field, gbc_field);
		return field;
	}

	private JSpinner addSpinnerRow(String label, SpinnerNumberModel model) {
		JLabel lbl = new JLabel(label);
		GridBagConstraints gbc_lbl = new GridBagConstraints();
		gbc_lbl.anchor = GridBagConstraints.EAST;
		gbc_lbl.insets = new Insets(0, 0, 5, 5);
		gbc_lbl.gridx = 0;
		gbc_lbl.gridy = row;
		add(lbl, gbc_lbl);

		JSpinner spinner = new JSpinner(model);
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.anchor = GridBagConstraints.WEST;
		gbc_spinner.insets = new Insets(0, 0, 5, 5);
		gbc_spinner.gridx = 1;
		gbc_spinner.gridy = row++;
		add(spinner, gbc_spinner);
		return spinner;
	}

	private void addFormatRow(String name, String key, String defaultPattern, Consumer<String> setter) {
		// addTextRow runs first and takes the next grid row; its field is then bundled with the
		// row's name, key, default and setter.
		formatRows.add(new FormatRow(name, key, defaultPattern, setter, addTextRow(name + " (e.g. #.###)")));
	}

	private void chooseProjectsDirectory() {
		// Opens at the folder typed in the field; a chosen folder replaces the field text as an
		// absolute path but is stored only when validation passes.
		JFileChooser chooser = new JFileChooser(projectsDirectoryField.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Default projects folder");
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			projectsDirectoryField.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Shows the settings currently stored. The general settings are no parameter set, so the
	 * argument is not used; the preferences dialog passes null.
	 */
	public void loadParameters(ParameterSet parameters) {
		projectsDirectoryField.setText(ClusterFinderConfiguration.getDefaultProjectDirectory());
		emailField.setText(ClusterFinderConfiguration.getUserEmail());
		// Auto-boxed to Integer, the type getValidationErrors casts the spinner value back to.
		threadsSpinner.setValue(ClusterFinderConfiguration.getMaxThreadNumber());
		fontSizeSpinner.setValue(ClusterFinderConfiguration.getFontSize());
		for (FormatRow format : formatRows)
			format.field().setText(format.storedPattern());
	}

	/**
	 * Checks every field. An empty result means all are valid, and then the changed ones have been
	 * stored in ClusterFinderConfiguration; otherwise nothing is stored.
	 */
	public Collection<String> getValidationErrors() {
		Collection<String> errors = new ArrayList<String>();

		String projectsDirectory = projectsDirectoryField.getText().trim();
		// The folder must already exist; it is not created here.
		if (!new File(projectsDirectory).isDirectory())
			errors.add("Default projects folder \"" + projectsDirectory + "\" does not exist.");

		String email = emailField.getText().trim();
		// An empty address is accepted and is then stored as empty; anything else must pass the
		// commons-validator check.
		if (!email.isEmpty() && !EmailValidator.getInstance().isValid(email))
			errors.add("\"" + email + "\" is not a valid e-mail address.");

		for (FormatRow format : formatRows) {
			String pattern = format.field().getText().trim();
			try {
				// Building a DecimalFormat only tests the pattern and the instance is discarded; a
				// pattern with two decimal points such as "#.#.#" throws and is reported.
				new DecimalFormat(pattern);
			} catch (IllegalArgumentException e) {
				errors.add(format.name() + " \"" + pattern + "\" is not a valid number format.");
			}
		}
		// Every check runs before any write, so one bad field leaves all settings unchanged and
		// all errors are reported together.
		if (!errors.isEmpty())
			return errors;

		if (!projectsDirectory.equals(ClusterFinderConfiguration.getDefaultProjectDirectory()))
			ClusterFinderConfiguration.setDefaultProjectDirectory(new File(projectsDirectory).getAbsolutePath());
		if (!email.equals(ClusterFinderConfiguration.getUserEmail()))
			ClusterFinderConfiguration.setUserEmail(email);
		// The spinner models hold Integers, so the casts match; only a differing count or size is
		// stored.
		int threads = (Integer) threadsSpinner.getValue();
		if (threads != ClusterFinderConfiguration.getMaxThreadNumber())
			ClusterFinderConfiguration.setMaxThreadNumber(threads);
		int fontSize = (Integer) fontSizeSpinner.getValue();
		if (fontSize != ClusterFinderConfiguration.getFontSize())
			ClusterFinderConfiguration.setFontSize(fontSize);
		// The formatters are rebuilt only for changed patterns, since rebuilding drops the settings
		// ClusterFinderConfiguration.initialize() adds to them.
		for (FormatRow format : formatRows) {
			String pattern = format.field().getText().trim();
			// Compared with the stored pattern text, not the live formatter, so a field left as
			// loaded causes no rebuild.
			if (!pattern.equals(format.storedPattern()))
				format.setter().accept(pattern);
		}
		// Empty at this point, which tells the caller every value was accepted.
		return errors;
	}
}
