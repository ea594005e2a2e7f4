/*
 * Startup frame offering new project, open project, or one of up to ten recent projects. New and
 * Open forward their command names to the main window's actionPerformed. A recent project goes to
 * the main window's openProjectFile. Both first dispose this frame, and nothing happens when no
 * main window exists. The recent list is built once in the constructor. It reads the base
 * directory that the main window stored in user preferences and scans that folder's sub-folders
 * for project files.
 */
package com.solleren.clusterfinder.gui.main;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.SplashScreen;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * First window after start: create a new project, open one through the file chooser, or open one
 * of the recent projects. Recent projects are the project folders in the folder the last project
 * was opened from (the main window's saved base directory), newest first. Every choice closes this
 * window and goes to the main window, which handles it as the same command from its menu.
 */
public class StartupWindow extends JFrame {

	private static final long serialVersionUID = -3925062187351424471L;
	private static final Icon newProjectIcon = SwingComponents.loadSizedIcon("folder-new", 32);
	private static final Icon loadProjectIcon = SwingComponents.loadSizedIcon("load", 32);
	/**
	 * Shared by the New and Open buttons, so both have the same size.
	 */
	private static final Dimension buttonSize = new Dimension(150, 70);
	/**
	 * Caps the recent list; package-private so findRecentProjects can be called with the same
	 * limit elsewhere in the package.
	 */
	static final int MAX_RECENT_PROJECTS = 10;

	/**
	 * Holds the project files; the renderer shows the name of each file's folder.
	 */
	private final JList<File> recentList;

	public StartupWindow(SplashScreen splash) {
		super("Start new " + BuildInfo.APPLICATION.getName() + " session");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// The splash screen is optional and only gets a status line.
		if (splash != null) {
			splash.setStatus("Choose a project to work on");
		}

		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(new EmptyBorder(20, 20, 20, 20));
		setContentPane(content);

		content.add(new JLabel("<html><b>" + BuildInfo.APPLICATION.getName()
				+ " has opened without a project. What would you like to do?</b></html>"), BorderLayout.NORTH);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
		// The button's action command is the command name, which sendToMainWindow passes on
		// unchanged so the main window treats it as its own menu command.
		SwingComponents.createSizedButton(buttons, ClusterFinderCommand.NEW_PROJECT_COMMAND.getName(), newProjectIcon,
				e -> sendToMainWindow(e.getActionCommand()), ClusterFinderCommand.NEW_PROJECT_COMMAND.getName(),
				ClusterFinderCommand.NEW_PROJECT_COMMAND.getName(), buttonSize);
		JButton openButton = SwingComponents.createSizedButton(buttons, ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName(),
				loadProjectIcon, e -> sendToMainWindow(e.getActionCommand()), ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName(),
				ClusterFinderCommand.OPEN_PROJECT_COMMAND.getName(), buttonSize);
		content.add(buttons, BorderLayout.CENTER);

		// Scanned once here; projects created later do not appear until a new window is built.
		recentList = new JList<>(findRecentProjects(savedBaseDirectory(), MAX_RECENT_PROJECTS).toArray(new File[0]));
		recentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Six rows are visible; the rest of the up to ten entries scroll.
		recentList.setVisibleRowCount(6);
		recentList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				File file = (File) value;
				// Each file sits directly in a sub-folder of the base directory, so its parent
				// exists and names the project folder; the tooltip gives the full path.
				setText(file.getParentFile().getName());
				setToolTipText(file.getAbsolutePath());
				return this;
			}
		});
		recentList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a double click opens a project, and only while a row is selected.
				if (e.getClickCount() == 2 && recentList.getSelectedValue() != null) {
					openRecent(recentList.getSelectedValue());
				}
			}
		});

		JPanel recentPanel = new JPanel(new BorderLayout(5, 5));
		recentPanel.setBorder(BorderFactory.createTitledBorder("Recent projects"));
		recentPanel.add(new JScrollPane(recentList), BorderLayout.CENTER);
		JButton openRecentButton = new JButton("Open selected");
		openRecentButton.addActionListener(e -> {
			if (recentList.getSelectedValue() != null) {
				openRecent(recentList.getSelectedValue());
			}
		});
		JPanel recentButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		recentButtons.add(openRecentButton);
		recentPanel.add(recentButtons, BorderLayout.SOUTH);
		// Hides the whole panel, button included, when no project was found.
		recentPanel.setVisible(recentList.getModel().getSize() > 0);
		content.add(recentPanel, BorderLayout.SOUTH);

		// Enter opens a project, Escape closes the window without a choice.
		getRootPane().setDefaultButton(openButton);
		// Escape disposes without telling the main window, so no project is opened.
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
	}

	private void sendToMainWindow(String command) {
		// Disposed before forwarding, so this frame is gone whatever the main window does next.
		// Without a main window the choice is dropped.
		dispose();
		MainWindow mainWindow = ClusterFinderCore.getMainWindow();
		if (mainWindow != null) {
			mainWindow.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
		}
	}

	private void openRecent(File projectFile) {
		dispose();
		MainWindow mainWindow = ClusterFinderCore.getMainWindow();
		if (mainWindow != null) {
			mainWindow.openProjectFile(projectFile);
		}
	}

	private static File savedBaseDirectory() {
		// Uses the same node and key as MainWindow, so it reads the directory the main window
		// stored; the configured default applies when none was stored.
		Preferences preferences = Preferences.userRoot().node(MainWindow.class.getName());
		String path = preferences.get(MainWindow.KEY_BASE_DIRECTORY, ClusterFinderConfiguration.getDefaultProjectDirectory());
		return path == null ? null : new File(path);
	}

	/**
	 * Project files directly inside the sub-folders of the given folder, multipart projects
	 * preferred over plain ones in the same sub-folder, most recently changed first, at most max.
	 */
	static List<File> findRecentProjects(File baseDirectory, int max) {
		List<File> projects = new ArrayList<>();
		// listFiles returns null when the base is missing, is not a directory or cannot be read;
		// all three give an empty list.
		File[] folders = baseDirectory == null ? null : baseDirectory.listFiles(File::isDirectory);
		if (folders == null) {
			return projects;
		}
		for (File folder : folders) {
			// A multipart project file is looked for first; a plain one is used only when the
			// folder has none.
			File project = findProjectFile(folder, ClusterFinderConfiguration.getMultipartProjectFileExtension());
			if (project == null) {
				project = findProjectFile(folder, ClusterFinderConfiguration.getProjectFileExtension());
			}
			if (project != null) {
				projects.add(project);
			}
		}
		// Newest first by modification time; a time of 0, which File returns when it cannot read
		// one, sorts last.
		projects.sort(Comparator.comparingLong(File::lastModified).reversed());
		// Example: with 14 projects and max 10, the 10 newest are copied into a new list instead
		// of returning a view of the longer one.
		return projects.size() > max ? new ArrayList<>(projects.subList(0, max)) : projects;
	}

	private static File findProjectFile(File folder, String extension) {
		// The extension match ignores case, and only regular files directly in the folder are
		// checked.
		File[] files = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith("." + extension.toLowerCase()));
		if (files == null || files.length == 0) {
			return null;
		}
		// The array has at least one file here, so get always has a value; with several matches
		// the newest is chosen.
		return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
	}
}
