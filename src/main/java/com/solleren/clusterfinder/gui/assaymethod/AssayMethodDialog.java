/*
 * Lets the user create or edit one assay method in a modal dialog that wraps a MethodDetailsPanel
 * above Cancel and Save buttons. The caller builds the dialog with an ActionListener, then calls
 * open() to load a method and choose the save command (add or edit). The caller must show the
 * dialog itself, because open() does not make it visible. Save, or Enter as the default button,
 * sends that command to the listener, which reads the entered values back through the getters. The
 * dialog does not close itself on save, and Cancel and Escape only hide it, so one instance can be
 * reopened.
 */
package com.solleren.clusterfinder.gui.assaymethod;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class AssayMethodDialog extends JDialog {
    /// <summary>
    /// Add or edit assay methods
    /// </summary>

    private static final long serialVersionUID = -5719300923307257792L;

    /**
     * Holds every field the getters read, so the name, description, polarity, depth and linked
     * libraries all come from this panel and not from activeMethod.
     */
    MethodDetailsPanel methodDefinitionPanel;

    private JButton cancelButton;

    private JButton saveButton;

    /**
     * Stays null until the first open() call, so getActiveMethod returns null before then.
     */
    private AssayMethod activeMethod;

    private boolean createNewMethod;

    private ActionListener actionListener;

    /**
     * Created once for all dialogs when the class loads.
     */
    private static final Icon EDIT_ICON = SwingComponents.loadSizedIcon("editAcqMethod", 32);

    public AssayMethodDialog(ActionListener listener) {
        this.setTitle("Edit assay methods");
        this.actionListener = listener;
        // setIconImage needs an Image, so the Icon is cast to ImageIcon to reach its image.
        this.setIconImage(((ImageIcon) EDIT_ICON).getImage());
        this.setPreferredSize(new java.awt.Dimension(640, 480));
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setSize(new java.awt.Dimension(640, 480));
        this.setResizable(true);
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gbl_panel = new GridBagLayout();
        // Column 1 and row 0 take all spare space, so the details panel grows with the window and
        // the buttons are pushed to the bottom right. The trailing MIN_VALUE entries keep the
        // unused last row and column from growing.
        gbl_panel.columnWidths = new int[]{0, 0, 0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0};
        gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        gbl_panel.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        contentPanel.setLayout(gbl_panel);
        
        methodDefinitionPanel = new MethodDetailsPanel();
        GridBagConstraints gbc_methodDefinitionPanel = new GridBagConstraints();
        gbc_methodDefinitionPanel.fill = GridBagConstraints.BOTH;
        // Spans all three columns so the panel is as wide as the button row below it.
        gbc_methodDefinitionPanel.gridwidth = 3;
        gbc_methodDefinitionPanel.insets = new Insets(0, 0, 5, 0);
        gbc_methodDefinitionPanel.gridx = 0;
        gbc_methodDefinitionPanel.gridy = 0;
        contentPanel.add(methodDefinitionPanel, gbc_methodDefinitionPanel);

        cancelButton = new JButton("Cancel");
        GridBagConstraints gbc_cancelButton = new GridBagConstraints();
        // Column 1 is the stretching column, so the EAST anchor puts Cancel beside Save instead of
        // at the far left.
        gbc_cancelButton.anchor = GridBagConstraints.EAST;
        gbc_cancelButton.insets = new Insets(0, 0, 0, 5);
        gbc_cancelButton.gridx = 1;
        gbc_cancelButton.gridy = 1;
        contentPanel.add(cancelButton, gbc_cancelButton);


        saveButton = new JButton("Save method");
        // Starts with the edit command; open() replaces it with add or edit each time the dialog
        // is loaded.
        saveButton.setActionCommand(ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND.getName());
        // The listener, not this dialog, decides what a save does and whether the window closes.
        saveButton.addActionListener(actionListener);
        GridBagConstraints gbc_saveButton = new GridBagConstraints();
        gbc_saveButton.gridx = 2;
        gbc_saveButton.gridy = 1;
        contentPanel.add(saveButton, gbc_saveButton);
        
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // Hides instead of disposing, which keeps the panel and its values alive for the caller
        // and for later open() calls.
        final ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AssayMethodDialog.this.setVisible(false);
            }
        };

        cancelButton.addActionListener(al);

        // hide this window when escape is pushed
        JRootPane root = SwingUtilities.getRootPane(saveButton);
        // WHEN_IN_FOCUSED_WINDOW fires on Escape wherever focus is inside the dialog, not only
        // when a button has focus.
        root.registerKeyboardAction(al, escapeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Makes Enter press Save, so the listener receives the same command as a click.
        root.setDefaultButton(saveButton);

        activeMethod = null;
        pack();
    }

    /**
     * The same dialog serves both modes: the flag picks how the panel is filled, the title and the
     * command the listener will receive.
     */
    public void open(AssayMethod currentAssayMethod, boolean createNewMethod) {

        this.activeMethod = currentAssayMethod;
        this.createNewMethod = createNewMethod;

        if (createNewMethod)
        {
        	// For a new method the panel is filled without the current project.
        	this.methodDefinitionPanel.setMethod(currentAssayMethod);
            this.setTitle("Create new assay method");
            this.saveButton.setActionCommand(ClusterFinderCommand.ADD_ASSAY_METHOD_COMMAND.getName());
        }
        else
        {
        	// For an existing method the panel also receives the current project, so its library
        	// table can show that method's links.
        	this.methodDefinitionPanel.setMethodWithLibraries(ClusterFinderCore.getCurrentProject(), currentAssayMethod);
            this.setTitle("Edit assay method");
            this.saveButton.setActionCommand(ClusterFinderCommand.EDIT_ASSAY_METHOD_COMMAND.getName());
        }

    }

    public Collection<CompoundLibrary> getLinkedLibraries() {
        return this.methodDefinitionPanel.getLinkedLibraries();
    }

    public AssayMethod getActiveMethod() {
        return this.activeMethod;
    }

    public String getMethodName() {
        return this.methodDefinitionPanel.getMethodName();
    }

    public String getMethodDescription() {
        return this.methodDefinitionPanel.getMethodDescription();
    }

    public Polarity getPolarity() {
        return this.methodDefinitionPanel.getPolarity();
    }

    /**
     * Requires an MS depth to be selected: the panel returns null when none is, and unboxing null
     * throws NullPointerException.
     */
    public int getMsDepth() {
        return this.methodDefinitionPanel.getMsDepth().intValue();
    }

    public boolean isCreateNewMethod() {
        return createNewMethod;
    }

    /**
     * Stops the user from changing polarity, and with it the library list that depends on
     * polarity.
     */
    public void lockPolarity() {
        this.methodDefinitionPanel.lockPolarity();
    }
}
