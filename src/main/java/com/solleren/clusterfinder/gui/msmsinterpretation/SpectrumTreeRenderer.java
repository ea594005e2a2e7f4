/*
 * Cell renderer for the project tree that picks an icon and font from the type of each node's user
 * object. The default open, closed and leaf icons are cleared, so a node whose object matches none
 * of the checked types, such as a plain text label, shows no icon.
 */
package com.solleren.clusterfinder.gui.msmsinterpretation;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.CompositeTandemMsInfoBundle;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrumCollection;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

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

public class SpectrumTreeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 626574188837349442L;

	// AVERAGE SPECTRA
	private static final Icon AVG_SPECTRUM_ICON = SwingComponents.loadSizedIcon("avgSpectrum", 24);

	// MSMS
	private static final Icon MSMS_ICON = SwingComponents.loadSizedIcon("msms", 16);
	/**
	 * Icons are loaded once per class and shared by all renderer instances.
	 */
	private static final Icon COMPOSITE_MSMS_ICON = SwingComponents.loadSizedIcon("compositeMsms", 24);
	private static final Icon MSMS_COLLECTION_ICON = SwingComponents.loadSizedIcon("msmsCollection", 24);

	// SPECTRA
	private static final Icon SPECTRUM_COLLECTION_ICON = SwingComponents.loadSizedIcon("spectrumCollection", 24);
	private static final Icon SPECTRUM_ICON = SwingComponents.loadSizedIcon("spectrumicon", 16);

	// Fonts
	private final Font FONT = (new JLabel()).getFont();
	private Font bigFont;
	private Font smallerFont;
	private Font smallFont;

	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);

	public SpectrumTreeRenderer() {

		// Fonts scale from the default label font: at size 12 the big font is 14.4 bold, the
		// smaller one stays 12 and the small one is 9.6.
		float size = FONT.getSize() * 1.2f;
		bigFont = FONT.deriveFont(Font.BOLD, size);
		smallerFont = FONT.deriveFont(Font.PLAIN, FONT.getSize());
		size = FONT.getSize() * .8f;
		smallFont = FONT.deriveFont(Font.PLAIN, size);

		this.setOpenIcon(null);
		this.setClosedIcon(null);
		this.setLeafIcon(null);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		JLabel label;
		// The superclass configures and returns this renderer as a JLabel, so the calls below
		// adjust the same component that is reused for every row.
		label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// The empty border pads every row by 3 pixels on each side.
		label.setBorder(EMPTY_BORDER);
		if (sel) // keep the text white while the node is selected
			label.setForeground(Color.WHITE);
		// Every node is assumed to be a DefaultMutableTreeNode; any other node type throws a
		// ClassCastException here.
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();

		// msms spectra
		if (userObject instanceof TandemMassSpectrum) {
			// The checks are separate ifs, so an object matching several types takes the icon and
			// font of the last matching block.
			label.setIcon(MSMS_ICON);
			label.setFont(smallerFont);
		}

		// composite msms bundles
		if (userObject instanceof CompositeTandemMsInfoBundle) {
			label.setIcon(COMPOSITE_MSMS_ICON);
			label.setFont(bigFont);
		}

		// msms spectrum collections
		if (userObject instanceof TandemMassSpectrumCollection) {
			label.setFont(smallFont);
			label.setIcon(MSMS_COLLECTION_ICON);
		}

		// average spectrum
		if (userObject instanceof AverageMassSpectrum) {
			label.setFont(smallerFont);
			label.setIcon(AVG_SPECTRUM_ICON);
		}

		return label;
	}

}
