/*
 * Draws each feature tree node as a label whose text, icon and font depend on the type of the
 * node's user object. The superclass call first fills the label with the default text and
 * selection colours. The branch that matches the object's type then overrides what it needs.
 * Library features get a bold name with retention time, spectrum nodes get plain text with small
 * icons, and the two group nodes are recognised by identity with the model's label constants.
 */
package com.solleren.clusterfinder.gui.mlsreview.tree;

import com.solleren.clusterfinder.data.AdductSpectrum;
import com.solleren.clusterfinder.data.FileFeatureCollection;
import com.solleren.clusterfinder.data.FragmentSpectrum;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The feature tree renderer shows different icons depending on the objects
 * 
 *
 * @see FeatureTreeModel
 */

public class FeatureTreeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 3718159038472936178L;

    /**
     * Icons are loaded once per class: 24 pixels for feature, file and group nodes and 16 pixels
     * for spectrum nodes.
     */
    private static final Icon RAW_FILES_ICON = SwingComponents.loadSizedIcon("rawFiles", 24);

    private static final Icon LIBRARY_ICON = SwingComponents.loadSizedIcon("mlsLibrary", 24);

    private static final Icon COMPOUND_ICON = SwingComponents.loadSizedIcon("compoundInfo", 24);

    private static final Icon MS_ONE_ICON = SwingComponents.loadSizedIcon("msOneAnnotation", 16);

    private static final Icon FRAGMENT_ICON = SwingComponents.loadSizedIcon("msFragment", 16);

    private static final Icon MSMS_ICON = SwingComponents.loadSizedIcon("msms", 16);


    /**
     * The base font is that of a fresh JLabel, meaning the look and feel's label font when the
     * renderer is created.
     */
    private final Font FONT = new JLabel().getFont();
    private Font bigFont;

    private Font smallerFont;
    private Font smallFont;

    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(1,1,1,1); 

    /**
     * Create a new tree cell renderer
     */
    FeatureTreeCellRenderer() {
        super();

        // Example: a 12 pt base font gives a 14.4 pt bold big font and a 9.6 pt plain small font,
        // while smallerFont keeps 12 pt and only drops any style to plain.
        float fontSize = FONT.getSize() * 1.2F;
        bigFont = FONT.deriveFont(Font.BOLD,fontSize);

		this.smallerFont = FONT.deriveFont(Font.PLAIN, FONT.getSize());        
        float smallSize = FONT.getSize() * 0.8F;
        smallFont = FONT.deriveFont(Font.PLAIN, smallSize);
        
        
        // Default folder and leaf icons are cleared, so a node whose type matches none of the
        // branches below shows no icon.
        this.setOpenIcon(null);
        this.setClosedIcon(null);
        this.setLeafIcon(null);

    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
            Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {

        // DefaultTreeCellRenderer returns itself as the label, so this one instance is reused for
        // every row.
        JLabel r = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        
        // The border is reset on every call because the shared label would otherwise carry over
        // whatever the superclass set for the previous row.
        r.setBorder(EMPTY_BORDER);
        
        // Every node is assumed to be a DefaultMutableTreeNode; any other TreeNode type would
        // throw ClassCastException here.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        Object treeObject = node.getUserObject();
        
        if (treeObject instanceof LibraryMsFeature) {

            LibraryMsFeature lib = (LibraryMsFeature) treeObject;

            r.setFont(bigFont);

            // The text is the feature name followed by its retention time, in the configured
            // format, inside parentheses.
            r.setText(lib.getName()+" (RT "+ClusterFinderConfiguration.getRtFormat().format(lib.getRt())+")" );

            r.setIcon(COMPOUND_ICON);

        }
        
        
        if (treeObject instanceof AdductSpectrum) {
        	AdductSpectrum ms1 = (AdductSpectrum) treeObject;
        	
        	r.setText(ms1.getAdduct().getName());
        	
        	r.setIcon(MS_ONE_ICON);
        	
        	r.setFont(smallerFont);
        }
        
        
        if (treeObject instanceof FragmentSpectrum) {
        	FragmentSpectrum fragment = (FragmentSpectrum) treeObject;
        	
        	r.setText(fragment.getFragment());
        	
        	r.setIcon(FRAGMENT_ICON);
        	r.setFont(smallerFont);
        }
        
        
        if (treeObject instanceof TandemMassSpectrum) {
        	TandemMassSpectrum spectrum = (TandemMassSpectrum) treeObject;
        	
        	r.setText(spectrum.getUserFriendlyId());
        	
        	r.setIcon(MSMS_ICON);
        	
        	r.setFont(smallerFont);
        	
        	
        }

        // File collections keep the superclass text, which is the user object's toString.
        if (treeObject instanceof FileFeatureCollection) {

            r.setFont(bigFont);

            r.setIcon(RAW_FILES_ICON);

        }
        
        // identity check against the label constants used for the group nodes
        if (treeObject == FeatureTreeModel.DATA_FILES_LABEL) {
        	
        	
        	 r.setFont(smallerFont);
             r.setIcon(RAW_FILES_ICON);
        }

        
        // The root node's ROOT_LABEL matches none of these checks and keeps the default look with
        // no icon.
        if (treeObject == FeatureTreeModel.LIBRARY_FEATURES_LABEL) {
        	
        	
       	 r.setFont(smallerFont);
            r.setIcon(LIBRARY_ICON);
       }

        return r;
    }
}
