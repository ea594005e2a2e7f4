/*
 * Builds a small modal dialog with one option, whether to use only manually approved orphans, plus
 * Cancel and a start button. The start button, which is also the Enter default, sends the caller's
 * listener a RUN_TARGETED_C12_ORPHAN_SEARCH event, after which the caller reads
 * isUseApprovedOrphans. Cancel, Escape and the window close button dispose the dialog. The
 * checkbox is not persisted, so each new dialog starts with it cleared.
 */
package com.solleren.clusterfinder.gui.cf.binner.dialogs;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TargetedC12OrphanSearchDialog extends JDialog{
	private static final long serialVersionUID = -6746014631611089386L;
	private static final Icon searchIcon = SwingComponents.loadSizedIcon("targetSearch", 24);

	
	private JButton  startSearchButton;
	private JCheckBox useApprovedCheckbox;
	
	
	public TargetedC12OrphanSearchDialog(ActionListener startSearchActionListener) {
		setTitle("C12 orphan peak targeted search setup");
		setIconImage(((ImageIcon) searchIcon).getImage());
		// Because the preferred size is set explicitly, the final pack keeps the dialog at 350 by
		// 120.
		setPreferredSize(new Dimension(350, 120));
		setSize(new Dimension(350, 120));
		setModalityType(ModalityType.APPLICATION_MODAL);
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		// A single column and row: column 0 takes the extra width, and the checkbox is anchored to
		// the west edge of its cell.
		gbl_panel.columnWidths = new int[]{0, 0};
		gbl_panel.rowHeights = new int[]{0, 0};
		gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		useApprovedCheckbox = new JCheckBox("Use only manually approved orphans");
		GridBagConstraints gbc_useApprovedCheckbox = new GridBagConstraints();
		gbc_useApprovedCheckbox.anchor = GridBagConstraints.WEST;
		gbc_useApprovedCheckbox.gridx = 0;
		gbc_useApprovedCheckbox.gridy = 0;
		panel.add(useApprovedCheckbox, gbc_useApprovedCheckbox);		
		
		JPanel buttonPane = new JPanel();
		FlowLayout wlflowLayout = (FlowLayout) buttonPane.getLayout();
		wlflowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton cancelButton = new JButton("Cancel");
		buttonPane.add(cancelButton);
		final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Shared by Cancel and the Escape key binding, so both just dispose the dialog.
        final ActionListener escapeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        };	
		cancelButton.addActionListener(escapeListener);
		
		startSearchButton = new JButton(ClusterFinderCommand.RUN_TARGETED_C12_ORPHAN_SEARCH.getName());
		startSearchButton.setActionCommand(ClusterFinderCommand.RUN_TARGETED_C12_ORPHAN_SEARCH.getName());
		startSearchButton.addActionListener(startSearchActionListener);
		buttonPane.add(startSearchButton);			
		
		// Fetched after the button is in this dialog's content pane; before that it would have no
		// root pane.
		JRootPane rootPane = SwingUtilities.getRootPane(startSearchButton);
		rootPane.registerKeyboardAction(escapeListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);			
		// Makes Enter press the start button.
		rootPane.setDefaultButton(startSearchButton);		
		
		pack();
	}
	

	/**
	 * Returns the checkbox state at the time of the call; nothing records the state at the moment
	 * the search starts.
	 */
	public boolean isUseApprovedOrphans() {
		return useApprovedCheckbox.isSelected();
	}

}
