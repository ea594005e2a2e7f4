package com.solleren.clusterfinder.gui.mslib.library;

import static com.solleren.clusterfinder.gui.dialogs.FormRows.addRow;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.LibraryImportRules;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Creates a new library (no library given) or edits the name and description of an existing one;
 * either way entries can be imported from a library file. Save sends CREATE_NEW_LIBRARY_COMMAND
 * or EDIT_MS_LIBRARY_INFO_COMMAND to the library panel, which validates the input and reads it
 * back through the getters.
 */
public class LibraryEditorDialog extends JDialog {

	/**
	 * pack() at the end resizes the window to its preferred size, so the preferred size is what
	 * sets the 550 x 380 window.
	 */
	private static final long serialVersionUID = 3176245719046412233L;
	private static final Icon NEW_LIBRARY_ICON = SwingComponents.loadSizedIcon("newlibrary", 32);
	private static final Icon EDIT_LIBRARY_ICON = SwingComponents.loadSizedIcon("editLibrary", 32);

	private final CompoundLibrary library;
	private JTextField nameTextField;
	private JTextField descriptionTextField;
	private JComboBox<Polarity> polarityComboBox;
	private JComboBox<MsLibraryType> typeComboBox;
	private JTextField importFileTextField;
	private JCheckBox importTandemSpectraCheckBox;
	private JCheckBox importRetentionTimesCheckBox;
	private JComboBox<LibraryImportRules> importRulesComboBox;
	private File baseDirectory;

	/**
	 * @param library the library to edit, or null to create a new one
	 */
	public LibraryEditorDialog(ActionListener commandListener, CompoundLibrary library) {
		this.library = library;
		// The Browse chooser starts here. chooseImportFile moves it to the folder of the last
		// chosen file.
		baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory());

		// A null library selects the new-library icon, title and save command. Any other value
		// selects the edit variants.
		Icon icon = library == null ? NEW_LIBRARY_ICON : EDIT_LIBRARY_ICON;
		if (icon instanceof ImageIcon)
			setIconImage(((ImageIcon) icon).getImage());
		setTitle(library == null ? "Create new library" : "Edit library \"" + library.getLibraryName() + "\"");
		setPreferredSize(new Dimension(550, 380));
		setSize(new Dimension(550, 380));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel dataPanel = new JPanel(new GridBagLayout());
		dataPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(dataPanel, BorderLayout.CENTER);

		nameTextField = new JTextField();
		addRow(dataPanel, 0, "Name", nameTextField);
		descriptionTextField = new JTextField();
		addRow(dataPanel, 1, "Description", descriptionTextField);
		// Only Positive and Negative are offered, whatever other values Polarity has.
		polarityComboBox = new JComboBox<Polarity>(new Polarity[] { Polarity.Positive, Polarity.Negative });
		addRow(dataPanel, 2, "Polarity", polarityComboBox);
		typeComboBox = new JComboBox<MsLibraryType>(MsLibraryType.values());
		addRow(dataPanel, 3, "Library type", typeComboBox);

		JPanel importPanel = new JPanel(new GridBagLayout());
		importPanel.setBorder(new TitledBorder(null, "Import entries from file (optional)", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		GridBagConstraints gbcImport = new GridBagConstraints();
		gbcImport.fill = GridBagConstraints.BOTH;
		gbcImport.gridwidth = 2;
		gbcImport.gridx = 0;
		gbcImport.gridy = 4;
		// The import box spans both columns of row 4, below the four form rows 0 to 3.
		dataPanel.add(importPanel, gbcImport);

		JPanel filePanel = new JPanel(new BorderLayout(5, 0));
		importFileTextField = new JTextField();
		filePanel.add(importFileTextField, BorderLayout.CENTER);
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(e -> chooseImportFile());
		filePanel.add(browseButton, BorderLayout.EAST);
		addRow(importPanel, 0, "Library file", filePanel);

		// Both import options start checked.
		importTandemSpectraCheckBox = new JCheckBox("Import MS/MS spectra", true);
		addRow(importPanel, 1, "", importTandemSpectraCheckBox);
		importRetentionTimesCheckBox = new JCheckBox("Import retention times", true);
		addRow(importPanel, 2, "", importRetentionTimesCheckBox);
		importRulesComboBox = new JComboBox<LibraryImportRules>(LibraryImportRules.values());
		addRow(importPanel, 3, "Existing entries", importRulesComboBox);

		if (library == null) {
			// Nothing is preselected, so the panel can ask for a polarity and a type. A new library
			// has no entries to replace.
			polarityComboBox.setSelectedIndex(-1);
			typeComboBox.setSelectedIndex(-1);
			importRulesComboBox.setSelectedItem(LibraryImportRules.APPEND);
			importRulesComboBox.setEnabled(false);
		} else {
			nameTextField.setText(library.getLibraryName());
			descriptionTextField.setText(library.getLibraryDescription());
			polarityComboBox.setSelectedItem(library.getPolarity());
			typeComboBox.setSelectedItem(library.getLibraryType());
			// Polarity and type describe the stored entries and are fixed once the library exists.
			polarityComboBox.setEnabled(false);
			typeComboBox.setEnabled(false);
		}

		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		ActionListener cancelListener = e -> dispose();
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(cancelListener);
		buttonPane.add(cancelButton);

		ClusterFinderCommand saveCommand = library == null
				? ClusterFinderCommand.CREATE_NEW_LIBRARY_COMMAND : ClusterFinderCommand.EDIT_MS_LIBRARY_INFO_COMMAND;
		JButton saveButton = new JButton(saveCommand.getName());
		saveButton.setActionCommand(saveCommand.getName());
		saveButton.addActionListener(commandListener);
		buttonPane.add(saveButton);

		getRootPane().registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter triggers the save button. Escape only disposes the dialog.
		getRootPane().setDefaultButton(saveButton);
		pack();
	}

	/**
	 * Picks a single MSP file. Cancelling the chooser leaves the path and the start folder
	 * unchanged.
	 */
	private void chooseImportFile() {
		DirectoryChooser chooser = new DirectoryChooser(baseDirectory);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		// With the accept-all filter off, the chooser lists only MSP files.
		chooser.setAcceptAllFileFilterUsed(false);
		// The importer reads the MSP records the library export writes.
		chooser.setFileFilter(new FileNameExtensionFilter(MsLibraryFormat.MSP.getName(),
				MsLibraryFormat.MSP.getFileExtension()));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			baseDirectory = chooser.getSelectedFile().getParentFile();
			// Only the text field holds the choice. A typed path counts the same as a browsed one.
			importFileTextField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * The library being edited, null when a new one is created.
	 */
	public CompoundLibrary getLibrary() {
		return library;
	}

	public String getLibraryName() {
		// Trimmed, so a name of only spaces comes back as an empty string.
		return nameTextField.getText().trim();
	}

	public String getLibraryDescription() {
		return descriptionTextField.getText().trim();
	}

	/**
	 * Null until a polarity is chosen.
	 */
	public Polarity getPolarity() {
		return (Polarity) polarityComboBox.getSelectedItem();
	}

	/**
	 * Null until a type is chosen.
	 */
	public MsLibraryType getLibraryType() {
		return (MsLibraryType) typeComboBox.getSelectedItem();
	}

	/**
	 * The file to import entries from, null when none is given.
	 */
	public File getSelectedFile() {
		String path = importFileTextField.getText().trim();
		// A blank field means no import. Whether the file exists is not checked here.
		return path.isEmpty() ? null : new File(path);
	}

	/**
	 * Whether MS/MS spectra are imported with the entries.
	 */
	public boolean getImportOptionOne() {
		return importTandemSpectraCheckBox.isSelected();
	}

	/**
	 * Whether the retention times of the file are used.
	 */
	public boolean getImportOptionTwo() {
		return importRetentionTimesCheckBox.isSelected();
	}

	public LibraryImportRules getImportRules() {
		// Not null: the box starts on its first value, or on APPEND for a new library.
		return (LibraryImportRules) importRulesComboBox.getSelectedItem();
	}
}
