/*
 * Shows a modal window that lists the stored assay methods and turns toolbar and menu commands
 * into add, edit, save and delete operations through AssayMethodDao. The dialog passes itself to
 * the toolbar, the menu bar and the editor dialog, and actionPerformed dispatches on the command
 * string. The add and edit commands fill and open the one shared AssayEditorDialog, and the save
 * commands handled here check the name, write the method to the database and reload the table. The
 * list is reloaded each time the dialog is shown, so a hidden and reused instance still shows
 * current rows.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Dialog for managing assay methods.
 */
public class AssayMethodsDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 5685218262277207511L;
    private AssayToolbar toolbar;
    private AssayMethodsTable assayMethodsTable;
    private AssayEditorDialog assayEditorDialog;

    /**
     * Loaded once for the class; the constructor casts it to ImageIcon, so loadSizedIcon must
     * return an ImageIcon or construction fails with a ClassCastException.
     */
    private static final Icon icon = SwingComponents.loadSizedIcon("acqMethod", 32);


    public AssayMethodsDialog(){
        super(ClusterFinderCore.getMainWindow(), "Manage assay methods");
        setIconImage(((ImageIcon)icon).getImage());
        setPreferredSize(new Dimension(640, 480));
        // Application-modal, so while it is open the other windows of the application take no
        // input, and showing it blocks the caller until it is hidden.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setSize(new Dimension(640, 480));
        setResizable(true);
        // Closing only hides the window, so the same instance and its editor dialog are kept for
        // reuse; setVisible(true) reloads the rows.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        toolbar = new AssayToolbar(this);
        this.getContentPane().add(toolbar, BorderLayout.NORTH);

        this.getRootPane().setJMenuBar(new AcquisitionMethodMenuBar(this));

        JScrollPane scrollPane = new JScrollPane();
        this.getContentPane().add(scrollPane, BorderLayout.CENTER);

        assayMethodsTable = new AssayMethodsTable();
        // If the first load fails, the stack trace is printed and the table stays empty until the
        // next reload.
        try{
            assayMethodsTable.setAssayMethods(AssayMethodDao.loadAssayMethods(false));
        }catch(Exception e){
            e.printStackTrace();
        }
        scrollPane.setViewportView(assayMethodsTable);

        // A single editor serves both adding and editing; which mode it is in is set by
        // setAssayMethod before each opening.
        assayEditorDialog = new AssayEditorDialog(this);

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent)
            {
                setVisible(false);
            }
        };
        // The root pane of the toolbar is this dialog's own root pane, so Escape hides the dialog
        // whichever child has focus.
        SwingUtilities.getRootPane(toolbar).registerKeyboardAction(listener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Packing uses the 640x480 preferred size set above.
        this.pack();
    }

    public void setVisible(boolean visible){
        if(visible){
            // The rows are reloaded before the window appears, because a modal
            // super.setVisible(true) does not return until the dialog is hidden again.
            reload();
        }
        super.setVisible(visible);
    }

    public void reload(){
        try{
            assayMethodsTable.setAssayMethods(AssayMethodDao.loadAssayMethods(false));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void actionPerformed(ActionEvent e) {

        // Each command is compared on its own, so one event runs at most the branch whose name it
        // matches, and an unknown command does nothing.
        String command = e.getActionCommand();

        /* open assay editor dialog */
        if(command.equals(ClusterFinderCommand.ADD_ASSAY_METHOD_DIALOG_COMMAND.getName())){
            addMethod();
        }

        if(command.equals(ClusterFinderCommand.EDIT_ASSAY_METHOD_DIALOG_COMMAND.getName())){
            openEditorForSelected();
        }


        /* save dialog settings */
        if(command.equals(ClusterFinderCommand.ADD_ASSAY_METHOD_COMMAND.getName())){
            saveNewMethod();
        }

        if(command.equals(ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND.getName())){
            saveEditedMethod();
        }
        
        if(command.equals(ClusterFinderCommand.DELETE_ASSAY_METHOD_COMMAND.getName())){
            deleteMethod();
        }
    }

    /**
     * Handles the editor's save in edit mode: it rejects an empty name, then rejects a name held
     * by a different record, and otherwise copies the editor fields into the method and updates
     * it.
     */
    private void saveEditedMethod(){

        AssayMethod method = assayEditorDialog.getAssayMethod();
        /* check the method name, empty or invalid*/
        String name = assayEditorDialog.getMethodName();
        if(name.isEmpty()){
            MessageDialogs.showErrorMessage("Method name can not be empty!", this);
            return;
        }

        AssayMethod check = null;
        try{
            check = AssayMethodDao.findAssayMethodByName(name);
        } catch(Exception e){
            e.printStackTrace();
        }
        // Comparing ids lets a method keep its own name: editing method A unchanged finds A itself
        // and passes, while renaming A to a name owned by B finds B and is refused.
        if(check != null && !(check.getMethodId().equals(method.getMethodId()))){
            MessageDialogs.showErrorMessage("Method "+name+" already exists in the database!", this);
            return;
        }
        method.setMethodName(name);
        method.setMethodDescription(assayEditorDialog.getMethodDescription());
        method.setPolarity(assayEditorDialog.getPolarity());
        method.setMsDepth(assayEditorDialog.getMsDepth());

        try {
            AssayMethodDao.updateAssayMethod(method);
            assayMethodsTable.setAssayMethods(AssayMethodDao.loadAssayMethods(false));
            // The editor is hidden only after the update and reload succeed; if either throws, it
            // stays open with the user's input.
            assayEditorDialog.setVisible(false);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void saveNewMethod(){

        AssayMethod method = assayEditorDialog.getAssayMethod();
        /* check the method name, empty or invalid*/
        String name = assayEditorDialog.getMethodName().trim();
        if(name.isEmpty()){
            MessageDialogs.showErrorMessage("Method name can not be empty!", this);
            return;
        }

        AssayMethod check = null;
        try{
            check = AssayMethodDao.findAssayMethodByName(name);
        } catch(Exception e){
            e.printStackTrace();
        }
        // Any existing record with this name blocks the insert, since a new method has no id of
        // its own to match.
        if(check != null){
            MessageDialogs.showErrorMessage("Method "+name+" is already in the database!", this);
            return;
        }
        method.setMethodName(name);
        method.setPolarity(assayEditorDialog.getPolarity());
        method.setMethodDescription(assayEditorDialog.getMethodDescription());
        method.setMsDepth(assayEditorDialog.getMsDepth());

        try {
            AssayMethodDao.insertAssayMethod(method);
            assayMethodsTable.setAssayMethods(AssayMethodDao.loadAssayMethods(false));
            assayEditorDialog.setVisible(false);
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    private void openEditorForSelected(){
        if(assayMethodsTable.getSelectedRow() > -1){
            // The Name column holds the AssayMethod object itself, so the selected row's method is
            // read from that column; getValueAt takes view indices, which matches getSelectedRow.
            AssayMethod method = (AssayMethod)assayMethodsTable.getValueAt(assayMethodsTable.getSelectedRow(),
                    assayMethodsTable.getColumnIndex(AssayMethodsTableModel.NAME_COLUMN));
            assayEditorDialog.setAssayMethod(method, false);
            assayEditorDialog.setLocationRelativeTo(this);
            assayEditorDialog.setVisible(true);
        }
    }

    private void addMethod(){

        // The placeholder name is the prefix plus the first 10 characters of a random UUID string,
        // which are 8 hex digits, a hyphen and one more hex digit, so two new methods are unlikely
        // to share a name.
        String name = DataPrefix.ASSAY_METHOD.getName()+UUID.randomUUID().toString().substring(0, 10);
        AssayMethod newMethod = new AssayMethod(name, "New method");
        // The new method exists only in memory; it is written to the database only when the
        // editor's add command reaches saveNewMethod.
        assayEditorDialog.setAssayMethod(newMethod, true);
        assayEditorDialog.setLocationRelativeTo(this);
        assayEditorDialog.setVisible(true);
    }

    private void deleteMethod(){
        
        AssayMethod selectedMethod = assayMethodsTable.getSelectedMethod();
        // The delete runs only with a row selected and when the confirmation returns 0; any other
        // answer leaves the database unchanged.
        if(selectedMethod != null && MessageDialogs.showConfirmDialog("Delete selected assay method from database?\n(NO UNDO!)",
                this) == 0){
            try {
                AssayMethodDao.deleteAssayMethod(selectedMethod);
                assayMethodsTable.setAssayMethods(AssayMethodDao.loadAssayMethods(false));
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        
    }
}
