/*
 * Builds the table data for one cluster's correlation matrix in one data file. populate and
 * populateSorted both clear the model, add six fixed columns and then one column per identity, and
 * add one row per identity holding its bin twice (for the edit and delete buttons), the identity,
 * an HTML formula, mass and m/z summary, the primary adduct, the lock flag, then the matrix cells.
 * The two differ only in identity order: populate uses the matrix order, populateSorted the order
 * for a SortProperty. A parallel boolean array, rebuilt on each populate, marks only the Edit and
 * Delete cells editable.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FormulaUtils2;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableModel;

import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class CorrelationTableModel2 extends DefaultTableModel {

    private static final long serialVersionUID = -2255333897437827150L;

    /**
     * These labels equal the names given to addColumn, so getColumnIndex can find the fixed
     * columns by them.
     */
    public static final String editLabel = "Edit";
    public static final String deleteLabel = "Delete";
    public static final String idLabel = "ID";
    public static final String formulaMzLabel = "Observed formula & M/Z";
    public static final String lockLabel = "Lock";
    public static final String adductLabel = "Adduct";
    
   
    
    /**
     * Indexed [row][column]; rows are identities and columns are the fixed columns plus one per
     * identity.
     */
    private boolean[][] editableCells;

    /**
     * Count of fixed columns, taken after they are added (six); identity k sits at column
     * stdColumnCount + k.
     */
    private int stdColumnCount;
    /**
     * The table uses these names to tell fixed headers from identity headers; the list is replaced
     * on each populate.
     */
    private Collection<String> stdColumnNames;

    /**
     * populate the model data with cluster and selected file information
     * @param cluster
     * @param file 
     */
    public void populate(MsFeatureCluster cluster, DataFile file) {
        // Both rows and columns are dropped, so the columns are built anew on each call.
        clearModel();
        
        this.stdColumnNames = new ArrayList<>();
        addColumn("Edit");
        stdColumnNames.add(editLabel);
        addColumn("Delete");
        stdColumnNames.add(deleteLabel);
        addColumn("ID");
        stdColumnNames.add(idLabel);
        addColumn("Observed formula & M/Z");
        stdColumnNames.add(formulaMzLabel);
        addColumn("Adduct");
        stdColumnNames.add(adductLabel);
        
        addColumn("Lock");
        stdColumnNames.add(lockLabel);
        

        stdColumnCount = this.getColumnCount();
        MsFeatureIdentity[] featureIdentities = cluster.getClusterCorrelationMatrix().getIdentities();
        // Example: 3 identities give a 3 by 9 array, all false until the rows are filled.
        editableCells = new boolean[featureIdentities.length][stdColumnCount + featureIdentities.length];
        for (int i = 0; i < featureIdentities.length; i++) {
            // Identity columns take the identity's name as header; with duplicate names
            // getColumnIndex returns the first match.
            addColumn(featureIdentities[i].getIdentityName());

        }

        for (int r = 0; r < featureIdentities.length; r++) {
            IROAFeatureBin bin = cluster.getClusterCorrelationMatrix().getBinForIdentity(featureIdentities[r]);
            LCMSFeature f = cluster.getFeatureByFileAndIdentity(file,featureIdentities[r]);
            int c = 0;
            Object[] row = new Object[stdColumnCount + featureIdentities.length];
            // The same bin goes into both button cells, and these two are the only editable cells
            // in the row.
            row[c] = bin;
            editableCells[r][c] = true;
            c++;
            row[c] = bin;
            editableCells[r][c] = true;
            c++;
            row[c] = featureIdentities[r];
            editableCells[r][c] = false;
            c++;
            
            IMolecularFormula formula = null;
            // A formula is built only when the identity has one, and then has the bin's primary
            // adduct applied.
            if (featureIdentities[r].getCompoundIdentity().getFormula()!=null)
                formula = FormulaUtils2.applyModification(featureIdentities[r].getCompoundIdentity().getFormula(), bin.getPrimaryAdduct());
            // The HTML text lets one cell show bold lines and line breaks; the formula line is
            // left out when there is no formula. The mass comes from the bin's primary identity,
            // the m/z from the bin's monoisotopic value.
            String formulaString = "<HTML>";
            if (formula != null) {
                formulaString = formulaString + "<B>" + MolecularFormulaManipulator.getString(formula) + "</B>"+"<BR>";
            }
            String massString = formulaString + "Mass: " + ClusterFinderConfiguration.getMzFormat().format(bin.getPrimaryIdentity().getCompoundIdentity().getExactMass()) + "<BR>";
            row[c] = massString + "<B>M/Z: " + ClusterFinderConfiguration.getMzFormat().format(bin.getMonoisotopicMz()) + "</B>";
            editableCells[r][c] = false;
            c++;
            row[c] = bin.getPrimaryAdduct();
            editableCells[r][c] = false;
            c++;
            // The lock flag is read for this file's feature for the identity; the table's Lock
            // renderer and lock toggle use this value.
            row[c] = cluster.isFeatureIdLocked(f);
            editableCells[r][c] = false;
            
            for (int r2 = 0; r2 < featureIdentities.length; r2++) {
                CorrelationDataObject cdo = cluster.getClusterCorrelationMatrix().getCorrelation(featureIdentities[r], featureIdentities[r2],file);
                // A missing correlation object gives a coefficient of 0.0 below the diagonal,
                // while the cell above it stays null.
                double cc = 0d;
                
                if (cdo != null) {
                    cc = cdo.getCorrelation();
                }
                editableCells[r][stdColumnCount + r2] = false;
                // upper triangle holds the correlation data, the diagonal stays empty
                if (r2 > r) {
                    // Example: 3 identities, row 1: column 6 (identity 0) gets a Double
                    // coefficient, column 7 (itself) stays null, and column 8 gets the
                    // CorrelationDataObject for identities 1 and 2.
                    row[stdColumnCount + r2] = cdo;
                    
                }
                // lower triangle holds the correlation coefficient
                if (r2 < r) {
                    row[stdColumnCount + r2] = cc;
                    
                }
            }

            addRow(row);
        }
    }
    
     /**
     * populate the model data with cluster and selected file information with sorting
     * @param cluster
     * @param file 
     */
    public void populateSorted(MsFeatureCluster cluster, DataFile file,SortProperty property) {
        // Same layout as populate; only the identity order differs.
        clearModel();
        
        this.stdColumnNames = new ArrayList<>();
        addColumn("Edit");
        stdColumnNames.add(editLabel);
        addColumn("Delete");
        stdColumnNames.add(deleteLabel);
        addColumn("ID");
        stdColumnNames.add(idLabel);
        addColumn("Observed formula & M/Z");
        stdColumnNames.add(formulaMzLabel);
        addColumn("Adduct");
        stdColumnNames.add(adductLabel);
        
        addColumn("Lock");
        stdColumnNames.add(lockLabel);
        

        stdColumnCount = this.getColumnCount();
        // Rows and identity columns share this one order, so the diagonal still falls where row
        // and column identity are the same.
        MsFeatureIdentity[] featureIdentities = cluster.getClusterCorrelationMatrix().getSortedIdentities(property);
        editableCells = new boolean[featureIdentities.length][stdColumnCount + featureIdentities.length];
        for (int i = 0; i < featureIdentities.length; i++) {
            addColumn(featureIdentities[i].getIdentityName());

        }

        for (int r = 0; r < featureIdentities.length; r++) {
            IROAFeatureBin bin = cluster.getClusterCorrelationMatrix().getBinForIdentity(featureIdentities[r]);
            LCMSFeature f = cluster.getFeatureByFileAndIdentity(file,featureIdentities[r]);
            int c = 0;
            Object[] row = new Object[stdColumnCount + featureIdentities.length];
            row[c] = bin;
            editableCells[r][c] = true;
            c++;
            row[c] = bin;
            editableCells[r][c] = true;
            c++;
            row[c] = featureIdentities[r];
            editableCells[r][c] = false;
            c++;
            
            IMolecularFormula formula = null;
            if (featureIdentities[r].getCompoundIdentity().getFormula()!=null)
                formula = FormulaUtils2.applyModification(featureIdentities[r].getCompoundIdentity().getFormula(), bin.getPrimaryAdduct());
            String formulaString = "<HTML>";
            if (formula != null) {
                formulaString = formulaString + "<B>" + MolecularFormulaManipulator.getString(formula) + "</B>"+"<BR>";
            }
            String massString = formulaString + "Mass: " + ClusterFinderConfiguration.getMzFormat().format(bin.getPrimaryIdentity().getCompoundIdentity().getExactMass()) + "<BR>";
            row[c] = massString + "<B>M/Z: " + ClusterFinderConfiguration.getMzFormat().format(bin.getMonoisotopicMz()) + "</B>";
            editableCells[r][c] = false;
            c++;
            row[c] = bin.getPrimaryAdduct();
            editableCells[r][c] = false;
            c++;
            row[c] = cluster.isFeatureIdLocked(f);
            editableCells[r][c] = false;
            
            for (int r2 = 0; r2 < featureIdentities.length; r2++) {
                CorrelationDataObject cdo = cluster.getClusterCorrelationMatrix().getCorrelation(featureIdentities[r], featureIdentities[r2],file);
                double cc = 0d;
                
                if (cdo != null) {
                    cc = cdo.getCorrelation();
                }
                editableCells[r][stdColumnCount + r2] = false;
                // upper triangle holds the correlation data, the diagonal stays empty
                if (r2 > r) {
                    row[stdColumnCount + r2] = cdo;
                    
                }
                // lower triangle holds the correlation coefficient
                if (r2 < r) {
                    row[stdColumnCount + r2] = cc;
                    
                }
            }

            addRow(row);
        }
    }

    public void clearModel() {
        // Rows are dropped before columns; editableCells is left as it was and is replaced by the
        // next populate.
        this.setRowCount(0);
        this.setColumnCount(0);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Looked up directly, so it is valid only for cells created by the last populate.
        return editableCells[row][col];
    }

    /**
     * Linear search by header name; returns the first match, or -1 when no column has that name.
     */
    public int getColumnIndex(String colName) {
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (this.getColumnName(i).equals(colName)) {
                return i;
            }
        }
        
        return -1;
    }
    
    public int getStdColumnCount(){
        return this.stdColumnCount;
    }
    
    public Collection<String> getStdColumnNames(){
        return this.stdColumnNames;
    }

}
