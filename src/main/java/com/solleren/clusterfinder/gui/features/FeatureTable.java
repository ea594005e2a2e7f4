/*
 * Shows library MS features in a sortable, header-filtered Swing table, with custom renderers per
 * column and a hand cursor over the ID column. The constructor wires the model, row sorter,
 * renderers, mouse listeners, filter header and column adjuster in that order. loadFeatures
 * detaches the filter header while the model's rows are replaced, then reattaches it and resizes
 * the columns. The accessors and selectFeature read features back from the "Entry name" column by
 * view row, so results follow the current sort and filter. addFeatures and updateFeatures pass
 * features one at a time to the same model.
 */
package com.solleren.clusterfinder.gui.features;

import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.MsFeatureFormat;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.table2.renderer.CompoundNameRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

public class FeatureTable extends BaseTable{
    
private static final long serialVersionUID = -1796705932786773010L;
    
    /**
     * The single model behind both the table and featureSorter; later loads and updates change its
     * rows rather than replacing it.
     */
    private FeatureTableModel model = new FeatureTableModel();;
    private TableRowSorter<FeatureTableModel> featureSorter;
    private MouseMotionAdapter motionListener;
    

    public FeatureTable() {
        
        super();
        
        this.setModel(model);
        
        //set up Sorter
	featureSorter = new TableRowSorter<FeatureTableModel>();
        this.setRowSorter(featureSorter);
        featureSorter.setModel(model);
        // Comparators are keyed by the model's index for the named column, so the entry column
        // sorts by name with adduct and the ID column by identity ID rather than by string.
        featureSorter.setComparator(model.getColumnIndex("Entry name"), new MsFeatureComparator(SortProperty.NameWithAdduct));
	featureSorter.setComparator(model.getColumnIndex("ID"), new MsFeatureIdentityComparator(SortProperty.ID));

        //Set up renderers
        this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // cfRenderer, msfIdRenderer and mzRenderer are fields of BaseTable, assigned or used here
        // so the column setup below can attach them.
        this.cfRenderer = new FeatureCellRenderer(SortProperty.NameWithAdduct);
        this.msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);
        this.setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
        
        //enforce the above renderer on the columns
        columnModel.getColumn("Entry name").setCellRenderer(cfRenderer);
        columnModel.getColumn("Compound name").setCellRenderer(new CompoundNameRenderer());
        columnModel.getColumn("ID").setCellRenderer(msfIdRenderer);
        columnModel.getColumn("M/Z (C12)").setCellRenderer(mzRenderer);
        
        //set up motion listener for identitycellrendering
        motionListener = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();
                // The hand cursor appears only when the ID column is visible and the pointer is
                // over it; every other position resets to the default cursor, so leaving the
                // column restores it.
                if(columnModel.isVisible(columnModel.getColumn("ID"))){
                    // columnAtPoint gives a view column index, or -1 outside all columns, which
                    // never equals a real column index.
                    if(columnAtPoint(p) == columnModel.getColumnIndex("ID")){
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }else{
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }else{
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
        this.addMouseMotionListener(motionListener);
        // The identity renderer is registered for both clicks and motion, so it receives the same
        // pointer events as the cursor listener above.
        this.addMouseListener(msfIdRenderer);
        this.addMouseMotionListener(msfIdRenderer);
        this.addColumnSelectorPopup();
        
        //Set up Header Filtering
        thf = new TableFilterHeader(this, AutoChoices.ENABLED);
        // The filter header parses typed text into identities by database ID and into features by
        // plain name, comparing them with the matching comparators.
        thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));
        thf.getParserModel().setComparator(MsFeatureIdentity.class, new MsFeatureIdentityComparator(SortProperty.ID));
        thf.getParserModel().setFormat(MsFeature.class, new MsFeatureFormat(SortProperty.Name));
        thf.getParserModel().setComparator(MsFeature.class, new MsFeatureComparator(SortProperty.Name));
        
        //Set up Column Adjuster
        
        tca = new ColumnAdjuster(this);
        // Sizes the columns for the still-empty table; loadFeatures repeats this once rows exist.
        tca.adjustColumns();
    }
    
    public void loadFeatures(Collection<LibraryMsFeature> features){
        // The filter header is detached while the rows change and reattached afterwards.
        thf.setTable(null);
        
        // The input is already typed LibraryMsFeature, so the isInstance filter only drops null
        // entries; survivors are sorted by name before loading.
        Collection<LibraryMsFeature> sortedFeatures = features.stream().filter(LibraryMsFeature.class::isInstance).map(LibraryMsFeature.class::cast)
                .sorted(new MsFeatureComparator(SortProperty.Name))
                .collect(Collectors.toList());
        // Each step swallows its own exception, so a failure in setFeatures still lets the header
        // reattach and the columns adjust.
        try{
            model.setFeatures(sortedFeatures);
        }catch(Exception ee){}
        try{
            thf.setTable(this);
        }catch(Exception ee){}
        try{
            tca.adjustColumns();
        }catch(Exception ee){}
    }
    
    /*
     * ACCESSORS
     */
    
    public int indexOf(LibraryMsFeature feature){
        // Returns the first view row whose entry equals the feature, or -1 if none does, so the
        // result reflects the current sort and filter.
        int index = -1;
        int fCol = this.getColumnIndex("Entry name");
        for(int i = 0; i < this.getRowCount(); i++){
            if(feature.equals((LibraryMsFeature) getValueAt(i, fCol))){
                return i;
            }
        }
        return index;
    }
    
    public LibraryMsFeature getSelectedFeature(){
        
        // With several rows selected, getSelectedRow gives the lowest selected view row, so only
        // that feature is returned.
        if(this.getSelectedRow() > -1){
            return (LibraryMsFeature) this.getValueAt(this.getSelectedRow(), this.getColumnIndex("Entry name"));
        } else {
            return null;
        }
    }
    
    public Collection<LibraryMsFeature> getSelectedFeatures(){
        Collection<LibraryMsFeature> features = new ArrayList<>();
        int fCol = this.getColumnIndex("Entry name");
        if (getSelectedRows().length > 0) {
            for (int i : getSelectedRows()) {
                // Features are collected in ascending view-row order, not in the order the user
                // selected them.
                features.add((LibraryMsFeature) this.getValueAt(i, fCol));
            }
        }
        return features;
    }
    
    public LibraryMsFeature getPopupFeature(){
        
        // An empty table yields null even if popupRow, a BaseTable field, still holds an older row
        // index.
        if(this.getRowCount() == 0){
            return null;
        }
        
        if(popupRow > -1){
            int fCol = this.getColumnIndex("Entry name");
            if(this.getValueAt(popupRow, fCol) == null){
                return null;
            } 
            return (LibraryMsFeature) this.getValueAt(popupRow, fCol);
        } else {
            return null;
        }
    }
    
    /*
     * OPERATORS
     */
   
    public void addFeatures(Collection<LibraryMsFeature> features) {
        // Each feature goes to the model separately.
        for(LibraryMsFeature feature : features){
            model.addFeature(feature);
        }
    }
    
    /**
     * Writes the features' current values into their rows; features the table does not show are
     * skipped.
     */
    public void updateFeatures(Collection<LibraryMsFeature> features) {
        for(LibraryMsFeature feature : features){
            model.updateFeature(feature);
        }
    }
    
    public void selectFeature(LibraryMsFeature feature){
        this.clearSelection();
        int fCol = this.getColumnIndex("Entry name");
        for(int i = 0; i< this.getRowCount(); i++){
            // Selects and scrolls to only the first matching row; if none matches, the selection
            // stays cleared.
            if(this.getValueAt(i, fCol).equals(feature)){
                this.setRowSelectionInterval(i, i);
                this.scrollToSelected();
                return;
            }
        }
    }
    
}
