/*
 * Renders each node of the bin tree by letting the default renderer build its label, then
 * replacing icon, font and colour according to the type of the node's user object. A feature bin
 * gets an icon chosen from its pattern class, reference status, edit or approval state or identity
 * score, and split peaks get a red overlay on top of that icon. A feature gets its data file's
 * colour and a quality-score or orphan icon. Spectra, file collections and two named folder
 * strings get fixed icons. Icons are loaded into static fields when the class initialises, and the
 * three fonts are derived from the default label font when the renderer is constructed.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.FileFeatureCollection;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrumCollection;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.LTRSReferenceStatus;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BinTreeCellRenderer extends DefaultTreeCellRenderer
{
    private static final long serialVersionUID = 3718159038472936178L;
    private static final Icon spectrumIcon = SwingComponents.loadSizedIcon("spectrumicon", 16);
    private static final Icon spectrumIconGood = SwingComponents.loadSizedIcon("spectrumicon-good", 16);
    private static final Icon spectrumIconMedium = SwingComponents.loadSizedIcon("spectrumicon-medium", 16);
    private static final Icon spectrumIconBad = SwingComponents.loadSizedIcon("spectrumicon-bad", 16);

    private static final Icon goodBinIcon = SwingComponents.loadSizedIcon("goodBin", 24);
    private static final Icon problemBinIcon = SwingComponents.loadSizedIcon("problemBin", 24);
    private static final Icon poorBinIcon = SwingComponents.loadSizedIcon("poorBin", 24);
    private static final Icon manualBinIcon = SwingComponents.loadSizedIcon("manualBin", 24);
    private static final Icon approvedBinIcon = SwingComponents.loadSizedIcon("approvedBin", 24);
    private static final Icon orphanC12Icon = SwingComponents.loadSizedIcon("orphanC12", 24);
    private static final Icon c12OrphanBinApprovedIcon = SwingComponents.loadSizedIcon("C12OrphanBinApproved", 24);
    private static final Icon orphanC13Icon = SwingComponents.loadSizedIcon("orphanC13", 24);
    private static final Icon c13OrphanBinApprovedIcon = SwingComponents.loadSizedIcon("C13OrphanBinApproved", 24);
    private static final Icon c12OrphanBinIcon = SwingComponents.loadSizedIcon("C12OrphanBin", 24);
    private static final Icon c13OrphanBinIcon = SwingComponents.loadSizedIcon("C13OrphanBin", 24);
    private static final Icon fluxBinIcon = SwingComponents.loadSizedIcon("fluxBin", 24);

    private static final Icon msmsIcon = SwingComponents.loadSizedIcon("msms", 16);
    private static final Icon compositeMsmsIcon = SwingComponents.loadSizedIcon("compositeMsms", 24);
    private static final Icon rawFilesIcon = SwingComponents.loadSizedIcon("rawFiles_24", 24);
    private static final Icon adductXicFolderIcon = SwingComponents.loadSizedIcon("adductXICFolder", 24);
    private static final Icon fileIcon = SwingComponents.loadSizedIcon("File", 24);
    private static final Icon msmsCollectionIcon = SwingComponents.loadSizedIcon("msmsCollection", 24);
    private static final Icon tentativeRefBinIcon = SwingComponents.loadSizedIcon("tentativeRefBin", 24);
    private static final Icon confirmedRefBinIcon = SwingComponents.loadSizedIcon("confirmedRefBin", 24);

    /**
     * Base font taken from a fresh label, so all derived sizes follow the default label font in
     * effect when the renderer is created.
     */
    private final Font FONT = new JLabel().getFont();
    private Font bigFont, smallerFont, smallFont;
    private static final Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    private static final Color libraryColor = Color.decode("#238443");

    /**
     * Derives the node fonts from FONT. bigFont is bold at 1.2 times the base size, so a 12-point
     * base gives 14.4; smallerFont is plain at the base size; smallFont is plain at 0.8 times,
     * giving 9.6. Clearing the open, closed and leaf icons means a node matched by no case below
     * shows no icon.
     */
    BinTreeCellRenderer()
    {
        super();
        float bigSize = FONT.getSize() * 1.2f;
        this.bigFont = FONT.deriveFont(Font.BOLD, bigSize);
        this.smallerFont = FONT.deriveFont(Font.PLAIN, FONT.getSize());
        float smallSize = FONT.getSize() * 0.8f;
        this.smallFont = FONT.deriveFont(Font.PLAIN, smallSize);

        this.setOpenIcon(null);
        this.setClosedIcon(null);
        this.setLeafIcon(null);
    }

    @Override
    public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus)
    {
        // The default renderer returns itself with text, selection colours and the default icon
        // already set. The steps below only override icon, border, font and foreground, and they
        // change the same object as this.
        JLabel treeCellRendererComponent = (javax.swing.JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Gives every row a one-pixel empty margin on all sides in place of the default border.
        treeCellRendererComponent.setBorder(emptyBorder);

        // Every node must be a DefaultMutableTreeNode; any other node type makes this cast throw
        // ClassCastException.
        DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) value;
        Object userObject = defaultMutableTreeNode.getUserObject();
        double score = 0;

        // choose icon, colour and font for a feature bin depending on its pattern class and state
        if (userObject instanceof IROAFeatureBin)
        {
            IROAFeatureBin bin = ((IROAFeatureBin) userObject);

            // For a complete pattern, a reference status other than NONE picks the tentative or
            // confirmed reference icon; any other status leaves the icon empty. Without a
            // reference status, a manual edit takes precedence over approval. A bin that is
            // neither edited nor approved gets an icon drawn from its primary identity's score, or
            // 0 when it has no identity.
            if (bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
            {
                if (bin.getLtrsReferenceStatus() != null && !bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.NONE))
                {
                    if (bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.TENTATIVE))
                    {
                        treeCellRendererComponent.setIcon(tentativeRefBinIcon);
                    }
                    if (bin.getLtrsReferenceStatus().equals(LTRSReferenceStatus.CONFIRMED))
                    {
                        treeCellRendererComponent.setIcon(confirmedRefBinIcon);
                    }
                }
                else
                {
                    // Normal bin
                    if (bin.manuallyEdited())
                    {
                        treeCellRendererComponent.setIcon(manualBinIcon);
                    }
                    else if (bin.isApproved())
                    {
                        treeCellRendererComponent.setIcon(approvedBinIcon);
                    }
                    else
                    {
                        MsFeatureIdentity primaryIdentity = bin.getPrimaryIdentity();
                        score = primaryIdentity != null ? primaryIdentity.getScore() : 0d;
                        treeCellRendererComponent.setIcon(new BinScoreIcon(24, score));
                    }
                }
            }
            // These class checks are separate ifs, but a bin has one pattern class, so at most one
            // of them applies. A bin of none of the four classes keeps no icon.
            if (bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
            {
                if (bin.isApproved())
                {
                    treeCellRendererComponent.setIcon(c12OrphanBinApprovedIcon);
                }
                else
                {
                    treeCellRendererComponent.setIcon(c12OrphanBinIcon);
                }
            }
            if (bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
            {
                if (bin.isApproved())
                {
                    treeCellRendererComponent.setIcon(c13OrphanBinApprovedIcon);
                }
                else
                {
                    treeCellRendererComponent.setIcon(c13OrphanBinIcon);
                }
            }
            if (bin.getIroaPatternClass().equals(IROAPatternClass.FLUX_PATTERN))
            {
                treeCellRendererComponent.setIcon(fluxBinIcon);
            }
            // Bins identified from a library are drawn in green. The default renderer resets the
            // foreground on every call, so this colour does not carry over to later rows.
            if (bin.getPrimaryIdentity() != null && (bin.getPrimaryIdentity().getIdSource().equals(CompoundIdSource.LIBRARY)
                    || bin.getPrimaryIdentity().getIdSource().equals(CompoundIdSource.LIBRARY_MS2)))
            {
                this.setForeground(libraryColor);
            }

            // indicate split peaks with red
            if (bin.isSplitPeak())
            {
                // overlay a red marker in the top right corner of the current icon
                treeCellRendererComponent.setIcon(new SplitPeakIcon(treeCellRendererComponent.getIcon()
                ));
            }

            treeCellRendererComponent.setFont(bigFont);
        }

        if (userObject instanceof IROAFeature)
        {
            IROAFeature feature = ((IROAFeature) userObject);
            // The data file colour is a packed RGB integer or null; null keeps the default text
            // colour.
            Integer color = feature.getDataFile().getColor();
            if (color != null)
            {
                treeCellRendererComponent.setForeground(new Color(color));
            }
            if (feature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
            {
                // QualityScoreIcon treats the score as 0 to 100 and draws a dot that shifts from
                // red toward green as the score rises.
                double qualityScore = ((IROAFeature) userObject).getQualityScore();
                treeCellRendererComponent.setIcon(new QualityScoreIcon(16, qualityScore));
            }
            if (feature.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
            {
                treeCellRendererComponent.setIcon(orphanC12Icon);
            }
            if (feature.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
            {
                treeCellRendererComponent.setIcon(orphanC13Icon);
            }
            treeCellRendererComponent.setFont(smallerFont);
        }
        if (userObject instanceof TandemMassSpectrum)
        {
            treeCellRendererComponent.setIcon(msmsIcon);

        }
        if (userObject instanceof CompositeTandemMs)
        {
            treeCellRendererComponent.setIcon(compositeMsmsIcon);
        }

        if (userObject instanceof FileFeatureCollection)
        {
            treeCellRendererComponent.setFont(bigFont);

            treeCellRendererComponent.setIcon(fileIcon);
        }
        // Matched by reference (==), so the user object must be the identical String instance as
        // this literal. An equal String built at run time falls through and gets no folder icon.
        if (userObject == "Peaks")
        {
            treeCellRendererComponent.setFont(smallerFont);
            treeCellRendererComponent.setIcon(rawFilesIcon);
        }
        if (userObject == "Adducts and fragments")
        {
            treeCellRendererComponent.setFont(smallerFont);
            treeCellRendererComponent.setIcon(adductXicFolderIcon);
        }
        if (userObject instanceof TandemMassSpectrumCollection)
        {
            treeCellRendererComponent.setFont(smallFont);
            treeCellRendererComponent.setIcon(msmsCollectionIcon);
        }

        // Applied last so selected rows always show white text, overriding both the library green
        // and the data file colour.
        if (selected)
        {
            this.setForeground(Color.WHITE);
        }
        return treeCellRendererComponent;
    }
}
