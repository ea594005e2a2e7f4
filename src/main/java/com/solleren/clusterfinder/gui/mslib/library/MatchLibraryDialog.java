/*
 * Modal dialog that assigns data acquisition assay methods to one compound library, using two
 * lists: methods still available on the left and assigned methods on the right. The add and remove
 * buttons send their commands to actionPerformed, which moves the selected methods from one list's
 * model to the other's. Cancel, Escape and the confirm button all dispose the dialog. Because it
 * is application-modal, the code that shows it resumes only after that and can then read the
 * result through getAssignedMethods. Both list models are cast to SortedListModel, so they must be
 * of that type before any move or read.
 */
package com.solleren.clusterfinder.gui.mslib.library;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.gui.dialogs.ProjectToolBar;
import com.solleren.clusterfinder.gui.dialogs.SortedListModel;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.renderer.AssayMethodCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class MatchLibraryDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 5547780932296413482L;
    
    private static final Icon matchIcon = SwingComponents.loadSizedIcon("libAcqMethodMatch", 32); 
    private static final Icon addMethodIcon = SwingComponents.loadSizedIcon("addAcqMethod", 32); 
    private static final Icon removeMethodIcon = SwingComponents.loadSizedIcon("deleteAcqMethod", 32);
    
    /**
     * actionPerformed matches events against exactly these two strings, so the buttons' action
     * commands must stay equal to them.
     */
    public static final String ADD_METHODS_COMMAND = "ADD_METHODS"; 
    public static final String REMOVE_METHODS_COMMAND = "REMOVE_METHODS"; 
    
    private JButton removeButton;
    private JButton addButton;
    private JButton btnAssignMethods;
    private JList<AssayMethod> availableAssaysList;
    private JList<AssayMethod> matchedAssaysList;
    private JLabel libNameLabel;
    
    /**
     * The library being matched; the constructor reads only its name, for the title and the bold
     * blue label.
     */
    private CompoundLibrary library;

    /**
     * Create the dialog.
     */
    public MatchLibraryDialog(CompoundLibrary library) {

        this.library = library;
        
        setTitle("Match library " + library.getLibraryName() + " to data acquisition methods");
        // The cast requires loadSizedIcon to return an ImageIcon; any other Icon type throws
        // ClassCastException here.
        setIconImage(((ImageIcon) matchIcon).getImage());
        
        // Because a preferred size is set, the pack() call at the end keeps the dialog at 600 by
        // 400 instead of sizing it to the layout.
        setSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(600, 400));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Application modality blocks the application's other windows and makes setVisible(true)
        // return only once the dialog is disposed.
        setModalityType(ModalityType.APPLICATION_MODAL);
        getContentPane().setLayout(new BorderLayout(0, 0));
        
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gbl_contentPanel = new GridBagLayout();
        // Columns 0 and 2 hold the lists, and column 1, at 40 pixels and a lower weight, holds the
        // buttons, so the list columns take most of any extra width. Rows 3 to 6 carry weight, so
        // extra height goes to the lists, which span all four of those rows.
        gbl_contentPanel.columnWidths = new int[]{200, 40, 200};
        gbl_contentPanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
        gbl_contentPanel.columnWeights = new double[]{1.0, 0.2, 1.0, 1.0};
        gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, 1.0, 1.0, 1.0};
        contentPanel.setLayout(gbl_contentPanel);
        {
            JLabel label = new JLabel("Library:");
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 3;
            gbc.insets = new Insets(0, 0, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = 0;
            contentPanel.add(label, gbc);
        }
        {
            libNameLabel = new JLabel(library.getLibraryName());
            SwingComponents.applyFontAndColor(libNameLabel, Color.BLUE, Font.BOLD);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 3;
            gbc.insets = new Insets(0, 0, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = 1;
            contentPanel.add(libNameLabel, gbc);
        }
        {
            JLabel label = new JLabel("Available methods");
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 0, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = 2;
            contentPanel.add(label, gbc);
        }
        {
            JLabel label = new JLabel("Assigned methods");
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 0, 5, 0);
            gbc.gridx = 2;
            gbc.gridy = 2;
            contentPanel.add(label, gbc);
        }
        
        
        // AVAILABLE assay methods list
        AssayMethodCellRenderer cellRenderer = new AssayMethodCellRenderer();
        
        availableAssaysList = new JList<AssayMethod>();
        availableAssaysList.setCellRenderer(cellRenderer);
        // Multiple-interval selection lets several methods move in one click, since
        // actionPerformed moves every selected value.
        availableAssaysList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane availableList = new JScrollPane(availableAssaysList);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            // Spanning rows 3 to 6 lets the add button (row 4, anchored south) and the remove
            // button (row 5, anchored north) meet in the middle of the lists' height.
            gbc.gridheight = 4;
            gbc.insets = new Insets(0, 0, 0, 5);
            gbc.gridx = 0;
            gbc.gridy = 3;
            contentPanel.add(availableList, gbc);
        }
        
        // ASSIGNED assay methods list
        matchedAssaysList = new JList<AssayMethod>();
        matchedAssaysList.setCellRenderer(cellRenderer);
        matchedAssaysList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane assignedList = new JScrollPane(matchedAssaysList);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridheight = 4;
            gbc.gridwidth = 2;
            gbc.gridx = 2;
            gbc.gridy = 3;
            contentPanel.add(assignedList, gbc);
        }
  
        // ADD button
        addButton = new JButton(addMethodIcon);
        addButton.setActionCommand(ADD_METHODS_COMMAND);
        addButton.addActionListener(this);
        addButton.setSize(ProjectToolBar.buttonSize);
        addButton.setPreferredSize(ProjectToolBar.buttonSize);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.SOUTH;
            gbc.insets = new Insets(0, 0, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = 4;
            contentPanel.add(addButton, gbc);
        }
        
        // REMOVE button
        removeButton = new JButton(removeMethodIcon);
        removeButton.setActionCommand(REMOVE_METHODS_COMMAND);
        removeButton.addActionListener(this);
        removeButton.setSize(ProjectToolBar.buttonSize);
        removeButton.setPreferredSize(ProjectToolBar.buttonSize);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.insets = new Insets(0, 0, 5, 5);
            gbc.gridx = 1;
            gbc.gridy = 5;
            contentPanel.add(removeButton, gbc);
        }
        {
            JPanel buttonPane = new JPanel();
            ((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
            getContentPane().add(buttonPane, BorderLayout.SOUTH);

            // The button labelled Cancel only disposes the dialog and leaves both lists as they
            // are.
            JButton okButton = new JButton("Cancel");
            
            KeyStroke escapeKeyStroke = 
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

            // One listener disposes the dialog for Cancel, the Escape key and the confirm button.
            // DISPOSE_ON_CLOSE gives the window's close box the same effect.
            ActionListener escapeListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    dispose();
                }
            };
            
            okButton.addActionListener(escapeListener);
            buttonPane.add(okButton);
            {
                btnAssignMethods = new JButton("Confirm method assignment");
                // No action command is set, so the text "Confirm method assignment" is the
                // command; it matches neither the add nor the remove command in actionPerformed,
                // and the escape listener closes the dialog, keeping the assigned list.
                btnAssignMethods.addActionListener(this);
                btnAssignMethods.addActionListener(escapeListener);

                buttonPane.add(btnAssignMethods);
            }
            
            // This lookup comes after buttonPane has been added to the content pane; earlier, the
            // button would have no root pane ancestor and getRootPane would return null.
            JRootPane rootPane = SwingUtilities.getRootPane(btnAssignMethods);
            // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
            // focus.
            rootPane.registerKeyboardAction(escapeListener, escapeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            // As the default button, the confirm button fires on Enter unless the focused
            // component consumes that key.
            rootPane.setDefaultButton(btnAssignMethods);
        }
        
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        pack();
    }

    private void initComponents() throws Exception {}


    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Adding first appends all selected methods to the assigned model and then removes each
        // one from the available model. getSelectedValuesList returns a separate list, so removing
        // elements from the model does not disturb the loop. With nothing selected, nothing
        // changes. Example: selecting A and C from available [A, B, C] leaves available [B] and
        // puts A and C in the assigned list.
        if (actionEvent.getActionCommand().equals(ADD_METHODS_COMMAND)) {
            List<AssayMethod> selectedAssays = availableAssaysList.getSelectedValuesList();
            SortedListModel<AssayMethod> assignedListModel = (SortedListModel<AssayMethod>) matchedAssaysList.getModel();
            assignedListModel.addAll(selectedAssays);
            
            for (AssayMethod assay : selectedAssays) {
                SortedListModel<AssayMethod> availableListModel = (SortedListModel<AssayMethod>) availableAssaysList.getModel();
                availableListModel.removeElement(assay);
            }
        }
        
        // Removal mirrors adding with the lists swapped, so a method moved across and back ends up
        // available again. The two commands differ, so at most one branch runs per event.
        if (actionEvent.getActionCommand().equals(REMOVE_METHODS_COMMAND)) {
            List<AssayMethod> selectedAssays = matchedAssaysList.getSelectedValuesList();
            SortedListModel<AssayMethod> availableListModel = (SortedListModel<AssayMethod>) availableAssaysList.getModel();
            availableListModel.addAll(selectedAssays);
            
            for (AssayMethod assay : selectedAssays) {
                SortedListModel<AssayMethod> assignedListModel = (SortedListModel<AssayMethod>) matchedAssaysList.getModel();
                assignedListModel.removeElement(assay);
            }
        }
    }
    
    /**
     * @return   the set of AssayMethods assigned to the Library
     */
    Collection<AssayMethod> getAssignedMethods() {
        // Reads the assigned list's model rather than its selection, so every assigned method is
        // returned whether it is selected or not.
        SortedListModel<AssayMethod> listModel = (SortedListModel<AssayMethod>) matchedAssaysList.getModel();
        // A TreeSet orders methods by their natural ordering, so AssayMethod must be Comparable,
        // and it keeps only one of any methods that compare equal. It is a new collection, so
        // changing it does not alter the list.
        TreeSet<AssayMethod> methods = new TreeSet<AssayMethod>();
        
        int listSize = listModel.getSize();
        for (int i = 0; i < listSize; i++) { 
            AssayMethod method = listModel.getElementAt(i);
            methods.add(method);
        }
        
        return methods;
    }
}
