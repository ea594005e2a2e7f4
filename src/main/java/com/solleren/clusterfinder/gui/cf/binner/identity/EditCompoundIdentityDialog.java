/*
 * Modal dialog for changing a feature bin's compound identity. loadBin fills the name, formula,
 * charge, mass error and structure from the bin's primary identity. A database lookup opened from
 * here can then replace that identity, but only once the pick passes the mass and carbon checks.
 * Save is reported to the listener given to the constructor, and the getters expose the edited
 * name, chosen adduct and identity. Cancel and Escape only dispose the dialog. loadBin must run
 * before a lookup, because the lookup and validation both read activeBin.
 */
package com.solleren.clusterfinder.gui.cf.binner.identity;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ModificationSelector;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class EditCompoundIdentityDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 5208012717374706927L;
	private static final Icon editIcon = SwingComponents.loadSizedIcon("editLibraryFeature", 32);
	private JTextField compoundNameTextField;
	private StructureView structurePanel;
	private ModificationSelector chemicalModificationSelector;
	/**
	 * Set by loadBin. openDatabaseLookup and validateSelectedCompound read its monoisotopic m/z,
	 * and validation also reads its carbon count.
	 */
	private IROAFeatureBin activeBin;
	private JButton saveButton;
	private JButton databaseLookupButton;

	private JButton editNameButton;

	private JLabel molFormulaLabel;
	private JLabel chargeValueLabel;

	/**
	 * Rebuilt on every lookup, and applySelectedCompound reads the pick from the most recent one;
	 * it stays null until a lookup has been opened.
	 */
	private BinIdentityEditorDialog databaseCompoundLookupDialog;
	private final Path configDir;
	private JLabel lblMassError;
	private JLabel massErrorValueLabel;
	/**
	 * Starts as the primary identity's compound from loadBin and changes only through
	 * applySelectedCompound. The name field can be edited on its own, so getCompoundName may
	 * differ from this identity's name.
	 */
	private CompoundIdentity selectedIdentity;
	private IIsotope carbon;

	public EditCompoundIdentityDialog (ActionListener bal, Path configDir) {

		this.configDir = configDir;

		setPreferredSize(new Dimension(640, 480));

		setTitle("Edit compound identity");
		setModal(true);
		setIconImage(((ImageIcon)editIcon).getImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(new Dimension(640, 480));

		this.getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		// Columns 1 and 3, which hold the formula and charge values, share the extra width. Row 3,
		// which holds the adduct selector, structure and lookup button, takes all the extra
		// height.
		GridBagLayout gbl_mainPanel = new GridBagLayout();
		gbl_mainPanel.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gbl_mainPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_mainPanel.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_mainPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		mainPanel.setLayout(gbl_mainPanel);

		JLabel lblName = new JLabel("Name ");
		GridBagConstraints gbc_lblName = new GridBagConstraints();
		gbc_lblName.anchor = GridBagConstraints.EAST;
		gbc_lblName.insets = new Insets(0, 0, 5, 5);
		gbc_lblName.gridx = 0;
		gbc_lblName.gridy = 0;
		mainPanel.add(lblName, gbc_lblName);

		compoundNameTextField = new JTextField();
		SwingComponents.applyFontAndColor((Component) compoundNameTextField, (Color) null, Font.BOLD);
		// Starts read-only. The Edit button toggles editability through the UNLOCK and LOCK
		// commands handled in actionPerformed.
		compoundNameTextField.setEditable(false);
		GridBagConstraints gbc_compoundNameTextField = new GridBagConstraints();
		gbc_compoundNameTextField.gridwidth = 3;
		gbc_compoundNameTextField.insets = new Insets(0, 0, 5, 5);
		gbc_compoundNameTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_compoundNameTextField.gridx = 1;
		gbc_compoundNameTextField.gridy = 0;
		mainPanel.add(compoundNameTextField, gbc_compoundNameTextField);
		compoundNameTextField.setColumns(10);

		editNameButton = new JButton("Edit");
		editNameButton.setActionCommand(ClusterFinderCommand.UNLOCK_BIN_NAME_EDITOR_COMMAND.getName());
		editNameButton.addActionListener(this);
		GridBagConstraints gbc_navigateButton = new GridBagConstraints();
		gbc_navigateButton.insets = new Insets(0, 0, 5, 0);
		gbc_navigateButton.gridx = 4;
		gbc_navigateButton.gridy = 0;
		mainPanel.add(editNameButton, gbc_navigateButton);

		JLabel lblFormula = new JLabel("Formula");
		GridBagConstraints gbc_lblFormula = new GridBagConstraints();
		gbc_lblFormula.anchor = GridBagConstraints.EAST;
		gbc_lblFormula.insets = new Insets(0, 0, 5, 5);
		gbc_lblFormula.gridx = 0;
		gbc_lblFormula.gridy = 1;
		mainPanel.add(lblFormula, gbc_lblFormula);

		molFormulaLabel = new JLabel("");
		SwingComponents.applyFontAndColor((Component) molFormulaLabel, (Color) null, Font.BOLD);
		GridBagConstraints gbc_molFormulaLabel = new GridBagConstraints();
		gbc_molFormulaLabel.anchor = GridBagConstraints.WEST;
		gbc_molFormulaLabel.insets = new Insets(0, 0, 5, 5);
		gbc_molFormulaLabel.gridx = 1;
		gbc_molFormulaLabel.gridy = 1;
		mainPanel.add(molFormulaLabel, gbc_molFormulaLabel);

		JLabel lblCharge = new JLabel("Charge");
		GridBagConstraints gbc_lblCharge = new GridBagConstraints();
		gbc_lblCharge.anchor = GridBagConstraints.EAST;
		gbc_lblCharge.insets = new Insets(0, 0, 5, 5);
		gbc_lblCharge.gridx = 2;
		gbc_lblCharge.gridy = 1;
		mainPanel.add(lblCharge, gbc_lblCharge);

		chargeValueLabel = new JLabel("");
		SwingComponents.applyFontAndColor((Component) chargeValueLabel, (Color) null, Font.BOLD);
		GridBagConstraints gbc_chargeValueLabel = new GridBagConstraints();
		gbc_chargeValueLabel.anchor = GridBagConstraints.WEST;
		gbc_chargeValueLabel.insets = new Insets(0, 0, 5, 5);
		gbc_chargeValueLabel.gridx = 3;
		gbc_chargeValueLabel.gridy = 1;
		mainPanel.add(chargeValueLabel, gbc_chargeValueLabel);

		lblMassError = new JLabel("Mass error, ppm ");
		GridBagConstraints gbc_lblMassError = new GridBagConstraints();
		gbc_lblMassError.insets = new Insets(0, 0, 5, 5);
		gbc_lblMassError.gridx = 0;
		gbc_lblMassError.gridy = 2;
		mainPanel.add(lblMassError, gbc_lblMassError);

		massErrorValueLabel = new JLabel("");
		SwingComponents.applyFontAndColor(massErrorValueLabel, Color.BLUE, Font.BOLD);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 2;
		mainPanel.add(massErrorValueLabel, gbc_lblNewLabel);

		JPanel structurePanelWithAdducts = new JPanel();
		GridBagConstraints gbc_structurePanelWithAdducts = new GridBagConstraints();
		gbc_structurePanelWithAdducts.gridwidth = 5;
		gbc_structurePanelWithAdducts.fill = GridBagConstraints.BOTH;
		gbc_structurePanelWithAdducts.gridx = 0;
		gbc_structurePanelWithAdducts.gridy = 3;
		mainPanel.add(structurePanelWithAdducts, gbc_structurePanelWithAdducts);
		structurePanelWithAdducts.setLayout(new BorderLayout(0, 0));

		chemicalModificationSelector = new ModificationSelector();
		structurePanelWithAdducts.add(chemicalModificationSelector, BorderLayout.NORTH);

		structurePanel = new StructureView();
		// StructureView is embedded through its content pane rather than added as a component
		// itself.
		structurePanelWithAdducts.add(structurePanel.getContentPane(), BorderLayout.CENTER);

		databaseLookupButton = new JButton("Lookup compound in the database");
		databaseLookupButton.setActionCommand(ClusterFinderCommand.SHOW_DATABASE_SEARCH_COMMAND.getName());
		databaseLookupButton.addActionListener(this);
		structurePanelWithAdducts.add(databaseLookupButton, BorderLayout.SOUTH);

		JPanel panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(panel, BorderLayout.SOUTH);

		// Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape cancels even while a text
		// field has focus.
		KeyStroke escStroke = KeyStroke.getKeyStroke((char) KeyEvent.VK_ESCAPE, 0);

		ActionListener cancelAction = new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				EditCompoundIdentityDialog.this.dispose();
			}};

		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(cancelAction);
		panel.add(btnCancel);

		saveButton = new JButton("Save changes");
		saveButton.setActionCommand(ClusterFinderCommand.SAVE_BIN_IDENTIFICATION_CHANGES.getName());

		// Save is sent to the outside listener, not to this dialog's actionPerformed, so handling
		// the saved values and closing the dialog are left to that listener. As the default
		// button, Save also fires on Enter.
		saveButton.addActionListener(bal);
		panel.add(saveButton);
		this.getRootPane().setDefaultButton(saveButton);

		SwingUtilities.getRootPane(saveButton).registerKeyboardAction(cancelAction, escStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		this.pack();
	}

	/**
	 * Expects the bin to have a primary identity that carries a compound identity. When a formula
	 * is present, its major-isotope mass plus the charge-derived adduct gives an m/z, which is
	 * compared with the bin's monoisotopic m/z.
	 */
	public void loadBin(IROAFeatureBin bin) {
		activeBin = bin;


		MsFeatureIdentity currentIdentity = activeBin.getPrimaryIdentity();

		selectedIdentity = currentIdentity.getCompoundIdentity();
		compoundNameTextField.setText(currentIdentity.getCompoundIdentity().getName());

		// Stays 0 when the compound has no formula, which skips the error calculation and shows 0
		// ppm.
		double uncoutedMass = 0;
		if (currentIdentity.getCompoundIdentity().getFormula()!=null) {

			molFormulaLabel.setText(currentIdentity.getCompoundIdentity().getFormula());
			IMolecularFormula molFormula = MolecularFormulaManipulator.getMajorIsotopeMolecularFormula(currentIdentity.getCompoundIdentity().getFormula(), DefaultChemObjectBuilder.getInstance());

			uncoutedMass = MolecularFormulaManipulator.getMajorIsotopeMass(molFormula);
		}

		chargeValueLabel.setText(Integer.toString(activeBin.getCharge()));

		// The adduct is chosen from the bin's charge alone, and the same adduct is preselected in
		// the selector below.
		ChemicalModification topDetectedAdduct = ChemicalModificationCache.getModificationByCharge(activeBin.getCharge());

		if (currentIdentity.getTopAdductMatch()!=null) {
			currentIdentity.getTopAdductMatch().getLibraryMatch();
		}

		double ppmError = 0;
		// The error is computed in m/z space from the formula mass plus topDetectedAdduct, the
		// adduct that setAdduct applies below.
		if (uncoutedMass>0) {

			double recalculatedMz = SpectrumUtils.toMz(uncoutedMass, topDetectedAdduct);
			ppmError = SpectrumUtils.ppmError(activeBin.getMonoisotopicMz(), recalculatedMz);
		}

		massErrorValueLabel.setText(ClusterFinderConfiguration.getPpmFormat().format(ppmError));

		// Once selection is enabled the user may pick another adduct. Later lookups and validation
		// read the selector's current choice, not topDetectedAdduct.
		chemicalModificationSelector.setAdduct(topDetectedAdduct);
		chemicalModificationSelector.setSelectionEnabled(true);

		// The structure is drawn only when the compound has SMILES.
		if (currentIdentity.getCompoundIdentity().getSmiles() !=null)
			structurePanel.depictSmiles(currentIdentity.getCompoundIdentity().getSmiles());
	}
	public ChemicalModification getSelectedModification() {
		return chemicalModificationSelector.getSelectedModification();
	}

	public String getCompoundName() {
		// Trimmed, so surrounding spaces typed while the field was unlocked are dropped; an
		// emptied field yields an empty string.
		return compoundNameTextField.getText().trim();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// The checks are separate ifs. The event keeps the command it was fired with, so switching
		// the button's command in the unlock branch does not also run the lock branch on the same
		// click.
		if  (e.getActionCommand().equals(ClusterFinderCommand.SHOW_DATABASE_SEARCH_COMMAND.getName())) {
			openDatabaseLookup();
		}

		if  (e.getActionCommand().equals(ClusterFinderCommand.UNLOCK_BIN_NAME_EDITOR_COMMAND.getName())) {
			compoundNameTextField.setEditable(true);
			editNameButton.setActionCommand(ClusterFinderCommand.LOCK_BIN_NAME_EDITOR_COMMAND.getName());
			editNameButton.setText("Lock");
		}


		if  (e.getActionCommand().equals(ClusterFinderCommand.LOCK_BIN_NAME_EDITOR_COMMAND.getName())) {
			compoundNameTextField.setEditable(false);
			editNameButton.setActionCommand(ClusterFinderCommand.UNLOCK_BIN_NAME_EDITOR_COMMAND.getName());
			editNameButton.setText("Edit");

		}


		// No button in this dialog carries this command; the lookup dialog is built with this
		// dialog as its first argument.
		if  (e.getActionCommand().equals(ClusterFinderCommand.ASIGN_SELECTED_COMPOUND_COMMAND.getName())) {
			applySelectedCompound();
		}
	}

	/**
	 * selectedIdentity is overwritten before validation; a rejected pick restores the previous
	 * identity, matching the fields that keep showing it.
	 */
	private void applySelectedCompound() {
		CompoundIdentity previousIdentity = selectedIdentity;
		selectedIdentity = databaseCompoundLookupDialog.getSelectedCompoundIdentity();

		if (selectedIdentity==null)
			return;

		// On success the mass error is recomputed with the selected adduct, and the name, formula
		// and structure switch to the pick. The old structure is cleared first, so a pick without
		// SMILES shows no structure.
		if (validateSelectedCompound()) {

			// As in loadBin, the comparison runs in m/z space: the exact neutral mass plus the
			// selected adduct is compared to the observed monoisotopic m/z.
			double neutralMass = selectedIdentity.getExactMass();
			double recalculatedMz = SpectrumUtils.toMz(neutralMass, chemicalModificationSelector.getSelectedModification());
			double ppmError = SpectrumUtils.ppmError(activeBin.getMonoisotopicMz(), recalculatedMz);

			massErrorValueLabel.setText(ClusterFinderConfiguration.getPpmFormat().format(ppmError));
			compoundNameTextField.setText(selectedIdentity.getName());
			molFormulaLabel.setText(selectedIdentity.getFormula());
			structurePanel.clearStructure();

			if (selectedIdentity.getSmiles()!=null) {
				structurePanel.depictSmiles(selectedIdentity.getSmiles());
			}
		} else {
			selectedIdentity = previousIdentity;
		}
	}

	/**
	 * Runs three checks in order and shows an error dialog for the first one that fails. The
	 * checks are a mass error over 100 ppm, a formula and adduct that cannot be combined, and a
	 * carbon count after modification that differs from the bin's. For example, a combination with
	 * 7 carbons against a bin expecting 6 is rejected with "contains 7 carbons instead of 6".
	 * Requires selectedIdentity, activeBin and a selected adduct.
	 */
	public boolean validateSelectedCompound() {
		double neutralMass = selectedIdentity.getExactMass();
		double recalculatedMz = SpectrumUtils.toMz(neutralMass, chemicalModificationSelector.getSelectedModification());
		double ppmError = SpectrumUtils.ppmError(activeBin.getMonoisotopicMz(), recalculatedMz);

		// A mass error of exactly 100 ppm still passes; only larger values are rejected.
		if (ppmError>100) {

			String message = "Mass error comparative to existing ID " + ClusterFinderConfiguration.getPpmFormat().format(ppmError) + " ppm!";

			MessageDialogs.showErrorMessage(message,this);
			return false;
		}
		
		// -1 means the formula and adduct cannot be combined
		int carbons = FormulaUtils2.getCarbonCountAfterModification(selectedIdentity.getFormula(), chemicalModificationSelector.getSelectedModification());
		if (carbons == -1) {
			String message = "Selected  molecular formula and adduct are incompatible!";
			MessageDialogs.showErrorMessage(message,this);
			return false;
		}

		// The bin's carbon count is fixed, so any mismatch rejects the pick, even when its mass
		// error is small.
		if (carbons!=activeBin.getNumberOfCarbons()) {


			String message = "Selected combination of molecular formula and adduct contains " + Integer.toString(carbons) + " carbons instead of " +  Integer.toString(activeBin.getNumberOfCarbons())  +" in the original Bin!" ;


			MessageDialogs.showErrorMessage(message,this);
			return false;
		}

		return true;
	}

	/**
	 * The search mass is the neutral mass left after removing the currently selected adduct from
	 * the bin's monoisotopic m/z. Changing the adduct before opening the lookup therefore changes
	 * the mass searched.
	 */
	private void openDatabaseLookup() {

		databaseCompoundLookupDialog = new BinIdentityEditorDialog(this, configDir);

		double neutralMass = SpectrumUtils.toNeutralMass(activeBin.getMonoisotopicMz(), chemicalModificationSelector.getSelectedModification());

		// Only the neutral mass is handed over; the adduct used to derive it is read again from
		// the selector when the pick is validated.
		databaseCompoundLookupDialog.setSearchMass(neutralMass);

		databaseCompoundLookupDialog.setLocationRelativeTo(this);
		databaseCompoundLookupDialog.setVisible(true);
	}

	/**
	 * Null until loadBin has run.
	 */
	public IROAFeatureBin getActiveBin() {
		return activeBin;
	}

	public CompoundIdentity getSelectedIdentity() {
		return selectedIdentity;
	}

}
