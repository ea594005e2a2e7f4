package com.solleren.clusterfinder.gui.dialogs;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Dockable displaying structure
 */
public class StructureView extends DefaultSingleCDockable {

    /**
     * Smiles string
     */
    private String smiles;

    /**
     * The basic font used for the titles
     */
    private final Font baseFont = new JLabel().getFont();

    /**
     * Bold variant of the base font, used for the structure name below the image.
     */
    private Font labelFont;

    /**
     * Label showing the structure image
     */
    private JLabel structureLabel;
    /**
     * Label showing the name of the structure
     */
    private JLabel statusLabel;

    /**
     * Object creates new instances of CDK classes
     */
    private IChemObjectBuilder bldr;
    private SmilesParser smipar;
    private DepictionGenerator dptgen;


	/**
	 * Shared by every instance because it is loaded once for the class.
	 */
	private final static Icon icon = SwingComponents.loadSizedIcon("showKnowns", 16);



	/**
     * Creates the structure view with the default title
     */
    public StructureView() {
        super("Molecular structure",icon,"Molecular structure",null,DefaultCDockable.Permissions.MIN_MAX_STACK);
        initComponents();
    }
    public StructureView(String title) {
        super(title,icon,title,null,DefaultCDockable.Permissions.MIN_MAX_STACK);
        initComponents();
    }

    /**
     * Initialize components
     */
    private void initComponents() {
        labelFont = baseFont.deriveFont(Font.BOLD, baseFont.getSize());
        // the panel can not be closed
        this.setCloseable(false);
        this.setLayout(new BorderLayout(0, 0));
        structureLabel = new JLabel();
        structureLabel.setAlignmentX(0.5f);
        structureLabel.setAlignmentY(0.5f);
        JScrollPane scrolly = new JScrollPane(structureLabel);
        scrolly.getViewport().setBackground(Color.WHITE);
        this.add(scrolly, BorderLayout.CENTER);
        statusLabel = new JLabel("", SwingConstants.CENTER);
        statusLabel.setFont(labelFont);
        this.add(statusLabel, BorderLayout.SOUTH);

        // initialize CDK objects
        bldr = SilentChemObjectBuilder.getInstance();
        smipar = new SmilesParser(bldr);
        dptgen = new DepictionGenerator().withAtomColors();
    }

   /**
    * Blanks image and name without touching the stored smiles.
    */
   public void clearStructure()
    {
           structureLabel.setIcon(null);
            statusLabel.setText("");
    }
    /**
     * Shows a structure image with label for a single molecule
     * @param smiles Smiles string
     * @param label text shown below the structure
     */
    public void showStructure(String smiles,String label) {
            // A null label is shown as empty text.
            statusLabel.setText(label!=null?label:"");
            depictSmiles(smiles);
    }

    /**
     * Depicts the molecule that is
     * determined by the smiles string.
     * The molecule is centered.
     * @param smiles Smiles string
     */
        public void depictSmiles(String smiles) {
            // store smiles for later reference
            this.smiles = smiles;
            // delete old structure
            structureLabel.setIcon(null);
            Depiction dep = null;

            // throw away old molecule
            IAtomContainer container = null;
            // Empty, null and the "NoSmile" marker leave the view blank, as the old image was
            // already removed.
            if (this.smiles != null && !this.smiles.isEmpty() && !this.smiles.equals("NoSmile")) {
                try {
                    // A parse failure is printed and leaves the container null, so nothing is
                    // drawn.
                    container = smipar.parseSmiles(this.smiles);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if(container!=null)
                {
                    try {
                        // A depiction failure is ignored; the view simply stays empty.
                        dep = dptgen.depict(container);
                    } catch (CDKException ex) {
                    }
                }


                if (dep != null) {
                    // Centering is set only once an image exists.
                    structureLabel.setIcon(new ImageIcon(dep.toImg()));
                    structureLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    structureLabel.setVerticalAlignment(SwingConstants.CENTER);
                }
            }
        }



}
