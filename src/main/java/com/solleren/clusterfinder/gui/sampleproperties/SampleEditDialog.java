/*
 * Shows a modal form with the sample's id as fixed text and its name in an editable field. The
 * dialog does not save anything itself. Save passes its action event to the caller's listener,
 * which reads getSample and getNewName. Cancel and the Escape key close the dialog without a
 * change, and Enter works as Save.
 */
package com.solleren.clusterfinder.gui.sampleproperties;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Renames a sample. The save button sends SAVE_SAMPLE_DATA_COMMAND to the listener, which checks
 * the new name and closes the dialog.
 */
public class SampleEditDialog extends JDialog {

	private static final long serialVersionUID = 3994861051707712412L;
	private static final Icon editSampleIcon = SwingComponents.loadSizedIcon("editSample", 32);

	/**
	 * Kept so that the listener behind Save knows which sample to rename. The constructor reads
	 * its id at once, so the sample must not be null.
	 */
	private final ExperimentalSample sample;
	private JTextField nameTextField;

	public SampleEditDialog(ActionListener listener, ExperimentalSample sample) {
		super();
		this.sample = sample;
		setTitle("Edit sample " + sample.getSampleId());
		setIconImage(((ImageIcon) editSampleIcon).getImage());
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		// Two rows of label and value pairs with 5 pixel gaps: the id row, then the name row.
		JPanel fieldsPanel = new JPanel(new GridLayout(2, 2, 5, 5));
		fieldsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		fieldsPanel.add(new JLabel("Sample ID"));
		fieldsPanel.add(new JLabel(sample.getSampleId()));
		fieldsPanel.add(new JLabel("Sample name"));
		// Starts with the current name. The width of 25 columns only sets the preferred size; it
		// does not limit the length of the name.
		nameTextField = new JTextField(sample.getName(), 25);
		fieldsPanel.add(nameTextField);
		getContentPane().add(fieldsPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		((FlowLayout) buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		JButton saveButton = new JButton("Save");
		saveButton.setActionCommand(ClusterFinderCommand.SAVE_SAMPLE_DATA_COMMAND.getName());
		// Save only forwards the event, so the dialog stays open until the listener closes it.
		saveButton.addActionListener(listener);
		buttonPanel.add(saveButton);

		ActionListener disposeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		cancelButton.addActionListener(disposeListener);
		JRootPane rootPane = SwingUtilities.getRootPane(saveButton);
		rootPane.registerKeyboardAction(disposeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The default button lets Enter in the name field fire Save.
		rootPane.setDefaultButton(saveButton);
		pack();
	}

	public ExperimentalSample getSample() {
		return sample;
	}

	/**
	 * The entered name without surrounding spaces.
	 */
	public String getNewName() {
		// trim strips leading and trailing whitespace and control characters, so "  Liver 3\t"
		// gives "Liver 3", and a name of only spaces gives an empty string.
		return nameTextField.getText().trim();
	}
}
