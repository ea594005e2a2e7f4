package com.solleren.clusterfinder.gui.batch;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * Dockable log of the batch processing panel: the program's standard output and error stream
 * (the search tasks' messages and stack traces) are copied into its text area while they still go
 * to the console.
 */
public class BatchLogPanel extends DefaultSingleCDockable {

	private static final Icon logIcon = SwingComponents.loadSizedIcon("log", 16);

	private JTextArea textArea;

	public BatchLogPanel() {
		// Fixed id, the batch panel's saved layout finds the dockable by it.
		super("BatchProcessingLog", logIcon, "Log", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		// The log cannot be closed, so the captured output always has a visible area.
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		textArea = new JTextArea();
		textArea.setEditable(false);
		// Only the family changes to monospaced, keeping the default size, so stack traces and
		// columns line up.
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(600, 250));
		add(scrollPane, BorderLayout.CENTER);

		// If the area stream cannot be created, System.out and System.err are left as they were
		// and only the console gets output.
		try {
			// One stream writes into the area for both, so the two logs keep their order.
			TextAreaOutputStream areaStream = new TextAreaOutputStream(textArea);
			// The current System.out is captured before it is replaced, so the console still gets
			// every line. Autoflush pushes each println into the area at once.
			System.setOut(new PrintStream(new TeeOutputStream(System.out, areaStream), true));
			System.setErr(new PrintStream(new TeeOutputStream(System.err, areaStream), true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
