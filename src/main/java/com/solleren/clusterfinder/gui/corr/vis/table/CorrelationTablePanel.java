/*
 * Holds a nested docking area with four non-closable dockables, for the correlation matrix,
 * identified mass differences, molecular formulas and pairwise differences, and coordinates them.
 * loadCluster fills the matrix for one cluster and empties the other tables. A mouse listener on
 * the matrix is given this panel, and loadFormulas or showCorrelation fills the three detail
 * tables for one feature pair in a background task behind a progress dialog. The getters pass on
 * what the user has selected in the detail tables. The docking layout is read from or written to a
 * layout file through the ProjectFileHandler methods.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.corr.CorrelationPanel;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.plaf.TableHeaderUI;

/**
 * Base panel that holds the dialog panels for the correlation visualization
 * 
 * 
 */
public class CorrelationTablePanel extends DefaultSingleCDockable implements ProjectFileHandler {

    private static final Icon TABLE_ICON = SwingComponents.loadSizedIcon("table", 16);

    /**
     * Placed in the directory passed as formulaPath; used when the panel starts and whenever the
     * layout is saved.
     */
    private final File layoutFile;
    private CControl control;
    private CGrid grid;
    /**
     * Captured while the header still has its own UI, so setHeaderEnabled(true) can restore it
     * after setHeaderEnabled(false) has set it to null.
     */
    private TableHeaderUI tableHeaderUi;

    private CorrelationDataPanel correlationDataPanel;
    private MassDifferencePanel massDifferencePanel;
    private FormulaPanel formulaPanel;
    private PairwiseDifferencesPanel pairwisePanel;

    /**
     * The pair last passed to loadFormulas; FormulaLoadTask reads this field instead of taking an
     * argument, so it must be set before the task starts.
     */
    private CorrelationDataObject cdo;

    private CorrelationPanel correlationAnalysisPanel;
    /**
     * The last header state asked for; loadCluster applies it again to each cluster it loads.
     */
    private boolean headerEnabled;
    /**
     * activeCluster and selectedFile are null until the first loadCluster, and
     * setHeaderEnabled(true) passes them to the table's refresh.
     */
    private MsFeatureCluster activeCluster;
    private CorrelationMatrix clusterMatrix;
    private DataFile selectedFile;
    private ProgressDialog progressDialog;
    
    /**
     * The same instance is removed and added again around each reload, so it stays attached once
     * and not several times.
     */
    private CorrelationTableMouseListener mouseListener;

    public CorrelationTablePanel(CorrelationPanel correlationAnalysisPanel, Path formulaPath) {
        super("Correlation analysis panel", TABLE_ICON, "Correlation analysis table", null, DefaultCDockable.Permissions.MIN_MAX_STACK);

        layoutFile = formulaPath.resolve("CorrelationTablePanel.layout").toFile();
        this.setCloseable(false);
        this.correlationAnalysisPanel = correlationAnalysisPanel;

        setLayout(new BorderLayout(0, 0));

        control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
        control.setTheme("eclipse");
        DockablePanel.applyEclipseColors(control);

        grid = new CGrid(control);

        headerEnabled = true;

        correlationDataPanel = new CorrelationDataPanel(correlationAnalysisPanel);
        // Read right after the table is created, before anything can replace the header UI.
        tableHeaderUi = correlationDataPanel.getTable().getTableHeader().getUI();
        massDifferencePanel = new MassDifferencePanel(correlationAnalysisPanel);
        formulaPanel = new FormulaPanel(correlationAnalysisPanel);
        pairwisePanel = new PairwiseDifferencesPanel(correlationAnalysisPanel);

        // All four dockables share one grid cell covering the whole area and are stacked until the
        // saved layout rearranges them.
        grid.add(0, 0, 100, 100, correlationDataPanel, massDifferencePanel, formulaPanel, pairwisePanel);

        control.getContentArea().deploy(grid);

        add(control.getContentArea(), BorderLayout.CENTER);

        // Called after the grid is deployed so the layout file covers all four dockables; on a
        // first run the default layout is written out.
        this.setTemplateFile(layoutFile);
        
        
        // add the correlation table mouse listener to the correlation matrix table
        mouseListener = new CorrelationTableMouseListener(correlationDataPanel.getTable(), this);
        correlationDataPanel.getTable().addMouseListener(mouseListener);

    }
    
    
    public ChemicalModification getSelectedModificationOne() {
        return pairwisePanel.getSelectedModificationOne();
    }
    
    public ChemicalModification getSelectedModificationTwo() {
        return pairwisePanel.getSelectedModificationTwo();
    }
    
    /**
     * Empties all four tables; the stored cluster, file and pair are kept.
     */
    public void clearAll() {
        correlationDataPanel.getTable().clearTable();
        massDifferencePanel.getTable().clearTable();
        formulaPanel.getTable().clearTable();
        pairwisePanel.clearTable();
    }
    
    /**
     * The order is: detach the mouse listener, store the cluster and file, clear every table, load
     * the matrix, apply the header state again, then attach the listener again. As a result,
     * clicks during the reload are not handled, and the listener is never added twice.
     */
    public void loadCluster(MsFeatureCluster clust, DataFile dataFile, SortProperty property) {

       correlationDataPanel.getTable().removeMouseListener(mouseListener);
        
        activeCluster = clust;
        clusterMatrix = activeCluster.getClusterCorrelationMatrix();
        this.selectedFile = dataFile;

        clearAll();
        
        correlationDataPanel.getTable().loadCluster(activeCluster, selectedFile, property);

        // With the header enabled this also refreshes the matrix a second time, using the cluster
        // and file just stored.
        setHeaderEnabled(headerEnabled);
        
        // add the correlation table mouse listener to the correlation matrix table
        correlationDataPanel.getTable().addMouseListener(mouseListener);
    }

    /**
     * Stores the pair first so the task can see it, then gives the task to a progress dialog and
     * shows that dialog; the tables are filled by the task, not here.
     */
    public void loadFormulas(CorrelationDataObject cdo) {

        this.cdo = cdo;
        FormulaLoadTask task = new FormulaLoadTask();

        progressDialog = new ProgressDialog("Loading formulas ...", getContentPane(), task);
        progressDialog.setLocationRelativeTo(getContentPane());
        progressDialog.setVisible(true);
    }

    /**
     * Reads the enclosing panel's cdo field when it runs, rather than a value captured when the
     * task was built.
     */
    class FormulaLoadTask extends BackgroundTask {

        final CorrelationTablePanel owner = CorrelationTablePanel.this;

        public FormulaLoadTask() {

        }

        @Override
        public Void computeInBackground() {

            // Fills, in order, the formula table, the mass difference table, the feature details
            // of the correlation panel for the two features of the pair, and the pairwise table.
            this.owner.formulaPanel.getTable().setCorrelation(cdo);
            this.owner.massDifferencePanel.getTable().setDataObject(cdo);

            // Holds exactly two features, feature one followed by feature two.
            Collection activeClusterFeatures = new ArrayList<>();
            activeClusterFeatures.add(cdo.getFeatureOne());
            activeClusterFeatures.add(cdo.getFeatureTwo());
            this.owner.correlationAnalysisPanel.showFeatureDetails(activeClusterFeatures);
            this.owner.pairwisePanel.setDataObject(cdo);
            // The tables are filled as side effects, so the task returns no result.
            return null;
        }

        @Override
        public Object doInBackground() throws Exception {
            return computeInBackground();
        }

    }

    @Override
    public void setTemplateFile(File projectFile) {
        // Whether to read or write depends on whether layoutFile exists, while the I/O uses the
        // argument; the constructor passes layoutFile, so the two agree. A read failure of any
        // kind is printed, and the grid layout stays in place.
        if (layoutFile.exists()) {
            try {
                control.readXML(projectFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                control.writeXML(projectFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setProjectFile(File projectFile) {
        try {
            // Saves the current docking layout to the given file; an IOException is only printed.
            control.writeXML(projectFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }

    /**
     * Disabling removes the header's UI delegate by setting it to null. Enabling puts back the
     * delegate captured in the constructor and refreshes the table with the active cluster and
     * file. Both paths finish with revalidate and repaint so the change shows at once.
     */
    public void setHeaderEnabled(boolean enable) {
        headerEnabled = enable;
        if (enable) {
            if (correlationDataPanel.getTable().getTableHeader() != null) {

                correlationDataPanel.getTable().getTableHeader().setUI(tableHeaderUi);
            }
            correlationDataPanel.getTable().refresh(activeCluster, selectedFile);
        } else {
            if (correlationDataPanel.getTable().getTableHeader() != null) {

                correlationDataPanel.getTable().getTableHeader().setUI(null);
            }

        }
        correlationDataPanel.getTable().revalidate();
        correlationDataPanel.getTable().repaint();
    }

    /**
     * @return the correlation data object
     */
    public CorrelationDataObject getCorrelationDataObject() {
        return this.cdo;
    }

    /**
     * @return the selected mass difference
     */
    public ChemicalModification getSelectedMassDifference() {
        return massDifferencePanel.getSelectedMassDifference();
    }
    
    /**
     * Passed on from the selected row of the pairwise differences table.
     */
    public double getSelectedNeutralMass() {
        return pairwisePanel.getSelectedNeutralMass();
    }
    
    public int getSelectedCarbonCount() {
        return pairwisePanel.getSelectedCarbonCount();
    }

    /**
     * @return the selected formula
     */
    public String getSelectedFormula() {
        return formulaPanel.getSelectedFormula();
    }

    /*
     * Names the cluster visualizer uses for the members above.
     */

    public void showCluster(MsFeatureCluster cluster, DataFile dataFile, SortProperty property) {
        // Does exactly what loadCluster does.
        loadCluster(cluster, dataFile, property);
    }

    /**
     * Shows the pair clicked in the correlation matrix in the formula, mass difference and
     * pairwise tables.
     */
    public void showCorrelation(CorrelationDataObject cdo) {
        loadFormulas(cdo);
    }

    /**
     * Returns the pair last passed to loadFormulas, not a selection read from a table.
     */
    public CorrelationDataObject getSelectedCorrelationData() {
        return getCorrelationDataObject();
    }

    /**
     * The mass difference selected for the pair.
     */
    public ChemicalModification getFirstModification() {
        return getSelectedMassDifference();
    }

    /**
     * The modification of the pair's first feature selected in the pairwise differences.
     */
    public ChemicalModification getSecondModification() {
        return getSelectedModificationOne();
    }

    /**
     * The modification of the pair's second feature selected in the pairwise differences.
     */
    public ChemicalModification getThirdModification() {
        return getSelectedModificationTwo();
    }

    /**
     * The neutral mass of the selected pairwise difference, the mass the database is searched for.
     */
    public double getSearchTolerance() {
        return getSelectedNeutralMass();
    }

    /**
     * The carbon count of the selected pairwise difference.
     */
    public int getSelectedRowIndex() {
        return getSelectedCarbonCount();
    }

    /**
     * The selected formula.
     */
    public String getSelectedName() {
        return getSelectedFormula();
    }
}
