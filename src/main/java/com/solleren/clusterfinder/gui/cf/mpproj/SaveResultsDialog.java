/*
 * Builds a modal dialog that lists results in a ResultSaveTable, with a notes box above the table
 * and Cancel and save buttons below it. The save button sends
 * SAVE_PROJECT_WITH_SELECTED_RESULTS_COMMAND to the caller's listener, which then reads the
 * choices through getSelectedResults, getUnselectedResults and getNotes. The dialog does not close
 * itself on save. Cancel, the Escape key and the window close button all dispose it.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class SaveResultsDialog extends JDialog
{
	private static final long serialVersionUID = -2925397276715467305L;

	private static final Icon saveIcon = SwingComponents.loadSizedIcon("saveAsBinary", 32);

	private ResultSaveTable resultsTable;
	private JButton btnSaveProject;
	private JTextArea notesTextArea;

	public SaveResultsDialog(ActionListener listener)
	{
		setTitle("Select results to save");
		// Application modality blocks input to every other window of the application, and
		// setVisible(true) does not return until the dialog is closed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// The cast requires the loaded icon to be an ImageIcon, or construction throws
		// ClassCastException.
		setIconImage(((ImageIcon) saveIcon).getImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(new Dimension(640, 480));
		setPreferredSize(new Dimension(640, 480));
		getContentPane().setLayout(new BorderLayout(0, 0));

		resultsTable = new ResultSaveTable();
		getContentPane().add(new JScrollPane(resultsTable), BorderLayout.CENTER);
		// The table is filled once here, before the dialog is shown.
		resultsTable.refresh();
		{
			JPanel buttonPanel = new JPanel();
			((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			JButton cancelButton = new JButton("Cancel");
			buttonPanel.add(cancelButton);
			{
				btnSaveProject = new JButton(ClusterFinderCommand.SAVE_PROJECT_WITH_SELECTED_RESULTS_COMMAND.getName());
				SwingComponents.applyFontAndColor(btnSaveProject, null, Font.BOLD);
				btnSaveProject.setActionCommand(ClusterFinderCommand.SAVE_PROJECT_WITH_SELECTED_RESULTS_COMMAND.getName());
				btnSaveProject.addActionListener(listener);
				buttonPanel.add(btnSaveProject);
			}

			//ENTER and ESCAPE keys
			KeyStroke keyStrokeEscape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			ActionListener actionListenerCancel = new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent actionEvent)
				{
					SaveResultsDialog.this.dispose();
				}
			};

			cancelButton.addActionListener(actionListenerCancel);

			// The root pane can be reached through the button because the button is already inside
			// this dialog's content pane. Escape is bound WHEN_IN_FOCUSED_WINDOW, so it closes the
			// dialog whichever component has focus.
			JRootPane rootPane = SwingUtilities.getRootPane(btnSaveProject);
			rootPane.registerKeyboardAction(actionListenerCancel, keyStrokeEscape, JComponent.WHEN_IN_FOCUSED_WINDOW);
			// Enter fires the save button, except while the notes area has focus, because a
			// JTextArea takes Enter as a line break.
			rootPane.setDefaultButton(btnSaveProject);
		}
		{
			JPanel notesPanel = new JPanel();
			notesPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 3, 0), new TitledBorder(UIManager
					.getBorder("TitledBorder.border"), "Notes", TitledBorder.LEADING, TitledBorder.TOP, null,
					new Color(0, 0, 0))));
			getContentPane().add(notesPanel, BorderLayout.NORTH);
			notesPanel.setLayout(new BorderLayout(0, 0));
			{
				notesTextArea = new JTextArea();
				notesTextArea.setRows(3);
				notesTextArea.setLineWrap(true);
				notesTextArea.setWrapStyleWord(true);
				notesTextArea.setText("");
				notesPanel.add(notesTextArea, BorderLayout.CENTER);
			}
		}
		// Packing sizes the dialog to its preferred size of 640 by 480 pixels.
		pack();
	}

	public Collection<ResultSaveObject> getSelectedResults()
	{
		return resultsTable.getSelectedResults();
	}

	public Collection<ResultSaveObject> getUnselectedResults()
	{
		return resultsTable.collectResultObjects();
	}

	public String getNotes()
	{
		// Surrounding whitespace is trimmed, so a notes box left untouched returns an empty
		// string.
		return notesTextArea.getText().trim();
	}
}
