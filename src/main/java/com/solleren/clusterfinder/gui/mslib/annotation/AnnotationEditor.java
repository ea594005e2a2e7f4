/*
 * A reusable modal dialog holding one FeatureTextAnnotation and a word-wrapping text area:
 * setAnnotation loads the text, the owner shows the dialog, and on Save the owner reads the result
 * through getAnnotation.
 */
package com.solleren.clusterfinder.gui.mslib.annotation;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.SAVE_FEATURE_ANNOTATION_COMMAND;

import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Text editor for one feature annotation. Save sends SAVE_FEATURE_ANNOTATION_COMMAND to the
 * owner, which takes the edited annotation from getAnnotation; Cancel and Escape hide the editor
 * and leave the annotation unchanged.
 */
public class AnnotationEditor extends JDialog {

	private static final long serialVersionUID = 5416352063806213412L;
	private static final Icon EDIT_ICON = SwingComponents.loadSizedIcon("editCollection", 32);

	private JTextArea textArea;
	private FeatureTextAnnotation annotation;

	public AnnotationEditor(ActionListener listener) {
		setTitle("Feature annotation");
		if (EDIT_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) EDIT_ICON).getImage());
		setPreferredSize(new Dimension(500, 300));
		setSize(new Dimension(500, 300));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Hiding instead of disposing keeps the dialog, its text area and the stored annotation
		// ready for the next setAnnotation call.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// One lambda serves Cancel and Escape, so both only hide the dialog; Save does not hide
		// it, which leaves that to the owner handling the command.
		ActionListener hideListener = e -> setVisible(false);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(hideListener);
		buttonPane.add(cancelButton);

		JButton saveButton = new JButton("Save");
		saveButton.setActionCommand(SAVE_FEATURE_ANNOTATION_COMMAND.getName());
		saveButton.addActionListener(listener);
		buttonPane.add(saveButton);

		// WHEN_IN_FOCUSED_WINDOW makes Escape work even while the text area has the focus.
		getRootPane().registerKeyboardAction(hideListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
	}

	/**
	 * Shows the annotation's text for editing.
	 */
	public void setAnnotation(FeatureTextAnnotation annotation) {
		this.annotation = annotation;
		textArea.setText(annotation == null ? "" : annotation.getText());
		// Moving the caret to 0 shows a long text from its start.
		textArea.setCaretPosition(0);
	}

	/**
	 * Only the text is emptied; the stored annotation stays, so a later getAnnotation still writes
	 * into it.
	 */
	public void clear() {
		textArea.setText("");
	}

	/**
	 * The annotation given to setAnnotation with the edited text and the edit date written into
	 * it.
	 */
	public FeatureTextAnnotation getAnnotation() {
		// Without an earlier setAnnotation, or after setAnnotation(null), a new empty annotation
		// is created and kept, so later calls return that same object.
		if (annotation == null)
			annotation = new FeatureTextAnnotation("");

		// Each call stamps a new edit date, even when the text is unchanged.
		annotation.setText(textArea.getText());
		annotation.setDateEdited(new Date());
		return annotation;
	}
}
