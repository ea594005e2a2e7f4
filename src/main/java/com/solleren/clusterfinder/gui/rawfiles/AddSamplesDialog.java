/*
 * Shows a modal dialog that pairs chosen raw data files with experimental samples, then registers
 * any new samples and queues a copy of the files into the project's raw data folder. The
 * constructor fills a SampleImportTable from the file list. In auto-import mode the Add button is
 * live at once; otherwise the user must press Unlock before adding. Add runs importFiles, which
 * checks the table, appends the table's new samples to the current project's experiment design,
 * hands a RawDataCopyTask to the main window's task runner and disposes the dialog.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.projectload.RawDataCopyTask;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.RawDataFolders;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.swing.DefaultRowSorter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public class AddSamplesDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = -1206375479554115784L;
	
	private static final Icon addRawFileIcon = SwingComponents.loadSizedIcon("addRawFile", 32);

	private static final String addRawDataLabel = "Add raw data";
	private static final String unlockLabel = "Unlock";
	
	private ExperimentPanel parentPanel;
	private File[] files2load;
	private SampleImportTable table;
	private JButton unlockButton;
	private JButton importFilesButton;
	

	/**
	 * autoImport chooses the mode: true lets the table generate one new sample per file, while
	 * false leaves samples to be picked by hand after Unlock.
	 */
	public AddSamplesDialog(ExperimentPanel parent, File[] fileList, boolean autoImport) {
		parentPanel = parent;
		files2load = fileList;
		
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle("Add experimental samples");
		setIconImage(((ImageIcon)addRawFileIcon).getImage());
		setSize(new Dimension(640, 480));
		setPreferredSize(new Dimension(640, 480));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel mainPanel = new JPanel();
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.setLayout(new BorderLayout(0, 0));
		
		
		table = new SampleImportTable();
		table.addFiles(parent.getProject(), fileList, autoImport);
		// The table starts disabled in both modes and only unlockTable enables it, so in
		// auto-import mode the generated pairs are imported exactly as shown.
		table.setEnabled(false);
		JScrollPane tableScroll = new JScrollPane(table);
		mainPanel.add(tableScroll, BorderLayout.CENTER);
		
		
		JPanel buttonPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) buttonPanel.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		if (!autoImport) {
			// Unlock samples if not auto import
			unlockButton = new JButton(unlockLabel);
			SwingComponents.applyFontAndColor(unlockButton, Color.BLUE, 1);
			unlockButton.setActionCommand(unlockLabel);
			unlockButton.addActionListener(this);
			buttonPanel.add(unlockButton);
		}

		
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		
		// Escape key to close
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Cancel and the Escape key share this listener, so both only dispose the dialog and leave
		// the project untouched.
		ActionListener escapeListener = new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	dispose();
	        }
	    };
	          
	    cancelButton.addActionListener(escapeListener);
		
		importFilesButton = new JButton(addRawDataLabel);
				
		importFilesButton.setActionCommand(addRawDataLabel);
		importFilesButton.addActionListener(this);
		// Disabled in manual mode until unlockTable turns it on.
		importFilesButton.setEnabled(autoImport);
		
		buttonPanel.add(importFilesButton);

        // The root pane is looked up from the button, so the button must already sit in the
        // content pane; before that, the lookup would find no root pane.
        JRootPane rootPane = SwingUtilities.getRootPane(importFilesButton);
        rootPane.registerKeyboardAction(escapeListener, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Making Add the default button binds Enter to the import.
        rootPane.setDefaultButton(importFilesButton);

		pack();
	}
	
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Both buttons route here and are told apart only by their action command, which is set to
		// their label text.
		if (e.getActionCommand().equals(addRawDataLabel)) {
			// check if all OK 
			importFiles();
		} 
		
		if (e.getActionCommand().equals(unlockLabel)) {
			unlockTable();
		}
	}



	private void unlockTable() {
		table.setEnabled(true);
		
		// Sort by file
		DefaultRowSorter rowSorter = (DefaultRowSorter) table.getRowSorter();
		
        // The cast needs the table's row sorter to be a DefaultRowSorter; the single key sorts the
        // data file column in ascending order.
        ArrayList list = new ArrayList();
        list.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
        rowSorter.setSortKeys(list);
        rowSorter.sort();
		
		// Fix column width
		table.getColumnModel().getColumn(2).setPreferredWidth(200);
		
		// Unlock is one-way: afterwards only Add and Cancel stay active.
		importFilesButton.setEnabled(true);
		unlockButton.setEnabled(false);
	}



	/**
	 * Checks run in order. Any ticked row without a sample blocks the import and lists those file
	 * names, and an empty pairing map blocks it too. Only after both pass are samples appended and
	 * files copied.
	 */
	private void importFiles() {
		Collection<String> unmatched = table.getUnmatchedFiles();
		if (!unmatched.isEmpty()) {
			
			String msg = "Some files not matched to samples:\n" 
					+ StringUtils.join(unmatched, "\n");
			MessageDialogs.showError(msg, this);
			return;
		}
		
		Map<File, ExperimentalSample> filemap = table.getMatchedFiles();
		
		if (filemap.isEmpty()) {
			MessageDialogs.showError("No raw data file / sample pairs selected!", this);
			return;
		}
		
		
		// Append
		ClusterFinderCore.getCurrentProject().getExperimentDesign().addSamples(table.getNewSamples());
				
		// Files go into the raw data folder for the parent panel's project and subfolder.
		File targetfolder = RawDataFolders.getRawDataFolder(parentPanel.getProject(), parentPanel.getSubfolder());
		
		// Copy files
		RawDataCopyTask task = new RawDataCopyTask(filemap, targetfolder);
		task.setParentPanel(parentPanel);
		
		MainWindow.getTaskRunner().addTask(task);
		
		dispose();
	}
}
