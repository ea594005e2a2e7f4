/*
 * Edits an assay method's name, description, polarity and MS depth, and lets the user link
 * compound libraries from a LibrariesTable below those fields. The panel listens to its own
 * polarity box and reloads the table with the libraries for that polarity whenever a new polarity
 * becomes selected. Loading a method sets the fields first and then fills the table, through
 * loadUnselectedLibraries for a new method or loadLibrariesForMethod with the project for an
 * existing one. Because of that order, the method-specific load, not the polarity reload, is what
 * stays in the table. Double-clicking a row toggles that library, and getLinkedLibraries passes
 * the table's chosen set to the dialog.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class MethodDetailsPanel extends JPanel implements ItemListener
{
    /// <summary>
    /// Details panel for the current method
    /// </summary>

    private static final long serialVersionUID = 3937951654608551586L;

    public final static String DEFAULT_METHOD_NAME = "LC-MS method 1";
    public final static String DEFAULT_METHOD_DESCRIPTION = "LC-MS method 1";
    public final static Polarity DEFAULT_POLARITY = Polarity.Positive;
    public final static int DEFAULT_MS_DEPTH = 1;

    private JTextField methodNameTextField;
    private JTextArea methodDescriptionTextArea;
    private JComboBox msDepthComboBox;
    private JComboBox comboBoxPolarity;
    private LibrariesTable libSelectorTable;

    public MethodDetailsPanel() {
        setBorder(new TitledBorder(null, "Method details", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Only row 3, which holds the library table, takes extra height, so the table grows with
        // the dialog while the field rows keep their size.
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
        gridBagLayout.columnWeights = new double[]{1.0, 1.0, 0.0, 1.0};
        setLayout(gridBagLayout);

        JLabel lblMethodName = new JLabel("Method name");
        GridBagConstraints gbc_lblMethodName = new GridBagConstraints();
        gbc_lblMethodName.anchor = GridBagConstraints.EAST;
        gbc_lblMethodName.insets = new Insets(0, 0, 5, 5);
        gbc_lblMethodName.gridx = 0;
        gbc_lblMethodName.gridy = 0;
        add(lblMethodName, gbc_lblMethodName);

        methodNameTextField = new JTextField(DEFAULT_METHOD_NAME);
        methodNameTextField.setColumns(10);
        GridBagConstraints gbc_methodNameTextField = new GridBagConstraints();
        gbc_methodNameTextField.gridwidth = 3;
        gbc_methodNameTextField.insets = new Insets(0, 0, 5, 0);
        gbc_methodNameTextField.fill = GridBagConstraints.HORIZONTAL;
        gbc_methodNameTextField.gridx = 1;
        gbc_methodNameTextField.gridy = 0;
        add(methodNameTextField, gbc_methodNameTextField);

        JLabel lblMethodDescription = new JLabel("Method description");
        GridBagConstraints gbc_lblMethodDescription = new GridBagConstraints();
        gbc_lblMethodDescription.anchor = GridBagConstraints.NORTHEAST;
        gbc_lblMethodDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblMethodDescription.gridx = 0;
        gbc_lblMethodDescription.gridy = 1;
        add(lblMethodDescription, gbc_lblMethodDescription);

        methodDescriptionTextArea = new JTextArea(DEFAULT_METHOD_DESCRIPTION);
        methodDescriptionTextArea.setWrapStyleWord(true);
        methodDescriptionTextArea.setLineWrap(true);
        GridBagConstraints gbc_methodDescriptionTextArea = new GridBagConstraints();
        gbc_methodDescriptionTextArea.gridwidth = 3;
        gbc_methodDescriptionTextArea.insets = new Insets(0, 0, 5, 0);
        gbc_methodDescriptionTextArea.fill = GridBagConstraints.BOTH;
        gbc_methodDescriptionTextArea.gridx = 1;
        gbc_methodDescriptionTextArea.gridy = 1;
        add(methodDescriptionTextArea, gbc_methodDescriptionTextArea);
        methodDescriptionTextArea.setColumns(10);
        
        JLabel lblMethodPolarity = new JLabel("Method polarity");
        GridBagConstraints gbc_lblMethodPolarity = new GridBagConstraints();
        gbc_lblMethodPolarity.anchor = GridBagConstraints.EAST;
        gbc_lblMethodPolarity.insets = new Insets(0, 0, 5, 5);
        gbc_lblMethodPolarity.gridx = 0;
        gbc_lblMethodPolarity.gridy = 2;
        add(lblMethodPolarity, gbc_lblMethodPolarity);
        
        comboBoxPolarity =new JComboBox<Polarity>(new Polarity[] { Polarity.Positive, Polarity.Negative });
        // Registered after the combo is built, so selecting the first item at construction fires
        // no event. The initial library load is done by refreshLibraries at the end of the
        // constructor.
        comboBoxPolarity.addItemListener(this);
        GridBagConstraints gbc_comboBoxPolarity = new GridBagConstraints();
        gbc_comboBoxPolarity.insets = new Insets(0, 0, 5, 5);
        gbc_comboBoxPolarity.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBoxPolarity.gridx = 1;
        gbc_comboBoxPolarity.gridy = 2;
        add(comboBoxPolarity, gbc_comboBoxPolarity);

        JLabel lblMsDepth = new JLabel("MS depth");
        GridBagConstraints gbc_lblMsDepth = new GridBagConstraints();
        gbc_lblMsDepth.anchor = GridBagConstraints.EAST;
        gbc_lblMsDepth.insets = new Insets(0, 0, 5, 5);
        gbc_lblMsDepth.gridx = 2;
        gbc_lblMsDepth.gridy = 2;
        add(lblMsDepth, gbc_lblMsDepth);

        msDepthComboBox = new JComboBox<Integer>(new SortedComboBoxModel<Integer>(new Integer[] { 1, 2 }));
        msDepthComboBox.setToolTipText("MS depth");
        GridBagConstraints gbc_msDepthComboBox = new GridBagConstraints();
        gbc_msDepthComboBox.insets = new Insets(0, 0, 5, 0);
        gbc_msDepthComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_msDepthComboBox.gridx = 3;
        gbc_msDepthComboBox.gridy = 2;
        add(msDepthComboBox, gbc_msDepthComboBox);

        JPanel libraryTablePanel = new JPanel();
        // The outer empty border pads the titled frame by 10 pixels on every side. The title tells
        // the user that selection works by double-click, which the mouse listener below handles.
        libraryTablePanel.setBorder(
            new CompoundBorder(new EmptyBorder(10, 10, 10, 10), new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Linked libraries (double-click to select/deselect)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0))));
        GridBagConstraints gbc_libraryTablePanel = new GridBagConstraints();
        gbc_libraryTablePanel.gridwidth = 4;
        gbc_libraryTablePanel.insets = new Insets(0, 0, 0, 5);
        gbc_libraryTablePanel.fill = GridBagConstraints.BOTH;
        gbc_libraryTablePanel.gridx = 0;
        gbc_libraryTablePanel.gridy = 3;
        add(libraryTablePanel, gbc_libraryTablePanel);
        GridBagLayout gbl_libraryTablePanel = new GridBagLayout();
        // One cell that takes all the space, so the scroll pane fills the titled frame.
        gbl_libraryTablePanel.columnWidths = new int[] { 180, 0 };
        gbl_libraryTablePanel.rowHeights = new int[] { 0, 0 };
        gbl_libraryTablePanel.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gbl_libraryTablePanel.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
        libraryTablePanel.setLayout(gbl_libraryTablePanel);

        this.libSelectorTable = new LibrariesTable();
        // A single click only selects the row. A second click within the same gesture (click count
        // 2) asks the table to toggle the library at that selection.
        this.libSelectorTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    MethodDetailsPanel.this.libSelectorTable.toggleSelectedLibrary();
                }
            }
        });

        JScrollPane libSelectorScrollPane = new JScrollPane(this.libSelectorTable);
        GridBagConstraints gbc_libSelectorScrollPane = new GridBagConstraints();
        gbc_libSelectorScrollPane.fill = GridBagConstraints.BOTH;
        gbc_libSelectorScrollPane.gridx = 0;
        gbc_libSelectorScrollPane.gridy = 0;
        libraryTablePanel.add(libSelectorScrollPane, gbc_libSelectorScrollPane);

        // Must come after libSelectorTable is created, because it loads the table with the
        // libraries for the starting polarity (Positive).
        refreshLibraries();
    }

    public String getMethodName() {
        return this.methodNameTextField.getText().trim();
    }

    public String getMethodDescription() {
        return this.methodDescriptionTextArea.getText().trim();
    }

    public Polarity getPolarity() {
    	return (Polarity) comboBoxPolarity.getSelectedItem();
    }
    
    public Integer getMsDepth() {
        if (this.msDepthComboBox.getSelectedItem() == null)
            return null;
        return (Integer) this.msDepthComboBox.getSelectedItem();
    }

    public void setMethod(AssayMethod currentMethod) {
        this.methodNameTextField.setText(currentMethod.getMethodName());
        this.methodDescriptionTextArea.setText(currentMethod.getMethodDescription());
        // If this changes the polarity, itemStateChanged reloads the table by polarity now. The
        // load on the next line then replaces that list with the method's own.
        this.comboBoxPolarity.setSelectedItem(currentMethod.getPolarity());
        this.msDepthComboBox.setSelectedItem(currentMethod.getMsDepth());
        this.libSelectorTable.loadUnselectedLibraries(currentMethod);
    }

    public void setMethodWithLibraries(ClusterFinderProject project, AssayMethod currentMethod) {
        this.methodNameTextField.setText(currentMethod.getMethodName());
        this.methodDescriptionTextArea.setText(currentMethod.getMethodDescription());
        this.comboBoxPolarity.setSelectedItem(currentMethod.getPolarity());
        this.msDepthComboBox.setSelectedItem(currentMethod.getMsDepth());

        // Runs after the polarity is set for the same reason as in setMethod: otherwise a
        // polarity-triggered reload could overwrite the method's library links.
        this.libSelectorTable.loadLibrariesForMethod(project, currentMethod);
        
    }

    public Collection<CompoundLibrary> getLinkedLibraries() {
        // Returns whatever the table reports as selected, which the dialog passes to its caller as
        // the method's linked libraries.
        return this.libSelectorTable.getSelectedLibraries();
    }

    public void refreshLibraries() {
        this.libSelectorTable.loadLibrariesByPolarity((Polarity) comboBoxPolarity.getSelectedItem());
    }
    
    public void clearFields() {
    	methodNameTextField.setText("");
    	methodDescriptionTextArea.setText("");
    	// Clearing the polarity fires only a DESELECTED event, so itemStateChanged leaves the
    	// table as it was.
    	comboBoxPolarity.setSelectedIndex(-1);
    	msDepthComboBox.setSelectedIndex(-1);
    }
    
    /**
     * Invoked when an item has been selected or deselected by the user.
     * The code written for this method performs the operations
     * that need to occur when an item is selected (or deselected).
     */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED is handled, because a polarity switch fires DESELECTED for the old item as
		// well as SELECTED for the new one. Handling only one of them reloads the table once per
		// switch and ignores clearing.
		if (e.getStateChange() == ItemEvent.SELECTED) {
            this.libSelectorTable.loadLibrariesByPolarity((Polarity) comboBoxPolarity.getSelectedItem());
        }
	}

    /**
     * Disabling blocks user changes only: setMethod can still change the polarity and trigger a
     * reload. No method here re-enables the box, so the lock stays for later loads into the same
     * panel.
     */
    public void lockPolarity() {
        this.comboBoxPolarity.setEnabled(false);
    }
}
