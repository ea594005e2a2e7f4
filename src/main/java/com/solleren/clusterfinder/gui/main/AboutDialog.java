/*
 * Shows a modal About dialog over the main window, with the application panel on top and the
 * settings folder path below it. Close is the only button and the default one.
 */
package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.gui.preferences.AboutPanel;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Help > About: the application, version, licence and Java runtime (the preferences About tab),
 * plus the folder the settings and panel layouts are kept in.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = -1815023475631709377L;

	/**
	 * The path is made absolute only for display; toAbsolutePath does not check that the folder
	 * exists.
	 */
	public AboutDialog(Path configDir) {
		// Application-modal, so the other windows of the application are blocked until the dialog
		// is closed.
		super(ClusterFinderCore.getMainWindow(), "About " + BuildInfo.APPLICATION.getName(), ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new AboutPanel(), BorderLayout.CENTER);

		JPanel bottom = new JPanel(new BorderLayout());
		bottom.setBorder(new EmptyBorder(0, 20, 10, 20));
		bottom.add(new JLabel("Settings folder: " + configDir.toAbsolutePath()), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());
		buttons.add(closeButton);
		bottom.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(bottom, BorderLayout.SOUTH);

		// Enter closes the dialog.
		getRootPane().setDefaultButton(closeButton);
		pack();
		// Called after pack, so the dialog keeps the size that its contents need.
		setResizable(false);
	}
}
