/*
 * Shows a non-resizable window owned by the main window that offers two icon buttons, one for a
 * new project and one for an existing one. Each button's action command is the matching
 * ClusterFinderCommand name and its clicks go to the listener passed to the constructor, which
 * acts on the choice. The dialog itself only hides, on close or on Escape.
 */
package com.solleren.clusterfinder.gui.cf.projectsetup;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class StartupDialog extends JDialog
{
	private static final long serialVersionUID = 4540491541014309938L;
	private final static Icon newProjectIcon = SwingComponents.loadSizedIcon( "folder-new", 32 );
	private final static Icon loadProjectIcon = SwingComponents.loadSizedIcon( "load", 32 );
	/**
	 * Shared 150 by 70 size for both buttons.
	 */
	final static Dimension buttonSize = new Dimension( 150, 70 );

	private JButton newProjectButton;

	private JButton loadProjectButton;

	/**
	 * Dialog offering to create a new project or load an existing one.
	 */
	public StartupDialog( ActionListener listener )
	{
		super( ClusterFinderCore.getMainWindow(), "Start new " + BuildInfo.APPLICATION.getName() + " session" );
		// pack() at the end of the constructor resizes the dialog to its layout's preferred size,
		// so the final size comes from the grid below, not from these 500 by 300 pixels.
		this.setSize( new Dimension( 500, 300 ) );
		// Hiding rather than disposing keeps the dialog, so it can be shown again with
		// setVisible(true).
		this.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
		this.setResizable( false );
		// buttons for a new project and for loading an existing one
		newProjectButton = SwingComponents.createSizedButton( this, null, newProjectIcon, listener,
				ClusterFinderCommand.NEW_PROJECT_COMMAND.getName(), ClusterFinderCommand.NEW_PROJECT_COMMAND.getName(),
				buttonSize );

		loadProjectButton = SwingComponents.createSizedButton( this, null, loadProjectIcon, listener,
				ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName(),
				ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName(), buttonSize );

		// Swing renders label text that starts with <html> as HTML, giving the bold centred
		// question and the numbered list.
		JLabel jLabel2 = new JLabel(
				"<html><center><b>" + BuildInfo.APPLICATION.getName() + " has opened without a project defined.  What would you like to do? </b></center><sp>"
						+ "<hr><p><left><strong>This wizard can guide you through:</strong></left><ol>" + "<li> Creation of a new project, or</li>"
						+ "<li> Loading of existing project.</li></ol></html>" );

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0 and 5 are 30-pixel margins and column 2 is at least 15 pixels; zero-width
		// columns take their content's size. The label spans columns 1 to 4.
		gridBagLayout.columnWidths = new int[] { 30, 0, 15, 0, 0, 30 };
		// Rows 0, 2 and 4 are 30-pixel gaps around the label (row 1) and the buttons (row 3); rows
		// 4 to 9 add 30 + 15 + 30 = 75 pixels below the buttons.
		gridBagLayout.rowHeights = new int[] { 30, 0, 30, 0, 30, 0, 15, 0, 0, 30 };
		getContentPane().setLayout( gridBagLayout );

		GridBagConstraints gbc_jLabel2 = new GridBagConstraints();
		gbc_jLabel2.anchor = GridBagConstraints.WEST;
		gbc_jLabel2.gridwidth = 4;
		gbc_jLabel2.insets = new Insets( 0, 0, 5, 5 );
		gbc_jLabel2.gridx = 1;
		gbc_jLabel2.gridy = 1;
		getContentPane().add( jLabel2, gbc_jLabel2 );

		GridBagConstraints gbc_lblClickTheOpenButton = new GridBagConstraints();
		gbc_lblClickTheOpenButton.insets = new Insets( 0, 0, 0, 5 );
		gbc_lblClickTheOpenButton.gridx = 1;
		gbc_lblClickTheOpenButton.gridy = 3;
		// East here and west for the other button push the two buttons together at the border
		// between columns 1 and 2.
		gbc_lblClickTheOpenButton.anchor = GridBagConstraints.EAST;
		getContentPane().add( newProjectButton, gbc_lblClickTheOpenButton );

		GridBagConstraints gbc_lblPressTheCreate = new GridBagConstraints();
		gbc_lblPressTheCreate.insets = new Insets( 0, 0, 0, 5 );
		gbc_lblPressTheCreate.gridx = 2;
		gbc_lblPressTheCreate.gridy = 3;
		gbc_lblPressTheCreate.anchor = GridBagConstraints.WEST;
		getContentPane().add( loadProjectButton, gbc_lblPressTheCreate );

		// Enter loads an existing project
		getRootPane().setDefaultButton( loadProjectButton );

		// escape hides the dialog
		@SuppressWarnings ( "serial" )
		ActionListener actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent actionEvent )
			{
				StartupDialog.this.setVisible( false );
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
		getRootPane().registerKeyboardAction( actionListener, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
				JComponent.WHEN_IN_FOCUSED_WINDOW );

		this.pack();
	}

	public static final String UPDATE_USER_DETAILS_TITLE = "Update user details";


}
