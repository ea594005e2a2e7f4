/*
 * Builds a modal Swing dialog where the user picks where a targeted IROA search gets its targets:
 * a library file, a database library, or discovery search results. For the fully targeted type it
 * also sets a bin category, a quality-score cutoff, C12 orphan options and optional compound
 * libraries. The constructor lays out rows that depend on the SearchType, then loadPreferences
 * restores the last choices by calling the same use... methods the radio buttons call, so enable
 * states follow the active source. Widget events return through actionPerformed and
 * itemStateChanged, which keep compound-library augmentation and orphan inclusion exclusive when
 * the user clicks them. The Start button goes to the caller's listener, which can read the getters
 * or buildSearchDefinition, and every close path runs dispose, which saves the choices.
 */
package com.solleren.clusterfinder.gui.cf.binner.dialogs;

import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.enums.C13LabelType;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.MsLibraryFormat;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.assaymethod.LibrariesTable;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Paths;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Dialog for setting up a targeted or semi-targeted IROA search, configuring
 * library sources, feature filters, and optional compound library augmentation.
 */
public class TargetedSearchSetupDialog extends JDialog implements PreferencesHandler, ActionListener, ItemListener
{

	private static final long serialVersionUID = -8956339504001061305L;
	/**
	 * Node read and written by the preference methods; loadPreferences and savePreferences both
	 * reset it to the fixed user node named by PREFERENCES_NODE_NAME.
	 */
	private Preferences preferences;

	public static final String PREFERENCES_NODE_NAME = "com.solleren.clusterfinder.gui.cf.binner.TargetedSearchSetupDialog";
	/**
	 * Each key holds one widget value written by savePreferences and read back by loadPreferences,
	 * stored as a source or category name, a double, or a boolean.
	 */
	public static final String TARGET_SOURCE_KEY = "TARGET_SOURCE";
	public static final String BIN_EXPORT_CATEGORY_KEY = "BIN_EXPORT_CATEGORY";
	public static final String QUALITY_SCORE_KEY = "QUALITY_SCORE";
	public static final String INCLUDE_ORPHANS_KEY = "INCLUDE_ORPHANS";
	public static final String INCLUDE_APPROVED_ORPHANS_ONLY_KEY = "INCLUDE_APPROVED_ORPHANS_ONLY";
	public static final String LABEL_TYPE_KEY = "LABEL_TYPE";
	public static final String USE_LIBS_KEY = "USE_LIBS";

	/**
	 * Loaded once for the class and used as the window icon; the constructor casts it to ImageIcon
	 * to get its Image.
	 */
	private static final Icon TARGET_SEARCH_ICON = SwingComponents.loadSizedIcon("targetSearch", 24);

	// models
	private CompoundLibrary iroaDbLibrary;

	/**
	 * Folder the file chooser opens in; browseForLibraryFile recomputes it each time from the
	 * configuration and the open project.
	 */
	private File baseDirectory;
	/**
	 * Library file picked in the chooser or restored by applySearchDefinition; null until one is
	 * chosen, and passed to the search definition even when another source is active.
	 */
	private File iroaLibraryFile;

	/**
	 * Selector opened by the Select button; applySelectedDbLibrary reads its choice and then
	 * disposes it.
	 */
	private LibraryDatabaseDialog iroaDbLibrarySelectorDialog;

	// widgets
	private JButton fileBrowseButton;
	/**
	 * The database widgets, the compound-library checkbox and table, the filter widgets and
	 * libScrollPane are created only for TARGETED_IROA and stay null in semi-targeted mode, which
	 * is why the source-switching and preference methods check searchType before touching them.
	 */
	private JButton selectDbLibraryButton;
	private JButton startSearchButton;
	private JRadioButton dbLibSelectRadioButton;
	private JRadioButton fileLibSelectRadioButton;
	private JCheckBox useCompoundLibsCheckBox;
	private JRadioButton useUntargetedSearchRadioButton;
	private JTextField dbLibraryNameTextField;

	private JTextField fileLibraryTextField;
	/**
	 * Which of the three sources is chosen; set only by the use... methods and the semi-targeted
	 * branch of the constructor, and saved by enum name.
	 */
	private SearchResultSource activeSource;
	private LibrariesTable librarySelectorTable;
	@SuppressWarnings("rawtypes")
	private JComboBox labelTypeComboBox;
	@SuppressWarnings("rawtypes")
	private JComboBox binTypeComboBox;
	private JFormattedTextField scoreCutoffTextField;
	private JCheckBox includeOrphansCheckBox;
	private JCheckBox approvedOrphansOnlyCheckBox;
	private JScrollPane libScrollPane;

	/**
	 * Fixed at construction; it selects the title, size, grid rows and which widgets exist.
	 */
	private SearchType searchType;


	/**
	 * @param actionListener receives the start search command
	 * @param searchType the kind of search being set up
	 */
	public TargetedSearchSetupDialog(ActionListener actionListener, SearchType searchType)
	{
		// Stored first because loadPreferences and the use... methods, called later in this
		// constructor, branch on it.
		this.searchType = searchType;
		setIconImage(((ImageIcon)TARGET_SEARCH_ICON).getImage());
		// Application modal, so the rest of the application is blocked until the dialog is
		// disposed.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel contentPanel = new JPanel();

		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gblContentPanel = new GridBagLayout();
		// Column 0 takes all extra width so the path and name fields stretch, while column 1 keeps
		// the Browse and Select buttons at their natural width.
		gblContentPanel.columnWidths = new int[] { 0, 0, 0 };
		gblContentPanel.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };

		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			setTitle("Targeted search setup");
			
			setPreferredSize(new Dimension(640, 640));
			setSize(new Dimension(640, 640));
			
			// Eight rows plus the filler entry: file radio, file path, database radio, database
			// name, discovery radio, filter panel fixed at 126 pixels, augmentation checkbox and
			// library table; weight 1.0 at index 7 gives the table all extra height.
			gblContentPanel.rowHeights = new int[] { 0, 0, 0, 0, 0, 126, 0, 0, 0 };
			gblContentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		}
		if(searchType.equals(SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT))
		{
			setTitle("Semi-Targeted TruQuant search setup");
			setPreferredSize(new Dimension(640, 250));
			setSize(new Dimension(640, 250));
			
			// Only file radio, file path and discovery radio are laid out in this mode.
			gblContentPanel.rowHeights = new int[] { 0, 0, 0 };
			gblContentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		}

		contentPanel.setLayout(gblContentPanel);
		// currentRow is the next free grid row; it advances after each row so the targeted-only
		// rows push the later rows down without fixed indices.
		int currentRow = 0;
		
		fileLibSelectRadioButton = new JRadioButton("Read IROA library from file");
		fileLibSelectRadioButton.setMnemonic(KeyEvent.VK_F);
		// Each widget's action command routes its event to the matching branch in actionPerformed.
		fileLibSelectRadioButton.setActionCommand(ClusterFinderCommand.READ_TARGETED_IROA_LIBRARY_FROM_FILE.getName());
		fileLibSelectRadioButton.addActionListener(this);
		GridBagConstraints gbc_fileLibSelectRadioButton = new GridBagConstraints();
		gbc_fileLibSelectRadioButton.anchor = GridBagConstraints.WEST;
		gbc_fileLibSelectRadioButton.insets = new Insets(0, 0, 5, 5);
		gbc_fileLibSelectRadioButton.gridx = 0;
		gbc_fileLibSelectRadioButton.gridy = currentRow;
		contentPanel.add(fileLibSelectRadioButton, gbc_fileLibSelectRadioButton);
		
		currentRow++;
		
		fileLibraryTextField = new JTextField();
		// Read-only; its text changes only through browseForLibraryFile or applySearchDefinition.
		fileLibraryTextField.setEditable(false);
		GridBagConstraints gbc_fileLibraryTextField = new GridBagConstraints();
		gbc_fileLibraryTextField.insets = new Insets(0, 0, 5, 5);
		gbc_fileLibraryTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_fileLibraryTextField.gridx = 0;
		gbc_fileLibraryTextField.gridy = currentRow;
		contentPanel.add(fileLibraryTextField, gbc_fileLibraryTextField);
		fileLibraryTextField.setColumns(10);

		fileBrowseButton = new JButton("Browse ...");
		fileBrowseButton.setActionCommand(ClusterFinderCommand.BROWSE_FOR_TARGETED_IROA_LIBRARY_FILE.getName());
		fileBrowseButton.addActionListener(this);
		GridBagConstraints gbc_fileBrowseButton = new GridBagConstraints();
		gbc_fileBrowseButton.insets = new Insets(0, 0, 5, 0);
		gbc_fileBrowseButton.gridx = 1;
		gbc_fileBrowseButton.gridy = currentRow;
		contentPanel.add(fileBrowseButton, gbc_fileBrowseButton);
		
		currentRow++;
		
		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			dbLibSelectRadioButton = new JRadioButton("Read IROA library from database");
			dbLibSelectRadioButton.setMnemonic(KeyEvent.VK_D);
			dbLibSelectRadioButton.setActionCommand(ClusterFinderCommand.READ_TARGETED_IROA_LIBRARY_FROM_DATABASE.getName());
			dbLibSelectRadioButton.addActionListener(this);
			GridBagConstraints gbc_dbLibSelectRadioButton = new GridBagConstraints();
			gbc_dbLibSelectRadioButton.anchor = GridBagConstraints.WEST;
			gbc_dbLibSelectRadioButton.insets = new Insets(0, 0, 5, 5);
			gbc_dbLibSelectRadioButton.gridx = 0;
			gbc_dbLibSelectRadioButton.gridy = currentRow;
			contentPanel.add(dbLibSelectRadioButton, gbc_dbLibSelectRadioButton);
			
			currentRow++;
			
			dbLibraryNameTextField = new JTextField();
			// Read-only; its text changes only when a database library is chosen or restored.
			dbLibraryNameTextField.setEditable(false);
			GridBagConstraints gbc_dbLibraryNameTextField = new GridBagConstraints();
			gbc_dbLibraryNameTextField.insets = new Insets(0, 0, 5, 5);
			gbc_dbLibraryNameTextField.fill = GridBagConstraints.HORIZONTAL;
			gbc_dbLibraryNameTextField.gridx = 0;
			gbc_dbLibraryNameTextField.gridy = currentRow;
			contentPanel.add(dbLibraryNameTextField, gbc_dbLibraryNameTextField);
			dbLibraryNameTextField.setColumns(10);
			
			selectDbLibraryButton = new JButton("Select ...");
			selectDbLibraryButton.setActionCommand(ClusterFinderCommand.OPEN_IROA_LIBRARY_DATABASE_SELECTOR.getName());
			selectDbLibraryButton.addActionListener(this);
			GridBagConstraints gbc_selectDbLibraryButton = new GridBagConstraints();
			gbc_selectDbLibraryButton.insets = new Insets(0, 0, 5, 0);
			gbc_selectDbLibraryButton.gridx = 1;
			gbc_selectDbLibraryButton.gridy = currentRow;
			contentPanel.add(selectDbLibraryButton, gbc_selectDbLibraryButton);
			
			currentRow++;
		}
		
		useUntargetedSearchRadioButton = new JRadioButton("Use discovery search results");
		useUntargetedSearchRadioButton.setMnemonic(KeyEvent.VK_U);
		useUntargetedSearchRadioButton.setActionCommand(ClusterFinderCommand.USE_UNTARGETED_IROA_DATA_FOR_TARGETD_SEARCH.getName());
		useUntargetedSearchRadioButton.addActionListener(this);
		GridBagConstraints gbc_useUntargetedSearchRadioButton = new GridBagConstraints();
		gbc_useUntargetedSearchRadioButton.anchor = GridBagConstraints.WEST;
		gbc_useUntargetedSearchRadioButton.insets = new Insets(0, 0, 5, 5);
		gbc_useUntargetedSearchRadioButton.gridx = 0;
		gbc_useUntargetedSearchRadioButton.gridy = currentRow;
		contentPanel.add(useUntargetedSearchRadioButton, gbc_useUntargetedSearchRadioButton);
		
		currentRow++;
		
		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			JPanel panel = new JPanel(new BorderLayout(0, 0));
			// Titled panel holding the feature subset filters, which are enabled only while
			// discovery results are the source.
			panel.setBorder(new TitledBorder(null, "Discovery results filters", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.insets = new Insets(0, 0, 5, 0);
			gbc_panel.gridwidth = 2;
			gbc_panel.fill = GridBagConstraints.BOTH;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = currentRow;
			contentPanel.add(panel, gbc_panel);
			
			currentRow++;
			
			JPanel featureSubsetPanel = createFeatureSubsetPanel();
			panel.add(featureSubsetPanel, BorderLayout.CENTER);
			
			// Uses an ItemListener rather than an action command, so every state change, including
			// setSelected calls from code, reaches updateCompoundLibraryVisibility.
			useCompoundLibsCheckBox = new JCheckBox("Augment targeted search using selected compound libraries (double-click to select/deselect)");
			useCompoundLibsCheckBox.addItemListener(this);
			GridBagConstraints gbc_chckbxIncludeCHfeature = new GridBagConstraints();
			gbc_chckbxIncludeCHfeature.anchor = GridBagConstraints.WEST;
			gbc_chckbxIncludeCHfeature.insets = new Insets(0, 0, 5, 5);
			gbc_chckbxIncludeCHfeature.gridx = 0;
			gbc_chckbxIncludeCHfeature.gridy = currentRow;
			contentPanel.add(useCompoundLibsCheckBox, gbc_chckbxIncludeCHfeature);
			
			currentRow++;
			
			JPanel libSelectorTablePanel = new JPanel();
			GridBagConstraints gbc_libSelectorTablePanel = new GridBagConstraints();
			gbc_libSelectorTablePanel.gridwidth = 2;
			gbc_libSelectorTablePanel.fill = GridBagConstraints.BOTH;
			gbc_libSelectorTablePanel.gridx = 0;
			gbc_libSelectorTablePanel.gridy = currentRow;
			contentPanel.add(libSelectorTablePanel, gbc_libSelectorTablePanel);
			libSelectorTablePanel.setLayout(new BorderLayout(0, 0));
			
			librarySelectorTable = new LibrariesTable();
			librarySelectorTable.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// A double click toggles the row only while augmentation is on; with the
					// checkbox off, clicks do nothing.
					if(e.getClickCount() == 2 && useCompoundLibsCheckBox.isSelected())
					{
						librarySelectorTable.toggleSelectedLibrary();
					}
				}
			});
			
			// Libraries are loaded only when a project with an active assay exists, and then only
			// those matching the assay's polarity.
			if(ClusterFinderCore.getCurrentProject() != null && ClusterFinderCore.getCurrentProject().getActiveAssay() != null)
			{
				librarySelectorTable.loadLibrariesByPolarity(ClusterFinderCore.getCurrentProject().getActiveAssay().getPolarity());
			}
			
			libScrollPane = new JScrollPane(librarySelectorTable);
			libSelectorTablePanel.add(libScrollPane);
		}

		JPanel buttonPane = new JPanel();
		FlowLayout flowLayout = (FlowLayout)buttonPane.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// Groups the source radios so selecting one clears the others.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(fileLibSelectRadioButton);
		buttonGroup.add(dbLibSelectRadioButton);
		buttonGroup.add(useUntargetedSearchRadioButton);

		JButton cancelButton = new JButton("Cancel");
		buttonPane.add(cancelButton);
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Shared by the Cancel button and the Escape key; both only dispose, which saves
		// preferences through the overridden dispose.
		ActionListener actionListener2 = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};
		cancelButton.addActionListener(actionListener2);

		startSearchButton = new JButton("Start search");
		
		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			// The button label and the action command are both the command name, and the caller's
			// listener receives that name as the event's command.
			startSearchButton = new JButton(ClusterFinderCommand.RUN_TARGETED_SEARCH.getName());
			startSearchButton.setActionCommand(ClusterFinderCommand.RUN_TARGETED_SEARCH.getName());
		}
		
		if(searchType.equals(SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT))
		{
			startSearchButton = new JButton(ClusterFinderCommand.RUN_TARGETED_TRU_QUANT_SEARCH.getName());
			startSearchButton.setActionCommand(ClusterFinderCommand.RUN_TARGETED_TRU_QUANT_SEARCH.getName());
		}
		
		// The caller's listener, not this dialog, handles the start command, so it gets the event
		// while the dialog is still open and can read the choices.
		startSearchButton.addActionListener(actionListener);
		buttonPane.add(startSearchButton);

		// Escape is bound on the root pane so it works from any focused child, and Enter presses
		// Start as the default button.
		JRootPane rootPane = SwingUtilities.getRootPane(startSearchButton);
		rootPane.registerKeyboardAction(actionListener2, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.setDefaultButton(startSearchButton);
		
		// Runs after every widget exists, since it sets their values and calls the use... methods
		// that enable and disable them.
		loadPreferences();
		
		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			// Replaces the table enable state that useUntargetedSearchResults may have set from
			// the orphans checkbox, so after loading the table follows the augmentation checkbox.
			librarySelectorTable.setEnabled(useCompoundLibsCheckBox.isSelected());
		}
		
		if(searchType.equals(SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT))
		{
			// Semi-targeted mode restores no saved source and always starts from discovery
			// results.
			useUntargetedSearchRadioButton.setSelected(true);
			activeSource = SearchResultSource.UNTARGETED_SEARCH_RESULTS;
		}
		
		// pack sizes the window from its preferred size, fixed above per search type.
		pack();
	}

	/**
	 *
	 * Creates a panel with controls for selecting which IROA-BINs to include
	 * in the targeted discovery search, along with quality-score and orphan
	 * feature filtering options.
	 *
	 * @return a {@link JPanel} with the feature subset filter widgets
	 */
	private JPanel createFeatureSubsetPanel()
	{
		JPanel featureSubsetPanel = new JPanel();
		featureSubsetPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		// Three rows: the subset combo, the score field beside the orphans checkbox, and the
		// approved-only checkbox under the orphans one in column 3; columns 1 and 3 take extra
		// width.
		GridBagLayout gbl_featureSubsetPanel = new GridBagLayout();
		gbl_featureSubsetPanel.columnWidths = new int[] { 0, 0, 0, 0, 0};
		gbl_featureSubsetPanel.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_featureSubsetPanel.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_featureSubsetPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		featureSubsetPanel.setLayout(gbl_featureSubsetPanel);

		JLabel lblFeatureSubset = new JLabel("Feature subset");
		GridBagConstraints gbc_lblFeatureSubset = new GridBagConstraints();
		gbc_lblFeatureSubset.insets = new Insets(0, 0, 5, 5);
		gbc_lblFeatureSubset.anchor = GridBagConstraints.EAST;
		gbc_lblFeatureSubset.gridx = 0;
		gbc_lblFeatureSubset.gridy = 0;
		featureSubsetPanel.add(lblFeatureSubset, gbc_lblFeatureSubset);

		// Only these five categories are offered, in this order; loadPreferences selects the saved
		// one by name, defaulting to ALL_BINS.
		IROABinExportCategory[] featureSubsetCategories = new IROABinExportCategory[] { IROABinExportCategory.IDENTIFIED_BINS, IROABinExportCategory.IDENTIFIED_AND_POSSIBLE_BINS, IROABinExportCategory.MANUAL_BINS, IROABinExportCategory.APPROVED_BINS, IROABinExportCategory.ALL_BINS };
		
		@SuppressWarnings("unchecked")
		JComboBox<IROABinExportCategory> binTypeComboBox2 = binTypeComboBox = new JComboBox<IROABinExportCategory>(new DefaultComboBoxModel<IROABinExportCategory>(featureSubsetCategories));
		GridBagConstraints gbc_binTypeComboBox = new GridBagConstraints();
		gbc_binTypeComboBox.gridwidth = 3;
		gbc_binTypeComboBox.insets = new Insets(0, 0, 5, 0);
		gbc_binTypeComboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_binTypeComboBox.gridx = 1;
		gbc_binTypeComboBox.gridy = 0;
		featureSubsetPanel.add(binTypeComboBox2, gbc_binTypeComboBox);

		JLabel lblQualityScoreCutoff = new JLabel("Quality score cutoff (0-100)");
		GridBagConstraints gbc_lblQualityScoreCutoff = new GridBagConstraints();
		gbc_lblQualityScoreCutoff.anchor = GridBagConstraints.EAST;
		gbc_lblQualityScoreCutoff.insets = new Insets(0, 0, 5, 5);
		gbc_lblQualityScoreCutoff.gridx = 0;
		gbc_lblQualityScoreCutoff.gridy = 1;
		featureSubsetPanel.add(lblQualityScoreCutoff, gbc_lblQualityScoreCutoff);

		// No Format is given, so the field keeps raw text; getQcScoreCutoff converts it only when
		// read.
		scoreCutoffTextField = new JFormattedTextField((Format)null);
		scoreCutoffTextField.setText("0");
		scoreCutoffTextField.setColumns(10);
		GridBagConstraints gbc_scoreCutoffTextField = new GridBagConstraints();
		gbc_scoreCutoffTextField.insets = new Insets(0, 0, 5, 5);
		gbc_scoreCutoffTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_scoreCutoffTextField.gridx = 1;
		gbc_scoreCutoffTextField.gridy = 1;
		featureSubsetPanel.add(scoreCutoffTextField, gbc_scoreCutoffTextField);

		includeOrphansCheckBox = new JCheckBox("Include C12 orphan features if present");
		// A click runs onIncludeOrphansChanged through actionPerformed; setSelected from code
		// fires no action event, so loading preferences or applying a definition does not run that
		// handler.
		includeOrphansCheckBox.setActionCommand(ClusterFinderCommand.INCLUDE_C12_ORPHANS_IN_TARGETD_SEARCH.getName());
		includeOrphansCheckBox.addActionListener(this);
		
		GridBagConstraints gbc_includeOrphansCheckBox = new GridBagConstraints();
		gbc_includeOrphansCheckBox.gridwidth = 2;
		gbc_includeOrphansCheckBox.insets = new Insets(0, 0, 5, 0);
		gbc_includeOrphansCheckBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_includeOrphansCheckBox.gridx = 2;
		gbc_includeOrphansCheckBox.gridy = 1;
		featureSubsetPanel.add(includeOrphansCheckBox, gbc_includeOrphansCheckBox);
		
		// Has no listener of its own; its enable state is changed by onIncludeOrphansChanged and
		// updateCompoundLibraryVisibility.
		approvedOrphansOnlyCheckBox = new JCheckBox("Approved only");

		GridBagConstraints gbc_approvedOnlyCheckBox = new GridBagConstraints();
		gbc_approvedOnlyCheckBox.anchor = GridBagConstraints.WEST;
		gbc_approvedOnlyCheckBox.gridx = 3;
		gbc_approvedOnlyCheckBox.gridy = 2;
		featureSubsetPanel.add(approvedOrphansOnlyCheckBox, gbc_approvedOnlyCheckBox);
		return featureSubsetPanel;
	}
	
    /**
    *
    * {@inheritDoc}
    *
    * Save preferences before closing
    */
    @Override
    public void dispose()
    {
    	// Cancel, Escape and the window close button all end here, so the current choices are
    	// saved before the window is released; in semi-targeted mode savePreferences writes
    	// nothing.
    	savePreferences();
    	super.dispose();
    }

	/**
	 * Handles all control events for the dialog's buttons, radio buttons, and checkboxes.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// Each branch compares the event's command with one command name, and a command runs the
		// branch whose name it equals.
		if(ae.getActionCommand().equals(ClusterFinderCommand.READ_TARGETED_IROA_LIBRARY_FROM_FILE.getName()))
		{
			useFileLibrary();
		}

		if(ae.getActionCommand().equals(ClusterFinderCommand.READ_TARGETED_IROA_LIBRARY_FROM_DATABASE.getName()))
		{
			useDatabaseLibrary();
		}

		if(ae.getActionCommand().equals(ClusterFinderCommand.USE_UNTARGETED_IROA_DATA_FOR_TARGETD_SEARCH.getName()))
		{
			useUntargetedSearchResults();
		}

		if(ae.getActionCommand().equals(ClusterFinderCommand.BROWSE_FOR_TARGETED_IROA_LIBRARY_FILE.getName()))
		{
			browseForLibraryFile();
		}

		if(ae.getActionCommand().equals(ClusterFinderCommand.OPEN_IROA_LIBRARY_DATABASE_SELECTOR.getName()))
		{
			openLibraryDatabaseSelector();
		}

		if(ae.getActionCommand().equals(ClusterFinderCommand.SELECT_IROA_LIBRARY_FROM_DATABASE.getName()))
		{
			applySelectedDbLibrary();
		}

		if(ae.getActionCommand().equals(ClusterFinderCommand.USE_COMPOUND_LIBRARIES_FOR_TARGETD_SEARCH.getName()))
		{
			updateCompoundLibraryVisibility();
		}

		if(ae.getActionCommand().equals(ClusterFinderCommand.INCLUDE_C12_ORPHANS_IN_TARGETD_SEARCH.getName()))
		{
			onIncludeOrphansChanged();
		}
	}

	/**
	 * Retrieves the IROA library selected in the database browser dialog and
	 * displays its name in the UI.
	 */
	private void applySelectedDbLibrary()
	{
		// Requires openLibraryDatabaseSelector to have run, since it reads and disposes that
		// selector; a null selection sets iroaDbLibrary to null, so buildSearchDefinition then
		// passes a null database library ID.
		iroaDbLibrary = iroaDbLibrarySelectorDialog.getSelectedLibrary();
		
		if(iroaDbLibrary != null)
		{
			dbLibraryNameTextField.setText(iroaDbLibrary.getLibraryName());
		}
		
		// The selector is disposed whether or not a library was chosen.
		iroaDbLibrarySelectorDialog.dispose();
	}

	/**
	 * Opens the database library selector dialog over this dialog.
	 */
	private void openLibraryDatabaseSelector()
	{
		// A new selector is built on each click and kept in the field so applySelectedDbLibrary
		// can read it.
		iroaDbLibrarySelectorDialog = new LibraryDatabaseDialog(this);
		iroaDbLibrarySelectorDialog.setLocationRelativeTo(this);
		iroaDbLibrarySelectorDialog.setVisible(true);
	}

	/**
	 * Opens a {@link DirectoryChooser} allowing the user to select an IROA library file.
	 */
	private void browseForLibraryFile()
	{
		DirectoryChooser directoryChooser = new DirectoryChooser();
		// Only a single file with the IROA library extension can be picked; the all-files filter
		// is removed.
		directoryChooser.setAcceptAllFileFilterUsed(false);
		directoryChooser.setMultiSelectionEnabled(false);
		directoryChooser.setFileSelectionMode(DirectoryChooser.FILES_ONLY);

		directoryChooser.setDialogTitle("Select IROA library file");
		directoryChooser.addChoosableFileFilter(new FileNameExtensionFilter(MsLibraryFormat.IROA.getName(), MsLibraryFormat.IROA.getFileExtension()));

		// Start folder is the configured default project directory or, when a project is open, its
		// Libraries subfolder; a project directory named proj gives proj/Libraries.
		baseDirectory = new File(ClusterFinderConfiguration.getDefaultProjectDirectory()).getAbsoluteFile();
		
		ClusterFinderProject currentProject = ClusterFinderCore.getCurrentProject();
		
		if(currentProject != null)
		{
			baseDirectory = Paths.get(currentProject.getProjectDirectory().getAbsolutePath(), "Libraries").toFile();
		}
		directoryChooser.setCurrentDirectory(baseDirectory);

		if(directoryChooser.showOpenDialog(this) == DirectoryChooser.APPROVE_OPTION)
		{
			File selectedDirectory = directoryChooser.getSelectedFile();

			// Only an existing file is accepted; on cancel or a missing file the previous file and
			// text stay as they were.
			if(selectedDirectory.exists())
			{
				this.baseDirectory = selectedDirectory.getParentFile();
				this.iroaLibraryFile = selectedDirectory;

				if(this.iroaLibraryFile != null)
				{
					// The full path goes in both the field and its tooltip, since the field may be
					// too narrow to show it.
					fileLibraryTextField.setText(this.iroaLibraryFile.getAbsolutePath());
					fileLibraryTextField.setToolTipText(this.iroaLibraryFile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Enables or disables IROA-BIN filter controls.
	 *
	 * @param binButtonsEnabled the enable state
	 */
	private void setBinFiltersEnabled(boolean binButtonsEnabled)
	{
		// Covers the combo, score field and orphans checkbox but not the approved-only checkbox,
		// whose state is set by the orphans and augmentation handlers.
		binTypeComboBox.setEnabled(binButtonsEnabled);
		scoreCutoffTextField.setEnabled(binButtonsEnabled);
		includeOrphansCheckBox.setEnabled(binButtonsEnabled);
	}

	/**
	 * Configures the dialog to use untargeted-search results as the source.
	 */
	private void useUntargetedSearchResults()
	{
		// Discovery results are the only source the bin filters apply to, so they are enabled
		// while the browse and select buttons are disabled.
		activeSource = SearchResultSource.UNTARGETED_SEARCH_RESULTS;
		fileBrowseButton.setEnabled(false);
		
		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			setBinFiltersEnabled(true);
			selectDbLibraryButton.setEnabled(false);
			// The compound table is enabled only when orphans are not included, which keeps
			// orphans and augmentation apart.
			librarySelectorTable.setEnabled(!includeOrphansCheckBox.isSelected());
		}
	}

	/**
	 * Configures the dialog to use a database library as the source.
	 */
	private void useDatabaseLibrary()
	{
		// Bin filters are turned off because they apply only to discovery results; in
		// semi-targeted mode only the browse button changes.
		activeSource = SearchResultSource.DATABASE;
		fileBrowseButton.setEnabled(false);
		
		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			setBinFiltersEnabled(false);
			selectDbLibraryButton.setEnabled(true);
		}
	}

	/**
	 * Configures the dialog to use a library file as the source.
	 */
	private void useFileLibrary()
	{
		// Only the browse button is enabled among the source controls; bin filters and the
		// database Select button are turned off in targeted mode.
		activeSource = SearchResultSource.FILE;
		fileBrowseButton.setEnabled(true);
		
		if(searchType.equals(SearchType.TARGETED_IROA))
		{
			selectDbLibraryButton.setEnabled(false);
			setBinFiltersEnabled(false);
		}
	}

	/**
	 * Shows or hides the compound-library table and adjusts dependent
	 * checkbox enable states.
	 */
	private void updateCompoundLibraryVisibility()
	{
		// Runs from itemStateChanged on every state change of the augmentation checkbox and
		// directly from applySearchDefinition.
		libScrollPane.setVisible(useCompoundLibsCheckBox.isSelected());
		librarySelectorTable.setEnabled(useCompoundLibsCheckBox.isSelected());
		
		if(useCompoundLibsCheckBox.isSelected())
		{
			// Turning augmentation on clears both orphan boxes; turning it off re-enables them
			// without selecting them again.
			includeOrphansCheckBox.setSelected(false);
			approvedOrphansOnlyCheckBox.setSelected(false);
		}
		
		includeOrphansCheckBox.setEnabled(!useCompoundLibsCheckBox.isSelected());
		approvedOrphansOnlyCheckBox.setEnabled(!useCompoundLibsCheckBox.isSelected());
		// revalidate recomputes the layout because showing or hiding the scroll pane changes which
		// rows take space.
		this.revalidate();
		this.repaint();
	}

	/**
	 * Enables or disables the compound library augmentation checkbox based on
	 * the include-orphans checkbox state.
	 */
	private void onIncludeOrphansChanged()
	{
		// Checking it deselects augmentation, which through itemStateChanged hides the table and
		// re-enables the orphan boxes, then enables approved-only; unchecking leaves
		// approved-only's enable state as it was.
		if(includeOrphansCheckBox.isSelected())
		{
			useCompoundLibsCheckBox.setSelected(false);
			approvedOrphansOnlyCheckBox.setEnabled(true);
		}
		
		// The augmentation checkbox stays disabled while orphans are included.
		useCompoundLibsCheckBox.setEnabled(!includeOrphansCheckBox.isSelected());
	}

	/**
	 * Null until a source is set by preferences, the constructor, a radio button or
	 * applySearchDefinition.
	 */
	public SearchResultSource getActiveSource()
	{
		return activeSource;
	}

	/**
	 * @return the iroaLibraryFile
	 */
	public File getIroaLibraryFile()
	{
		return iroaLibraryFile;
	}

	/**
	 * @return the selected bin export category
	 */
	public IROABinExportCategory getBinExportCategory()
	{
		// The combo model holds only IROABinExportCategory values, so the cast holds.
		return (IROABinExportCategory)binTypeComboBox.getSelectedItem();
	}

	/**
	 * @return the includeOrphans
	 */
	public boolean isIncludeOrphans()
	{
		return includeOrphansCheckBox.isSelected();
	}

	/**
	 * @return the includeApprovedOrphansOnly
	 */
	public boolean isIncludeApprovedOrphansOnly()
	{
		return approvedOrphansOnlyCheckBox.isSelected();
	}

	/**
	 * @return the qcScoreCutoff
	 */
	public double getQcScoreCutoff()
	{
		// Empty or non-numeric text gives 0. For example, "42.5" gives 42.5.
		if(!scoreCutoffTextField.getText().isEmpty())
		{
			return NumberUtils.toDouble(scoreCutoffTextField.getText());
		}

		return 0;
	}

	/**
	 * @return the iroaDbLibrary
	 */
	public CompoundLibrary getIroaDbLibrary()
	{
		return iroaDbLibrary;
	}
	
    /**
    *
    * {@inheritDoc}
    */
    @Override
    public void setPreferences(Preferences preferences)
    {
        // Stores the node, then reloads the widgets; loadPreferences itself reads from the node
        // named by PREFERENCES_NODE_NAME.
        this.preferences = preferences;
        loadPreferences();
    }

    /**
    *
    * {@inheritDoc}
    */
    @SuppressWarnings("unchecked")
	@Override
    public void loadPreferences()
    {
        // In semi-targeted mode only the node is resolved and no widget is touched; the
        // constructor then selects discovery results.
        this.preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
        
        if(searchType.equals(SearchType.TARGETED_IROA))
		{
			// Missing keys fall back to ALL_BINS, 0.0, false and FILE.
			IROABinExportCategory category = IROABinExportCategory.getCategoryByName(this.preferences.get(BIN_EXPORT_CATEGORY_KEY, IROABinExportCategory.ALL_BINS.getName()));
			binTypeComboBox.setSelectedItem(category);
			
			// Double.toString shows a stored 42.5 as "42.5" and the default as "0.0".
			scoreCutoffTextField.setText(Double.toString(this.preferences.getDouble(QUALITY_SCORE_KEY, 0.0d)));
			includeOrphansCheckBox.setSelected(this.preferences.getBoolean(INCLUDE_ORPHANS_KEY, false));
			approvedOrphansOnlyCheckBox.setSelected(this.preferences.getBoolean(INCLUDE_APPROVED_ORPHANS_ONLY_KEY, false));
			
			// The orphan boxes are restored before the source, because useUntargetedSearchResults
			// enables the table from the orphans checkbox.
			String sourceName = this.preferences.get(TARGET_SOURCE_KEY, SearchResultSource.FILE.name());
			
			// The saved name is matched against each source in turn; a name matching none selects
			// no radio and leaves activeSource as it was.
			if(sourceName.equals(SearchResultSource.FILE.name()))
			{
				fileLibSelectRadioButton.setSelected(true);
				useFileLibrary();
			}
			
			if(sourceName.equals(SearchResultSource.DATABASE.name()))
			{
				dbLibSelectRadioButton.setSelected(true);
				useDatabaseLibrary();
			}
			
			if(sourceName.equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS.name()))
			{
				useUntargetedSearchRadioButton.setSelected(true);
				useUntargetedSearchResults();
			}
			
			// Restored last so that, if it turns on, itemStateChanged clears and disables the
			// orphan boxes restored above.
			useCompoundLibsCheckBox.setSelected(this.preferences.getBoolean(USE_LIBS_KEY, false));
			// Set directly because setSelected fires no item event when the state does not change,
			// for example false to false, so the scroll pane's visibility would not be updated.
			libScrollPane.setVisible(useCompoundLibsCheckBox.isSelected());
		}
    }

    /**
    *
    * {@inheritDoc}
    */
    @Override
    public void savePreferences()
    {
    	if(searchType.equals(SearchType.TARGETED_IROA))
    	{
    		this.preferences = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
    		// The calls run in a fixed order. getQcScoreCutoff gives 0 for non-numeric text, so
    		// every key is written and dispose goes on to super.dispose.
    		preferences.put(BIN_EXPORT_CATEGORY_KEY, getBinExportCategory().getName());
    		preferences.putDouble(QUALITY_SCORE_KEY, getQcScoreCutoff());
    		preferences.putBoolean(INCLUDE_ORPHANS_KEY, isIncludeOrphans());
    		preferences.putBoolean(INCLUDE_APPROVED_ORPHANS_ONLY_KEY, isIncludeApprovedOrphansOnly());
    		// Stored by enum name, the form that loadPreferences matches against.
    		preferences.put(TARGET_SOURCE_KEY, activeSource.name());
    		preferences.putBoolean(USE_LIBS_KEY, useCompoundLibsCheckBox.isSelected());
    	}
    }
    
    /**
     * Gathers every choice into one definition whatever the active source is: the file, the
     * database library ID or null, the compound library IDs, the bin category, both orphan flags
     * and the score cutoff.
     */
    public IROATargetedSearchDefinition buildSearchDefinition()
    {
    	String dbLibraryId = null;
    	
    	if(iroaDbLibrary != null)
    	{
    		dbLibraryId = iroaDbLibrary.getLibraryId();
    	}
    	
    	// A TreeSet keeps the IDs sorted and without duplicates; with augmentation off or no
    	// library selected the set stays empty rather than null.
    	Collection<String> libids = new TreeSet<String>();
    	
    	if(useCompoundLibsCheckBox.isSelected() && !getCompoundLibraries().isEmpty())
    	{
    		libids = getCompoundLibraries().stream().map(CompoundLibrary::getLibraryId).collect(Collectors.toCollection(TreeSet::new));
    	}
    	
    	return new IROATargetedSearchDefinition(activeSource, iroaLibraryFile, dbLibraryId, libids, getBinExportCategory(), isIncludeOrphans(), isIncludeApprovedOrphansOnly(), getQcScoreCutoff());
    }
    
    /**
     * Sets the widgets from a definition: first the source, then augmentation when library IDs are
     * listed, then the filters, the file and the database library.
     */
    public void applySearchDefinition(IROATargetedSearchDefinition definition)
    {
    	if(definition.getTargetSource().equals(SearchResultSource.FILE))
		{
			fileLibSelectRadioButton.setSelected(true);
			useFileLibrary();
		}
		
		if(definition.getTargetSource().equals(SearchResultSource.DATABASE))
		{
			dbLibSelectRadioButton.setSelected(true);
			useDatabaseLibrary();
		}        
		
		if(definition.getTargetSource().equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS))
		{
			useUntargetedSearchRadioButton.setSelected(true);
			useUntargetedSearchResults();
		}        
		
		// setSelected(true) already runs updateCompoundLibraryVisibility through itemStateChanged
		// when the box was off; the direct call also covers the case where it was already on.
		if(definition.getCompoundLibraryIds() != null && !definition.getCompoundLibraryIds().isEmpty())
		{
			useCompoundLibsCheckBox.setSelected(true);
		    updateCompoundLibraryVisibility();
		}        
		
		binTypeComboBox.setSelectedItem(definition.getIroaBinExportCategory());      
		scoreCutoffTextField.setText(Double.toString(definition.getQcScoreCutoff()));    
		// Set after the augmentation step, so the definition's orphan flags replace the ones that
		// step cleared.
		includeOrphansCheckBox.setSelected(definition.isIncludeOrphans());
		approvedOrphansOnlyCheckBox.setSelected(definition.isIncludeApprovedOrphansOnly());        
		
		iroaLibraryFile = definition.getIroaLibraryFile();        
		
		if(iroaLibraryFile != null)
		{
			fileLibraryTextField.setText(iroaLibraryFile.getAbsolutePath());
		}
		String dbLibraryId = definition.getDbLibraryId();
		// Cleared first so a definition without a database ID keeps no library left from before.
		iroaDbLibrary = null;
		
		if(dbLibraryId != null)
		{
			try
			{
				// The ID is looked up among all IROA libraries from the database; if the lookup
				// throws, the trace is printed and iroaDbLibrary stays null.
				iroaDbLibrary = LibraryDao.getIroaLibraries().stream().filter(l -> l.getLibraryId().equals(dbLibraryId)).findFirst().orElse(null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// The name field is updated only when the library is found.
			if(iroaDbLibrary != null)
			{
				dbLibraryNameTextField.setText(iroaDbLibrary.getLibraryName());
			}
		}
    }    
    
    
    public Collection<CompoundLibrary> getCompoundLibraries()
    {
        // An empty new list is returned when augmentation is off, so callers never get selections
        // from the disabled table.
        if(useCompoundLibsCheckBox.isSelected())
        {
            return librarySelectorTable.getSelectedLibraries();
        }
        
        return new ArrayList<CompoundLibrary>();
    }
    
    public C13LabelType getLabelType()
    {
        // Returns NATURAL whatever the dialog shows; no widget or preference changes it.
        return C13LabelType.NATURAL;
    }

	/**
	 *
	 * {@inheritDoc}
	 *
	 * Catches item state changes for the compound library checkbox.
	 */
	@Override
	public void itemStateChanged(ItemEvent ie)
	{
		// Receives both selection and deselection events from the augmentation checkbox, the only
		// component this listener is registered on.
		updateCompoundLibraryVisibility();
	}
}
