/*
 * Draws project tree nodes with a font, icon, text and colour chosen by the type or label of each
 * node's user object. The constructor derives three fonts from the default label font and removes
 * the default open, closed and leaf icons. Each render call first lets the Swing base renderer set
 * up the label, then overrides its look through separate checks on the user object. Nodes that
 * match none of the checks keep the base text and get no icon.
 */
package com.solleren.clusterfinder.gui.tree;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedChromatogram;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import umich.ms.datatypes.scan.IScan;

public class NodeRenderer extends DefaultTreeCellRenderer {
	
	private static final long serialVersionUID = 626574188837349442L;
	
	private static final Icon averageSpectrumIcon = SwingComponents.loadSizedIcon("avgSpectrum", 24);
	private static final Icon averageFeatureSpectrumIcon = SwingComponents.loadSizedIcon("avgFeatureSpectrum", 24);
	private static final Icon chromatogramCollectionIcon = SwingComponents.loadSizedIcon("chromatogramCollection", 24);
	private static final Icon chromatogramIcon = SwingComponents.loadSizedIcon("chromatogram", 24);
	private static final Icon blueChromatogramIcon = SwingComponents.loadSizedIcon("chromatogramBlue", 24);
	private static final Icon compoundCollectionIcon = SwingComponents.loadSizedIcon("compoundCollection", 24);

	private static final Icon cpdFeatureFoundIcon = SwingComponents.loadSizedIcon("cpdFeatureFound", 24);
	private static final Icon cpdFeatureNotFoundIcon = SwingComponents.loadSizedIcon("cpdFeatureNotFound", 24);
	private static final Icon cpdFeatureIcon = SwingComponents.loadSizedIcon("cpdFeature", 24);
	
	private static final Icon iroaIcon = SwingComponents.loadSizedIcon("IROAIcon", 24);
	private static final Icon ecc24Icon = SwingComponents.loadSizedIcon("ecc24", 24);

	private static final Icon featureCollectionIcon = SwingComponents.loadSizedIcon("featureCollection", 24);
	private static final Icon ionChromatogramsIcon = SwingComponents.loadSizedIcon("ionChroms", 24);
	private static final Icon projectFolderIcon = SwingComponents.loadSizedIcon("projectfolder", 24);
	private static final Icon rawFilesIcon = SwingComponents.loadSizedIcon("rawFiles", 24);
	private static final Icon scanCollectionIcon = SwingComponents.loadSizedIcon("scanCollection", 24);
	private static final Icon spectrumCollectionIcon = SwingComponents.loadSizedIcon("spectrumCollection", 24);
	private static final Icon spectrumIcon = SwingComponents.loadSizedIcon("spectrumicon", 16);
	
	private final Font FONT;
	private Font bigFont; 
	private Font smallerFont;
	private Font smallFont;
	private static final Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	
	private static final Color redColor = new Color(255, 0, 0);
	private static final Color blueColor = new Color(0, 0, 255);
	
	public NodeRenderer() {
		
		FONT = new JLabel().getFont();
		// With a 12 point default font, bigFont is bold at 14.4, smallerFont stays plain at 12 and
		// smallFont is plain at 9.6.
		final float bigSize = FONT.getSize() * 1.2f;
		bigFont = FONT.deriveFont(Font.BOLD, bigSize);
		smallerFont = FONT.deriveFont(Font.PLAIN, FONT.getSize());
		final float smallSize = FONT.getSize() * 0.8f;
		smallFont = FONT.deriveFont(Font.PLAIN, smallSize);
		
		// Remove some of the icons
		setOpenIcon(null);
		setClosedIcon(null);
		setLeafIcon(null);
	}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
				
		// DefaultTreeCellRenderer returns itself, so one label is reused for every node, and each
		// call must set whatever it changes.
		JLabel lbl = (JLabel) super.getTreeCellRendererComponent(tree, 
				value, selected, expanded, leaf, row, hasFocus);
		lbl.setBorder(emptyBorder);
		
		
		// Selected nodes are drawn in white, and the type checks below set their own colours only
		// when the node is not selected, so the white stays.
		if (selected) {			
			// Special for selected
			lbl.setForeground(Color.WHITE);
		}
		
		// The tree must hold DefaultMutableTreeNode nodes, or this cast fails.
		Object val = ((DefaultMutableTreeNode)value).getUserObject();
		
		if (val instanceof ClusterFinderProject) {
			lbl.setIcon(projectFolderIcon);
			lbl.setFont(bigFont);
		}
		// Top-level group labels use the big font, while their sub-groups use the regular-size
		// font.
		if (val == "Data files") {
			lbl.setFont(bigFont);
			lbl.setIcon(rawFilesIcon);
		}
		
		if (val == "Scans") {
			lbl.setFont(smallerFont);
			lbl.setIcon(scanCollectionIcon);
		}
		
		if (val == "Chromatograms") {
			lbl.setFont(smallerFont);
			lbl.setIcon(chromatogramCollectionIcon);
		}
		
		if (val == "Spectra") {
			lbl.setFont(smallerFont);
			lbl.setIcon(spectrumCollectionIcon);
		}
				
		if (val instanceof DataFile) {
			lbl.setFont(smallerFont);
			
			if (!selected) {
				// The stored colour is an RGB int passed to Color(int), which ignores the top
				// byte, so 0xFF0000 paints the name red; a null colour keeps the default
				// foreground.
				Integer col = ((DataFile)val).getColor();
				if (col != null) {
					lbl.setForeground(new Color(col));
				}
			}
						
			lbl.setIcon(iroaIcon);
		}
		
		if (val instanceof IScan) {
			IScan scan = (IScan) val;
			
			lbl.setIcon(spectrumIcon);
			lbl.setFont(smallFont);
						
			// The text holds the scan number, the formatted retention time and the polarity. Scans
			// above MS level 1 also get the precursor m/z range as two formatted bounds joined by
			// a tilde.
			String str = "Scan #" + scan.getNum();
			str = str + " (RT " + ClusterFinderConfiguration.getRtFormat().format(scan.getRt()) +  ") " + scan.getPolarity().toString();
			
			if (scan.getMsLevel() > 1) {
				str = str + "; isol. " + ClusterFinderConfiguration.getMzFormat().format(scan.getPrecursor().getMzRangeStart()) + "~" + ClusterFinderConfiguration.getMzFormat().format(scan.getPrecursor().getMzRangeEnd());
			}
			
			
			lbl.setText(str);
			
			if (!selected) {
				// Unselected scans above MS level 1 are red, and MS1 scans are blue.
				if (scan.getMsLevel() > 1) {
					lbl.setForeground(Color.red);
				} else {
					lbl.setForeground(Color.blue);
				}
			}
		}
		
				
		
		
		if (val instanceof ExtractedChromatogram) {
			
			lbl.setFont(smallerFont);
						
			lbl.setIcon(chromatogramIcon);
		} 
		
		if (val instanceof AverageMassSpectrum) {
			lbl.setFont(smallerFont);
			lbl.setIcon(averageSpectrumIcon);
		}
		
		
		return lbl;
	}
	
	
}
