/*
 * Runs a modeless dialog for browsing and maintaining the chemical modification list held by
 * ChemicalModificationCache. Toolbar and menu actions arrive in actionPerformed as command names;
 * "new" and "edit" open the shared ModificationEditorDialog, and its save command comes back here,
 * where activeModification decides between creating and updating. Each change is written to the
 * cache or AdductRegistry and followed by an ADDUCT_LIST_CHANGED event. The dialog registers
 * itself as a database listener, so that event rebuilds the table through refreshTable.
 * baseDirectory seeds the file choosers for import and export and is kept in a Preferences node.
 */
package com.solleren.clusterfinder.gui.chemmod;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.ADD_NEGATIVE_LOSSES_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.CLOSE_MOD_EDITOR_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.DELETE_MODIFICATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EDIT_MODIFICATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EXPORT_MODIFICATIONS_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.IMPORT_MODIFICATIONS_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.NEW_MODIFICATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.SAVE_MODIFICATION_DATA_COMMAND;

import com.solleren.clusterfinder.adduct.population.AddNegativeLossesTask;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.enums.DatabaseEvent;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.database.AdductRegistry;
import com.solleren.clusterfinder.gui.events.DatabaseChangeEvent;
import com.solleren.clusterfinder.gui.events.DatabaseChangeListener;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.DirectoryUtils;
import com.solleren.clusterfinder.utils.ModificationFileIo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class ChemicalModificationEditor extends JDialog implements DatabaseChangeListener, PreferencesHandler, ActionListener {

	private static final long serialVersionUID = 198865814638486570L;

	public static final String IMPORT_BASE_DIR_KEY = "importBaseDir";
	public static final String PREFERENCES_NODE = "com.solleren.clusterfinder.ChemModEditorDialog";

	/**
	 * Static, so all instances share it; both loadPreferences and savePreferences reassign it to
	 * the same node before use.
	 */
	private static Preferences prefs;

	private ModificationTable adductTable;
	private JScrollPane	adductScrollPane;

	private ModificationToolBar toolBar;
	private ModificationEditorDialog modEditor;
	
	/**
	 * Null means a save creates a new modification; otherwise this is the object being edited, the
	 * same instance the table row holds. It is set when "edit" or "delete" picks a row and cleared
	 * after a successful save.
	 */
	private ChemicalModification activeModification;
	/**
	 * Starting folder for the export and import choosers: the database path at construction, then
	 * the parent folder of each imported file, or the stored value after loadPreferences.
	 */
	private File baseDirectory;
	private File exportFile;


	/**
	 * databasePath must not be null, since toFile is called on it. The dialog fills its table from
	 * the cache before it subscribes to database events, and hides rather than disposes on close
	 * so it can be shown again.
	 */
	public ChemicalModificationEditor(final Path databasePath) {
		super(ClusterFinderCore.getMainWindow(), "Chemical modifications editor");

		setModalityType(ModalityType.MODELESS);
		setSize(new Dimension(800,600));
		setPreferredSize(new Dimension(800,600));
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		toolBar = new ModificationToolBar(this);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		final ModificationMenuBar menubar = new ModificationMenuBar(this);
		getRootPane().setJMenuBar(menubar);

		adductTable = new ModificationTable();
		adductScrollPane = new JScrollPane();
		adductScrollPane.add(adductTable);
		adductScrollPane.setViewportView(adductTable);
		adductScrollPane.setPreferredSize(adductTable.getPreferredScrollableViewportSize());

		getContentPane().add(adductScrollPane, BorderLayout.CENTER);

		// A single editor instance is reused for both creating and editing; clear or
		// loadModification resets its fields each time it is opened.
		modEditor = new ModificationEditorDialog(this);

		activeModification = null;

		this.baseDirectory = databasePath.toFile();

		refreshTable();

		ClusterFinderCore.addListener(this);

		pack();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final String command = e.getActionCommand();

		if (command.equals(NEW_MODIFICATION_COMMAND.getName())) {
			// Clearing the active modification makes the editor's later save command go to
			// saveNewModification instead of saveEditedModification.
			activeModification = null;
			modEditor.setTitle("Create new modification");
			modEditor.clear();
			modEditor.setLocationRelativeTo(this);
			modEditor.setVisible(true);
		}

		if (command.equals(EDIT_MODIFICATION_COMMAND.getName())) {
			if (adductTable.getSelectedRow() > -1) {
				final ModificationTableModel tableModel = (ModificationTableModel) adductTable.getModel();
				final int columnIndex = tableModel.getColumnIndex("Name");
				// The selected view row is converted to a model index because the filter header
				// can sort and filter the view. The "Name" column holds the ChemicalModification
				// object itself, not just its name.
				activeModification = (ChemicalModification) tableModel.getValueAt(adductTable.convertRowIndexToModel(adductTable.getSelectedRow()), columnIndex);
				modEditor.setTitle("Edit " + activeModification.getName());
				modEditor.loadModification(activeModification);
				modEditor.setLocationRelativeTo(this);
				modEditor.setVisible(true);
			}
		}

		if (command.equals(DELETE_MODIFICATION_COMMAND.getName())) {
			deleteModification();
		}

		if (command.equals(IMPORT_MODIFICATIONS_COMMAND.getName())) {
			importModifications();
		}

		if (command.equals(EXPORT_MODIFICATIONS_COMMAND.getName())) {
			exportModifications();
		}

		if (command.equals(ADD_NEGATIVE_LOSSES_COMMAND.getName())) {
			MainWindow.getTaskManager().runTask(new AddNegativeLossesTask());
		}

		if (command.equals(CLOSE_MOD_EDITOR_COMMAND.getName()))
			modEditor.setVisible(false);

		if (command.equals(SAVE_MODIFICATION_DATA_COMMAND.getName())) {
			// The choice between create and update rests only on activeModification, which the
			// "new" and "edit" commands set just before the editor is shown.
			if (activeModification == null) {
				saveNewModification();
			} else {
				saveEditedModification();
			}
		}
	}

	/**
	 * When validation fails nothing is stored and the editor stays open, so the user can correct
	 * the entries shown in the warning.
	 */
	private void saveNewModification() {
		if (validateInput()) {
			ChemicalModification newMod = new ChemicalModification(modEditor.getModificationName(),
					modEditor.getModificationDescription(),
					modEditor.getCharge(),
					modEditor.getOligomericState(),
					0,
					modEditor.getModificationType());
			newMod.setAddedGroup(modEditor.getAddedGroup());
			newMod.setRemovedGroup(modEditor.getRemovedGroup());
			newMod.finalizeModification();

			// Adducts keep the mass correction given to the constructor (0 here). Every other type
			// takes the nominal mass correction that the object reports after
			// finalizeModification.
			if (!modEditor.getModificationType().equals(ModificationType.ADDUCT))
				newMod.setMassCorrection(newMod.getNominalMassCorrection());

			// A failure from the cache is only printed; no event is fired, and the editor still
			// closes below.
			try {
				ChemicalModificationCache.addModification(newMod);
				ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
			} catch (Exception e) {
				e.printStackTrace();
			}

			activeModification = null;
			modEditor.setVisible(false);
		}
	}

	/**
	 * Deleting needs a selected row. It removes the modification from the cache, then from every
	 * library spectrum that has one, then from the table model, and finally fires the change event
	 * so other views refresh.
	 */
	private void deleteModification() {
		if (adductTable.getSelectedRow() > -1) {
			final ModificationTableModel tableModel = (ModificationTableModel) adductTable.getModel();
			final int columnIndex = tableModel.getColumnIndex("Name");
			final int rowIndex = adductTable.convertRowIndexToModel(adductTable.getSelectedRow());
			activeModification = (ChemicalModification) tableModel.getValueAt(rowIndex, columnIndex);
			// Any answer other than Yes leaves the cache, the libraries and the table untouched.
			final int opt = MessageDialogs.showConfirmDialog("Delete selected modification?\n(NO UNDO!)", this);
			if (opt == JOptionPane.YES_OPTION) {

				ChemicalModificationCache.removeModification(activeModification);

				// remove this modification from all library spectra:
				for (final CompoundLibrary db : ClusterFinderCore.getCompoundLibraries())
					for (final LibraryMsFeature p : db.getFeatures())
						if (p.getLibrarySpectrum() != null)
							p.getLibrarySpectrum().removeAdduct(activeModification);

				tableModel.removeRow(rowIndex);
				ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
			}
		}
	}

	/**
	 * The selected object is changed in place, so the table and the cache see the new values at
	 * once. The old name is captured first because both the cache update and the library rename
	 * look the modification up by that name.
	 */
	private void saveEditedModification() {
		if (validateInput()) {
			final String oldName = activeModification.getName();
			activeModification.setName(modEditor.getModificationName());
			activeModification.setDescription(modEditor.getModificationDescription());
			activeModification.setAddedGroup(modEditor.getAddedGroup());
			activeModification.setRemovedGroup(modEditor.getRemovedGroup());
			activeModification.setCharge(modEditor.getCharge());
			activeModification.setOligomericState(modEditor.getOligomericState());
			activeModification.setModificationType(modEditor.getModificationType());
			activeModification.finalizeModification();
			
			if (!modEditor.getModificationType().equals(ModificationType.ADDUCT))
				activeModification.setMassCorrection(activeModification.getNominalMassCorrection());

			try {
				ChemicalModificationCache.updateModification(oldName, activeModification);
				// The rename test runs after the cache update. Only a changed name triggers
				// AdductRegistry.renameModifications, which returns how many library records now
				// carry the new name.
				final boolean isRenamed = !oldName.equals(activeModification.getName());

				if (isRenamed) {
					final int count = AdductRegistry.renameModifications(oldName, activeModification.getName());
					System.out.println(
					  "Renamed modification '" + oldName + "' \u00e2\u2020\u2019 '" +
					  activeModification.getName() + "': " +
					  count + " library record(s) updated."
					);
				}

				ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
			} catch (Exception e) {
				e.printStackTrace();
				MessageDialogs.showWarningMessage("Failed to save modification changes:\n" + e.getMessage());
				// The edited object was already changed in place, so the cache is rebuilt from
				// the stored data to keep the two consistent.
				try {
					ChemicalModificationCache.populateDataLists();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The event is fired on failure too, so the table redraws from the rebuilt cache
				// rather than from the object edited in place.
				ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
			}

			activeModification = null;
			modEditor.setVisible(false);
		}
	}

	/**
	 * The save dialog opens in baseDirectory with a suggested name of "CHEMICAL_MODIFICATIONS", a
	 * timestamp in the configured file format, and the TSV extension. Write errors are only
	 * printed.
	 */
	private void exportModifications() {
		final DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setMultiSelectionEnabled(false);
		directoryChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		directoryChooser.setDialogTitle("Save modificationd to file:");
		directoryChooser.setApproveButtonText("Save modifications");
		directoryChooser.setCurrentDirectory(baseDirectory);

		final DateFormat dateFormat = ClusterFinderConfiguration.getFileTimeStampFormat();
		final Date date = new Date();

		final Path suggestedFileName = Paths.get(baseDirectory.getAbsolutePath(),
				"CHEMICAL_MODIFICATIONS" + dateFormat.format(date) + "." + MsLibraryFormat.TSV.getFileExtension());
		directoryChooser.setSelectedFile(suggestedFileName.toFile());
		final int ret = directoryChooser.showSaveDialog(this);

		if(ret == JFileChooser.APPROVE_OPTION) {

			File newLibraryFile = directoryChooser.getSelectedFile();

			// make sure file has proper extension
			if (!FilenameUtils.getExtension(newLibraryFile.getName()).equalsIgnoreCase(
					MsLibraryFormat.TSV.getFileExtension()))
				newLibraryFile = DirectoryUtils.changeExtension(newLibraryFile, MsLibraryFormat.TSV.getFileExtension());

			try {
				ModificationFileIo.writeModifications(newLibraryFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void importModifications() {
		// Any answer other than Yes, including closing the confirmation dialog, cancels the import.
		final int opt = MessageDialogs.showConfirmDialog("Do you want to replace current chemical modifications database?\n(Please back up the current list first)", this);
		if (opt != JOptionPane.YES_OPTION)
			return;

		// Only files with the TSV extension are offered, because the accept-all filter is turned
		// off.
		final DirectoryChooser directoryChooser = new DirectoryChooser(baseDirectory);
		directoryChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		directoryChooser.setMultiSelectionEnabled(false);
		directoryChooser.setAcceptAllFileFilterUsed(false);
		directoryChooser.setFileFilter(new FileNameExtensionFilter("Text files (TAB-separated)",
				MsLibraryFormat.TSV.getFileExtension()));

		int option = directoryChooser.showOpenDialog(this);
		File file = null;
		if (option == JFileChooser.APPROVE_OPTION) {
			file = directoryChooser.getSelectedFile();
			// The chosen file's folder becomes the new base directory and is stored right away,
			// before the file is read, so it is kept even if the read fails.
			baseDirectory = directoryChooser.getSelectedFile().getParentFile();
			savePreferences();
		}
		
		if (file == null)
			return;
		
		// Starting from an empty list means a read that throws IOException leaves nothing to
		// import, and the update below is skipped.
		Collection<ChemicalModification> mods = new ArrayList<ChemicalModification>();
		
		try {
			mods = ModificationFileIo.readModifications(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (!mods.isEmpty()) {
			// The registry is updated first, then the cache is rebuilt from the stored data, then
			// the event refreshes the table. A failure in either step is printed, and the next
			// step still runs.
			try {
				AdductRegistry.updateAdducts(mods);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				ChemicalModificationCache.populateDataLists();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);

		}
	}

	/**
	 * Replaces every table row with the cache's current collection, then resizes the scroll pane
	 * to the table's new preferred viewport.
	 */
	public void refreshTable() {
		adductTable.setModifications(ChemicalModificationCache.getChemicalModifications());
		adductScrollPane.setPreferredSize(adductTable.getPreferredScrollableViewportSize());
	}

	/**
	 * All checks run and every failure is collected, so the user sees all problems in one warning
	 * joined by newlines. The method returns true only when no check failed.
	 */
	private boolean validateInput() {
		boolean ok = true;
		String warning = "";
		final ArrayList<String> warnings = new ArrayList<String>();
		IMolecularFormula addedGroup = null;
		IMolecularFormula removedGroup = null;
		if (modEditor.getModificationName().isEmpty()) {
			warnings.add("Please specify a name for modification!");
			ok = false;
		}
		// An empty formula field is allowed and skips the check. A non-empty one must parse with
		// CDK and yield a major isotope mass; any exception marks it invalid. The parsed formulas
		// themselves are not used further.
		if (!modEditor.getAddedGroup().isEmpty()) {
			try {
				addedGroup = MolecularFormulaManipulator.getMolecularFormula(modEditor.getAddedGroup(), DefaultChemObjectBuilder.getInstance());
				MolecularFormulaManipulator.getMajorIsotopeMass(addedGroup);
			} catch (final Exception e) {
				warnings.add("Added group formula invalid!");
				ok = false;
			}
		}
		if (!modEditor.getRemovedGroup().isEmpty()) {
			try {
				removedGroup = MolecularFormulaManipulator.getMolecularFormula(modEditor.getRemovedGroup(), DefaultChemObjectBuilder.getInstance());
				MolecularFormulaManipulator.getMajorIsotopeMass(removedGroup);
			} catch (final Exception e) {
				warnings.add("Removed group formula invalid!");
				ok = false;
			}
		}
		// The duplicate-name check applies to new modifications and to renames. When editing,
		// keeping the modification's own name is allowed.
		if (ChemicalModificationCache.getModificationByExactName(modEditor.getModificationName()) != null
				&& (activeModification == null || !modEditor.getModificationName().equals(activeModification.getName()))) {
			warnings.add("Modification with this name already exists, please choose a different name!");
			ok = false;
		}
		
		if (modEditor.getModificationType() == null) {
			warnings.add("Please select the type of modification!");
			ok = false;
		} else {
			// Charge rules by type: ADDUCT and COMPOSITE need a nonzero charge, LOSS and REPEAT
			// need zero, and other types accept any charge. For example, a LOSS with charge 1
			// fails here. A missing type skips these checks.
			if ((modEditor.getModificationType().equals(ModificationType.ADDUCT) || modEditor.getModificationType().equals(ModificationType.COMPOSITE)) && modEditor.getCharge() == 0) {
				warnings.add("Adduct and composite modifications can not have zero charge!");
				ok = false;
			}
			
			if ((modEditor.getModificationType().equals(ModificationType.LOSS) || modEditor.getModificationType().equals(ModificationType.REPEAT)) && modEditor.getCharge() != 0) {
				warnings.add("Modifications of the type \"Loss\" and \"Repeat\"  must have zero charge!");
				ok = false;
			}
		}
		
		if (!ok) {
			warning = StringUtils.join(warnings, "\n");
			MessageDialogs.showWarningMessage(warning);
		}

		return ok;
	}

	@Override
	public void loadPreferences() {
		prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		baseDirectory = new File(prefs.get(IMPORT_BASE_DIR_KEY, 
				ClusterFinderConfiguration.getDefaultProjectDirectory()));
	}

	@Override
	public void savePreferences() {
		prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		prefs.put(IMPORT_BASE_DIR_KEY, baseDirectory.getAbsolutePath());
		
	}

	@Override
	public void databaseChanged(final DatabaseChangeEvent event) {
		// Only ADDUCT_LIST_CHANGED triggers a refresh; every other database event is ignored.
		if (event.getDatabaseEvent().equals(DatabaseEvent.ADDUCT_LIST_CHANGED)) {
			refreshTable();
		}
	}
}
