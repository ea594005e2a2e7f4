/*
 * Shows the editable fields of an assay method (name, description, polarity and MS depth) in a
 * titled grid with no library list. Values go in through setMethod or setMethodWithLibraries,
 * which set the same four fields. They come back out through getters that trim the text and return
 * the combo box selections, or null once clearFields has removed a selection. No listener is
 * attached to either combo box, so setting a field changes only that widget.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.SortedComboBoxModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class BasicMethodDetailsPanel extends JPanel 
{
    /// <summary>
    /// Details panel for the current method
    /// </summary>

    private static final long serialVersionUID = 3937951654608551586L;

    /**
     * Used as the starting text of the name field.
     */
    public final static String DEFAULT_METHOD_NAME = "LC-MS method 1";
    /**
     * Used as the starting text of the description area.
     */
    public final static String DEFAULT_METHOD_DESCRIPTION = "LC-MS method 1";
    public final static Polarity DEFAULT_POLARITY = Polarity.Positive;
    public final static int DEFAULT_MS_DEPTH = 1;

    private JTextField methodNameTextField;
    private JTextArea methodDescriptionTextArea;
    private JComboBox msDepthComboBox;
    private JComboBox comboBoxPolarity;

    public BasicMethodDetailsPanel() {
        setPreferredSize(new Dimension(640, 150));
        setBorder(new TitledBorder(null, "Method details", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Minimum widths for the four columns. Only column 1 takes extra width, so labels and the
        // depth combo keep their size while the polarity combo and text fields stretch.
        gridBagLayout.columnWidths = new int[]{134, 214, 114, 0};
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0};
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
        // Spans columns 1 to 3, so the name field lines up with the description area and with the
        // polarity and depth controls in the row below.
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

        // Wraps at word boundaries inside a fixed three-row area, so long descriptions flow down
        // and do not widen the panel.
        methodDescriptionTextArea = new JTextArea(DEFAULT_METHOD_DESCRIPTION);
        methodDescriptionTextArea.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        methodDescriptionTextArea.setRows(3);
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
        gbc_lblMethodPolarity.insets = new Insets(0, 0, 0, 5);
        gbc_lblMethodPolarity.gridx = 0;
        gbc_lblMethodPolarity.gridy = 2;
        add(lblMethodPolarity, gbc_lblMethodPolarity);
        
        // Only these two polarities can be chosen. The first one is selected at start, so a fresh
        // panel reports Positive.
        comboBoxPolarity =new JComboBox<Polarity>(new Polarity[] { Polarity.Positive, Polarity.Negative });
        GridBagConstraints gbc_comboBoxPolarity = new GridBagConstraints();
        gbc_comboBoxPolarity.insets = new Insets(0, 0, 0, 5);
        gbc_comboBoxPolarity.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBoxPolarity.gridx = 1;
        gbc_comboBoxPolarity.gridy = 2;
        add(comboBoxPolarity, gbc_comboBoxPolarity);

        JLabel lblMsDepth = new JLabel("MS depth");
        GridBagConstraints gbc_lblMsDepth = new GridBagConstraints();
        gbc_lblMsDepth.anchor = GridBagConstraints.EAST;
        gbc_lblMsDepth.insets = new Insets(0, 0, 0, 5);
        gbc_lblMsDepth.gridx = 2;
        gbc_lblMsDepth.gridy = 2;
        add(lblMsDepth, gbc_lblMsDepth);

        // The only depths offered are 1 and 2, held in a SortedComboBoxModel.
        msDepthComboBox = new JComboBox<Integer>(new SortedComboBoxModel<Integer>(new Integer[] { 1, 2 }));
        msDepthComboBox.setToolTipText("MS depth");
        GridBagConstraints gbc_msDepthComboBox = new GridBagConstraints();
        gbc_msDepthComboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_msDepthComboBox.gridx = 3;
        gbc_msDepthComboBox.gridy = 2;
        add(msDepthComboBox, gbc_msDepthComboBox);


        refreshLibraries();
    }

    public String getMethodName() {
        // Trims surrounding whitespace, so a field holding only spaces comes back as an empty
        // string.
        return this.methodNameTextField.getText().trim();
    }

    public String getMethodDescription() {
        return this.methodDescriptionTextArea.getText().trim();
    }

    public Polarity getPolarity() {
    	// Returns null when no item is selected, for example after clearFields sets the index to
    	// -1.
    	return (Polarity) comboBoxPolarity.getSelectedItem();
    }
    
    public Integer getMsDepth() {
        // A cleared depth box has no selection, and this returns null for it instead of a number.
        if (this.msDepthComboBox.getSelectedItem() == null)
            return null;
        return (Integer) this.msDepthComboBox.getSelectedItem();
    }

    /**
     * Both combo boxes are non-editable, so a polarity or depth that is not among their items
     * leaves the previous selection in place. For example, a depth of 3 keeps whatever depth was
     * shown before.
     */
    public void setMethod(AssayMethod currentMethod) {
        this.methodNameTextField.setText(currentMethod.getMethodName());
        this.methodDescriptionTextArea.setText(currentMethod.getMethodDescription());
        this.comboBoxPolarity.setSelectedItem(currentMethod.getPolarity());
        this.msDepthComboBox.setSelectedItem(currentMethod.getMsDepth());
    }

    /**
     * Sets the same four fields as setMethod from currentMethod.
     */
    public void setMethodWithLibraries(ClusterFinderProject project, AssayMethod currentMethod) {
        this.methodNameTextField.setText(currentMethod.getMethodName());
        this.methodDescriptionTextArea.setText(currentMethod.getMethodDescription());
        this.comboBoxPolarity.setSelectedItem(currentMethod.getPolarity());
        this.msDepthComboBox.setSelectedItem(currentMethod.getMsDepth());

        
    }

    public void refreshLibraries() {
    }
    
    /**
     * Index -1 removes the combo selections, so getPolarity and getMsDepth then return null and
     * the text getters return empty strings.
     */
    public void clearFields() {
    	methodNameTextField.setText("");
    	methodDescriptionTextArea.setText("");
    	comboBoxPolarity.setSelectedIndex(-1);
    	msDepthComboBox.setSelectedIndex(-1);
    }
}
