/*
 * Shows a modal dialog with a table of assay methods that AssayMethodDao loads, so the user can
 * pick one or more to add. The caller passes in the ActionListener that receives the add command,
 * from either the button or a double-click on a row. The caller then reads the choice through
 * getSelectedAssayMethod or getSelectedAssayMethods. The constructor fills the table once, and
 * loadMethods or loadAvailableMethods can later replace its rows.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.gui.table2.NamedColumnModel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class AcquisitionMethodDialog extends JDialog {
    private static final long serialVersionUID = 5323512638425884723L;
    /**
     * Built in the constructor; every getter and loader below reads or repopulates this same
     * table.
     */
    private AssayMethodsTable methodTable;

    /**
     * loadedOnly does two things: it drops the "Enabled" column and, through loadMethods(true),
     * loads only enabled methods.
     */
    public AcquisitionMethodDialog(final ActionListener listener, boolean loadedOnly) {
        setSize(new Dimension(600, 250));
        setTitle("Select acquisition method");
        // Because the dialog is application-modal, setVisible(true) blocks the caller until the
        // dialog closes, so the caller must configure it before showing it.
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);


        JPanel contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(contentPane, BorderLayout.CENTER);
        contentPane.setLayout(new BorderLayout(0, 0));

        final JButton addButton = new JButton(ClusterFinderCommand.ADD_SELECTED_DATABASE_METHOD_COMMAND.getName());
        // The action command equals the command's name, so the shared listener can recognise this
        // button by getActionCommand.
        addButton.setActionCommand(ClusterFinderCommand.ADD_SELECTED_DATABASE_METHOD_COMMAND.getName());
        addButton.addActionListener(listener);


        JPanel buttonPanel = new JPanel();
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new BorderLayout(0, 0));
        buttonPanel.add(addButton, BorderLayout.EAST);

        // The loadedOnly branch below casts the table's column model to NamedColumnModel, so the
        // table must keep using that model type.
        methodTable = new AssayMethodsTable();

        // only enabled methods are listed, so the "Enabled" column is not needed
        if (loadedOnly)
            methodTable.getColumnModel().removeColumn(((NamedColumnModel) methodTable.getColumnModel()).getColumnByName("Enabled"));

        contentPane.add(new JScrollPane(methodTable), BorderLayout.CENTER);

        // Runs after the column removal, so with loadedOnly only the remaining columns are shown
        // for the loaded rows.
        loadMethods(loadedOnly);

        // double-click on a row acts like pressing the add button
        methodTable.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
                // Only a click count of exactly 2 triggers; single clicks just change the
                // selection. doClick fires the listener with the button's own action command.
                if(e.getClickCount()==2){
                  addButton.doClick();
                }
              }
            });
        // pack() resizes the dialog to its preferred size, replacing the 600x250 given by setSize
        // above.
        pack();
    }

    /**
     * Since showing the dialog blocks, call this before setVisible so the mode applies while the
     * user selects.
     */
    public void setMultipleSelection(boolean enabled) {
        if (enabled)
            methodTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            methodTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public AssayMethod getSelectedAssayMethod() {
        return methodTable.getSelectedMethod();
    }

    public Collection<AssayMethod> getSelectedAssayMethods() {
        return methodTable.getSelectedMethods();
    }

    /**
     * If the DAO throws, the stack trace is printed and setAssayMethods is never called, so the
     * table keeps its previous rows.
     */
    public void loadMethods(boolean enabledOnly){
        try {
            methodTable.setAssayMethods(AssayMethodDao.loadAssayMethods(enabledOnly));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // lists the enabled methods that are not yet part of the project
    public void loadAvailableMethods(ClusterFinderProject project){
        // The TreeSet orders rows by AssayMethod's natural ordering and collapses methods that
        // compare equal.
        Collection<AssayMethod> available = new TreeSet<>();
        try {
            available.addAll(AssayMethodDao.loadAssayMethods(true));
        }catch(Exception e){
            e.printStackTrace();
        }
        // Drops methods already in the project; project must not be null.
        available.removeAll(project.getAssays());
        methodTable.setAssayMethods(available);

    }


}
