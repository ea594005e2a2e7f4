/*
 * Modal dialog for reviewing and replacing the compound identity of one IROAFeatureBin. showBin
 * loads a bin and keeps its primary identity; choosing an adduct runs a compound database search
 * as a CompoundSearchTask on the main window task queue, and statusChanged puts the finished
 * results into the search table. Selecting a row in either the search results or the
 * existing-identifications table builds or takes an MsFeatureIdentity and previews it as
 * newIdentity. Saving is sent to the listener passed to the constructor, which can read the
 * getters at the end. The suppresListEvents flag mutes selection handling while tables are
 * refilled, and the docking layout is read from a file at construction and written back on hide
 * and dispose.
 */
package com.solleren.clusterfinder.gui.cf.binner.identity;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.gui.dbsearch.CompoundSearchPanel;
import com.solleren.clusterfinder.gui.dbsearch.DatabaseSearchResultsDockable;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.pubchem.search.CompoundSearchTask;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class BinIdentityEditorDialog extends JDialog implements TaskListener, ProjectFileHandler, ActionListener, ItemListener, ListSelectionListener {

  private static final long serialVersionUID = 5923731189573423805L;
  /**
   * Also used as the window icon, so the cast to ImageIcon in the constructor needs the loaded
   * icon to be an ImageIcon, or it throws ClassCastException.
   */
  private static final Icon dbLookupIcon = SwingComponents.loadSizedIcon("dbLookup", 32);

  /**
   * Sits in the directory given to the constructor; read at construction if it exists, otherwise
   * created, and rewritten whenever the dialog is hidden or disposed.
   */
  private final File layoutConfigFile;

  private StructureView molStructurePanel;
  private StructureView newStructurePanel;
  private DatabaseSearchResultsDockable compoundTable;
  private CompoundSearchPanel compoundDatabaseSearchPanel;
  private BinCompoundIdentificationPanel binIdentificationTable;
  private BinIdentityPanel binDataPanel;

  private CControl control;
  private CGrid grid;

  private JButton chooseCompoundButton;
  private IROAFeatureBin activeBin;
  private JButton saveButton;

  /**
   * Set by showBin to the bin's primary identity; newIdentity below holds the previewed candidate
   * and is null whenever no preview is active.
   */
  private MsFeatureIdentity originalIdentity;
  private MsFeatureIdentity newIdentity;

  /**
   * True from construction until the first showBin finishes, so selection events before a bin
   * exists never reach code that dereferences activeBin (assignSelectedCompound reads
   * activeBin.getPrimaryAdduct()).
   */
  private boolean suppresListEvents;

  private JButton btnReloadExistingIdentifications;
  
  /**
   * The listener receives only the save command; every other button and table command is handled
   * by this dialog.
   */
  public BinIdentityEditorDialog(ActionListener listener, Path dir) {
    layoutConfigFile = dir.resolve("BinIdentityEditorDialog.layout").toFile();

    setPreferredSize(new Dimension(1200, 800));
    setTitle("Edit compound identity");
    setModalityType(ModalityType.APPLICATION_MODAL);
    setIconImage(((ImageIcon) dbLookupIcon).getImage());
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(0, 0));

    suppresListEvents = true;
    
    // add dock manager
    control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
    control.setTheme("eclipse");
    DockablePanel.applyEclipseColors(control);
    getContentPane().add(control.getContentArea(), BorderLayout.CENTER);

    // create a grid for positioning the panels
    grid = new CGrid(control);

    // create the dockable panels
    compoundTable = new DatabaseSearchResultsDockable();
    // Table actions go to actionPerformed and row selection changes go to valueChanged.
    compoundTable.getTable().addActionListener(this);
    compoundTable.getTable().getSelectionModel().addListSelectionListener(this);
    
    molStructurePanel = new StructureView("Identified compound structure");
    newStructurePanel = new StructureView("Sutructure for comparison");
    binDataPanel = new BinIdentityPanel(this);

    compoundDatabaseSearchPanel = new CompoundSearchPanel(this);
    binIdentificationTable = new BinCompoundIdentificationPanel(this);

    // Dockables added at the same grid position are stacked together, giving a left area 75 units
    // wide and a right area 25 units wide.
    grid.add(0, 0, 75, 40, binDataPanel, compoundTable, binIdentificationTable);
    grid.add(75, 0, 25, 40, molStructurePanel, newStructurePanel, compoundDatabaseSearchPanel);

    // add grid
    control.getContentArea().deploy(grid);
    

    JPanel buttonPane = new JPanel();
    FlowLayout flowLayout = (FlowLayout) buttonPane.getLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    getContentPane().add(buttonPane, BorderLayout.SOUTH);

    KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Shared by the Escape key and the close button; both hide through setVisible(false), which
    // also clears the panels and saves the layout.
    ActionListener escListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    };

    JButton closeButton = new JButton("Close window");
    closeButton.addActionListener(escListener);
    
    btnReloadExistingIdentifications = new JButton("Reload existing identifications");
    btnReloadExistingIdentifications.setForeground(Color.BLUE);
    SwingComponents.applyFontAndColor(btnReloadExistingIdentifications, null, Font.BOLD);
    btnReloadExistingIdentifications.setActionCommand(ClusterFinderCommand.RELOAD_BIN_IDENTIFICATIONS.getName());
    btnReloadExistingIdentifications.addActionListener(this);
        
    buttonPane.add(btnReloadExistingIdentifications);
    buttonPane.add(closeButton);

    saveButton = new JButton("Save changes");
    saveButton.setActionCommand(ClusterFinderCommand.SAVE_BIN_IDENTIFICATION_CHANGES.getName());
    // Saving is not done here; the outer listener gets the command and can read the active bin,
    // adduct and new identity through the public getters.
    saveButton.addActionListener(listener);
    buttonPane.add(saveButton);

    JRootPane rootPane = SwingUtilities.getRootPane(saveButton);
    rootPane.registerKeyboardAction(escListener, escapeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Enter triggers the save button from anywhere in the dialog.
    rootPane.setDefaultButton(saveButton);

    // Must come after the grid is deployed, so a stored layout is applied to dockables that
    // already exist.
    setTemplateFile(layoutConfigFile);
    pack();

  }

  /**
   * Only hiding has side effects: panels are cleared and the current layout is written; showing
   * does not reload any bin data.
   */
  @Override
  public void setVisible(boolean visible) {
    // save layout for next time
    if (!visible) {
      clearPanels();
      setProjectFile(layoutConfigFile);

    }

    super.setVisible(visible);
  }

  /**
   * Only enables or disables the panel's selector; the panel itself stays shown.
   */
  public void setBinDataPanelVisible(boolean visible) {
    this.binDataPanel.setSelectorEnabled(visible);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals(ClusterFinderCommand.SEARCH_DATABASE_COMMAND.getName())) {
      searchCompoundDatabase();
    }
    // Discards any preview and shows the bin and its primary identity's structure again; this
    // needs activeBin and its primary identity to be non-null.
    if (e.getActionCommand().equals(ClusterFinderCommand.SHOW_ORIGINAL_BIN_DATA_COMMAND.getName())) {
      // show the unmodified center bins spectra
      newIdentity = null;
      binDataPanel.showBin(activeBin, true);
      // show the unmodified bin structure searching
      molStructurePanel.clearStructure();
      String structure = activeBin.getPrimaryIdentity().getCompoundIdentity().getSmiles();
      if (structure != null) {
        molStructurePanel.depictSmiles(structure);
      }
    }
    if (e.getActionCommand().equals(ClusterFinderCommand.ASIGN_SELECTED_COMPOUND_COMMAND.getName())) {
      assignSelectedCompound();
    }
    if (e.getActionCommand().equals(ClusterFinderCommand.RELOAD_BIN_IDENTIFICATIONS.getName())) {
      reloadBinIdentifications();
    }
  }

  /**
   * Wraps the selected search result with ACCURATE_MASS_NUMC confidence and a single AdductMatch
   * that pairs the selected modification with the bin's primary adduct at score 100. It is
   * previewed only if validateIdentity passes; otherwise that method has already shown an error
   * and the earlier newIdentity stays in place.
   */
  private void assignSelectedCompound() {
    if (getSelectedCompoundIdentity() == null) {
      return;
    }
    MsFeatureIdentity newMsIdentity = new MsFeatureIdentity(getSelectedCompoundIdentity(), CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
    newMsIdentity.getAdductScoreMap().add(new AdductMatch(binDataPanel.getSelectedModification(), activeBin.getPrimaryAdduct(), 100.0));
    // checking if safe to apply
    if (validateIdentity(newMsIdentity)) {
      showNewIdentity(newMsIdentity);
    }
  }

  /**
   * Used for rows from the existing-identifications table, which are previewed without going
   * through validateIdentity.
   */
  private void applyIdentity(MsFeatureIdentity newMsIdentity) {
    if (newMsIdentity == null) {
      return;
    }
    // post preview
    showNewIdentity(newMsIdentity);
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if (e.getItem() instanceof ChemicalModification) {
      // A combo box change fires both DESELECTED and SELECTED events; only the new selection
      // starts a search.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        applyModification((ChemicalModification) e.getItem());
      }
    }
  }

  /**
   * Converts the bin's monoisotopic m/z to a neutral mass for this modification, puts it in the
   * search mass field and searches at once; the search can still be refused by the checks in
   * searchCompoundDatabase.
   */
  public void applyModification(ChemicalModification mod) {
    double neutralMass = SpectrumUtils.toNeutralMass(activeBin.getMonoisotopicMz(), mod);
    compoundDatabaseSearchPanel.setMass(neutralMass);
    searchCompoundDatabase();
  }
  

  /**
   * Events stay suppressed until the bin panel and the structure are updated, so refilling the
   * panels does not start a preview; any earlier preview is dropped first.
   */
  public void showBin(IROAFeatureBin bin, boolean updateSpectrum) {
    suppresListEvents = true;
    newIdentity = null;
    activeBin = bin;
    originalIdentity = activeBin.getPrimaryIdentity();

    binDataPanel.showBin(activeBin, updateSpectrum);

    // preevew of the original structure
    String currentStructure = originalIdentity.getCompoundIdentity().getSmiles();
    if (currentStructure != null) {
      molStructurePanel.depictSmiles(currentStructure);
    }
    suppresListEvents = false;
  }
  
  /**
   * Refills the existing-identifications table with events suppressed, so filling it does not
   * preview a row; does nothing when no bin is shown.
   */
  public void reloadBinIdentifications(){
    if(activeBin == null)return;
    suppresListEvents = true;
    binIdentificationTable.showBin(activeBin);
    suppresListEvents = false;
  }

  /**
   * newIdentity is set even when the compound has no SMILES; in that case only the structure view
   * is left unchanged.
   */
  public void showNewIdentity(MsFeatureIdentity newMsIdentity) {
    this.newIdentity = newMsIdentity;
    this.binDataPanel.showNewIdentity(newMsIdentity);

    String newSmiles = newIdentity.getCompoundIdentity().getSmiles();
    if (newSmiles != null) {
      newStructurePanel.depictSmiles(newSmiles);
    }
  }

  /**
   * Validate if reported identity is in line with bin data.
   *
   * @param identity
   *
   * @return true if identity is valid.
   */
  public boolean validateIdentity(MsFeatureIdentity identity) {
    // 1. No null identity allowed
    if (identity == null) {
      return false;
    }
    if (identity.getCompoundIdentity() == null) {
      return false;
    }

    // 2. Formula must not be null
    String newFormulaString = identity.getCompoundIdentity().getFormula();

    if (newFormulaString == null) {
      return false;
    }

    // 3. check if the adduct is compatible with the formula
    if (FormulaUtils2.applyModification(newFormulaString, binDataPanel.getSelectedModification()) == null) {
      MessageDialogs.showErrorMessage("Selected "
              + " molecular formula and adduct are incompatible!"
              + "\n(More atoms of certain type lost than is available).", this);
      return false;
    }

    // 4. check number of carbons
    int carbonNumber = FormulaUtils2.getCarbonCountAfterModification(newFormulaString, binDataPanel.getSelectedModification());
    if (carbonNumber != activeBin.getNumberOfCarbons()) {
      MessageDialogs.showErrorMessage("Selected"
              + " combination of molecular formula and adduct contains " + Integer.toString(carbonNumber) + " carbons instead of " + Integer.toString(activeBin.getNumberOfCarbons()) + " in the original Bin!", this);
      return false;
    }

    // 5. check mass level 
    double newMz = SpectrumUtils.toMz(MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(newFormulaString, DefaultChemObjectBuilder.getInstance()), MolecularFormulaManipulator.MonoIsotopic), binDataPanel.getSelectedModification());
    double error = SpectrumUtils.ppmError(activeBin.getMonoisotopicMz(), newMz);
    if (error > 50.0) {
      MessageDialogs.showErrorMessage("Mass error comparative to existing ID " + ClusterFinderConfiguration.getPpmFormat().format(error) + " ppm!", this);
      return false;
    }

    return true;
  }

  /**
   * Like validateIdentity but with the mass checked before carbons and a missing formula allowed.
   * Without a formula, the neutral mass comes from the bin's own m/z and the modification matching
   * the bin's charge, and the carbon count defaults to the bin's, so only the mass test can fail.
   */
  public boolean isCompatibleWithBin(MsFeatureIdentity identity) {
    // 1. No null identity allowed
    if (identity == null) {
      return false;
    }
    if (identity.getCompoundIdentity() == null) {
      return false;
    }

    // 2. Mass from the formula, or from the bin when there is no formula
    String newFormulaString = identity.getCompoundIdentity().getFormula();
    double mass = 0.0;

    if (newFormulaString != null) {
      // Calculation based on a new formula
      mass = MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(newFormulaString, DefaultChemObjectBuilder.getInstance()), MolecularFormulaManipulator.MonoIsotopic);
    } else {
      // Calculation based on existing mass and charge 
      mass = SpectrumUtils.toNeutralMass(activeBin.getMonoisotopicMz(), ChemicalModificationCache.getModificationByCharge(activeBin.getCharge()));
    }
    double newMz = SpectrumUtils.toMz(mass, binDataPanel.getSelectedModification());
    double error = SpectrumUtils.ppmError(activeBin.getMonoisotopicMz(), newMz);

    if (error > 50.0) {
      MessageDialogs.showErrorMessage("Mass error comparative to existing ID " + ClusterFinderConfiguration.getPpmFormat().format(error) + " ppm!", this);
      return false;
    }

    // 3. check number of carbons
    int carbonCount = activeBin.getNumberOfCarbons();
    if (newFormulaString != null) {
      carbonCount = FormulaUtils2.getCarbonCountAfterModification(newFormulaString, binDataPanel.getSelectedModification());
    }
    // A negative count from the formula path is treated as a formula and adduct that do not fit
    // together.
    if (carbonCount < 0) {
      MessageDialogs.showErrorMessage("Selected "
              + " molecular formula and adduct are incompatible!", this);
      return false;
    }
    if (carbonCount != activeBin.getNumberOfCarbons()) {
      MessageDialogs.showErrorMessage("Selected"
              + " combination of molecular formula and adduct contains " + Integer.toString(carbonCount) + " carbons instead of " + Integer.toString(activeBin.getNumberOfCarbons()) + " in the original Bin!", this);
      return false;
    }

    return true;

  }

  /**
   * Needs at least one criterion; the text fields are tested with isEmpty, so their getters must
   * not return null. The formula is parsed only to reject invalid input, and any exception counts
   * as invalid.
   */
  public void searchCompoundDatabase() {
    String name = compoundDatabaseSearchPanel.getCompoundName();
    String formulaConstraint = compoundDatabaseSearchPanel.getFormula();
    String dbId = compoundDatabaseSearchPanel.getId();
    String inchi = compoundDatabaseSearchPanel.getInChi();
    Range massRange = compoundDatabaseSearchPanel.getMassRange();

    if (name.isEmpty() && formulaConstraint.isEmpty() && dbId.isEmpty() && inchi.isEmpty() && massRange == null) {
      MessageDialogs.showErrorMessage("No search parameters specified!", getContentPane());
      return;
    }
    if (!formulaConstraint.isEmpty()) {
      try {
        MolecularFormulaManipulator.getMolecularFormula(formulaConstraint, DefaultChemObjectBuilder.getInstance());
      } catch (Exception ex) {
        MessageDialogs.showErrorMessage("Formula not valid!", getContentPane());
        return;
      }
    }

    // clear previous search results
    clearSearchResults();

    // restrict the search to compatible carbon number
    int cNum = FormulaUtils2.getUnmodifiedCarbonCount(activeBin.getNumberOfCarbons(), binDataPanel.getSelectedModification());
    if (cNum == 0) {
      // adut is not valid
      MessageDialogs.showWarningMessage("Adduct "
              + binDataPanel.getSelectedModification().getName() + " is not compatibale with " + Integer.toString(activeBin.getNumberOfCarbons())
              + "-carbon bin.", getContentPane());
      return;
    }

    // Compose a search task 
    CompoundSearchTask compoundSearchTask = new CompoundSearchTask(name, formulaConstraint, dbId, inchi, massRange, compoundDatabaseSearchPanel.isExactNameMatch(), compoundDatabaseSearchPanel.isSynonymSearch(), cNum);

    // execute the task in a MainWindow TaskQueue
    compoundSearchTask.addTaskListener(this);
    MainWindow.getTaskQueue().addTask(compoundSearchTask);

  }

  public CompoundIdentity getSelectedCompoundIdentity() {
    return compoundTable.getSelectedCompound();
  }

  public void setSearchMass(double mass) {
    compoundDatabaseSearchPanel.setMass(mass);
  }

  public void setSearchFormula(String formula) {
    compoundDatabaseSearchPanel.setFormula(formula);
  }

  /**
   * Used when hiding; activeBin and newIdentity are left as they are.
   */
  public void clearPanels() {
    newStructurePanel.clearStructure();;
    molStructurePanel.clearStructure();
    compoundTable.clearTable();
    binIdentificationTable.clearTable();
  }

  private void clearSearchResults() {
    newStructurePanel.clearStructure();
    compoundTable.clearTable();
  }

  /**
   * JTable registers itself as a listener on its own selection model, so the table that changed is
   * found by looking for each table among the source model's listeners.
   */
  @Override
  public void valueChanged(ListSelectionEvent e) {
    // prevent further processing if list updates are supressed
    if(this.suppresListEvents)return;
    
    clearNewStructure();
    for (ListSelectionListener lselect : ((DefaultListSelectionModel)e.getSource()).getListSelectionListeners()) {
      if (lselect.equals(compoundTable.getTable())) {
        // Clearing the other table first keeps only one table selected at a time. Any reset fired
        // by that clearing happens before the preview below, so it cannot wipe the new preview.
        binIdentificationTable.getTable().getSelectionModel().clearSelection();

        if (compoundTable.getSelectedCompound() != null) {
          previewCompound(compoundTable.getSelectedCompound());
        } else {
          // reset
          newIdentity = null;
          binDataPanel.clearNewIdentity();
        }
        break;
      }
      if (lselect.equals(binIdentificationTable.getTable())) {
        compoundTable.getTable().getSelectionModel().clearSelection();

        if (binIdentificationTable.getSelectedIdentity() != null) {
          // The structure is drawn before applyIdentity, which draws it again when the SMILES is
          // not null.
          newStructurePanel.depictSmiles(binIdentificationTable.getSelectedIdentity().getCompoundIdentity().getSmiles());
          applyIdentity(binIdentificationTable.getSelectedIdentity());
        } // reset
        else {
          newIdentity = null;
          binDataPanel.clearNewIdentity();
        }
        break;
      }
    }

  }

  private void clearNewStructure() {
    newStructurePanel.clearStructure();
  }

  private void previewCompound(CompoundIdentity sCompound) {
    newStructurePanel.depictSmiles(sCompound.getSmiles());
    assignSelectedCompound();
  }

  /**
   * Only FINISHED is handled; the listener is removed from every finished task, but results are
   * shown only when the class is exactly CompoundSearchTask, not a subclass.
   */
  @Override
  public void statusChanged(TaskStatusEvent tse) {
    if (tse.getState() == TaskState.FINISHED) {
      ((BaseTask) tse.getTask()).removeTaskListener(this);
      if (tse.getTask().getClass().equals(CompoundSearchTask.class)) {
        showSearchResults((CompoundSearchTask) tse.getTask());
      }
    }

  }

  /**
   * An empty result leaves the table cleared and the current new-identity preview untouched.
   */
  private synchronized void showSearchResults(CompoundSearchTask task) {
    clearSearchResults();

    if (!task.getResults().isEmpty()) {
      binDataPanel.clearNewIdentity();
      compoundTable.setCompounds(task.getResults());
    }

  }

  @Override
  public void dispose() {
    // Saves the layout as well, so a dialog disposed without being hidden keeps its arrangement.
    setProjectFile(layoutConfigFile);
    super.dispose();
  }

  /**
   * Tests whether layoutConfigFile exists, not the argument (in the constructor they are the same
   * file). When it is missing, the current layout is written so there is a file to read next time;
   * read and write errors are only printed.
   */
  @Override
  public void setTemplateFile(File file) {
    if (layoutConfigFile.exists()) {
      try {
        control.readXML(file);
      } catch (Exception ex) {
        ex.printStackTrace();;
      }
    } else {
      try {
        control.writeXML(file);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void setProjectFile(File file) {
    try {
      control.writeXML(file);
    } catch (IOException ex) {
      ex.printStackTrace();;
    }
  }

  @Override
  public File getProjectFile() {
    return layoutConfigFile;
  }

	public IROAFeatureBin getActiveBin() {
		return activeBin;
	}

	public MsFeatureIdentity getOriginalIdentity() {
		return originalIdentity;
	}

	public ChemicalModification getAdduct() {
		return binDataPanel.getSelectedModification();
	}
	
	public String getBinName(){
		return binDataPanel.getBinName();
	}
	
	/**
	 * Null when nothing is previewed, after SHOW_ORIGINAL, after a table selection was cleared, or
	 * after a new bin is loaded.
	 */
	public MsFeatureIdentity getNewIdentity(){
		return newIdentity;
	}
}
