/*
 * Shows a modal dialog with three checkboxes that choose which bin pattern classes to show:
 * complete IROA bins, C12 orphans and C13 orphans. The checkbox states are kept in user
 * Preferences under a node named after the class. The constructor builds the layout and then loads
 * the stored flags. By default complete bins are on and orphans are off. Every dispose, whether
 * from Cancel, Escape or closing the window, saves the current states. The Filter button only
 * sends the FILTER_BINS_BY_TYPE action command to the caller's listener, which can then call
 * getSelectedPatterns. setSelectedPatterns, selectAll and selectC12Only change the checkboxes and
 * save them straight away.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class BinTypeFiltrerDilaog extends JDialog implements PreferencesHandler {
	private static final long serialVersionUID = -7183750475740153612L;

	/**
	 * The icons are loaded once, when the class loads, and are shared by every instance. The
	 * window icon is cast to ImageIcon when the dialog is set up.
	 */
	private static final Icon windowIcon = SwingComponents.loadSizedIcon("showBinsAndOrphans", 24);
	private static final Icon iroaIcon = SwingComponents.loadSizedIcon("IROAIcon", 24);
	private static final Icon c12OrphanIcon = SwingComponents.loadSizedIcon("C12OrphanBin", 24);
	private static final Icon c13OrphanIcon = SwingComponents.loadSizedIcon("C13OrphanBin", 24);

	private Preferences preferences;
	public static final String PREFERENCE_NODE_NAME = BinTypeFiltrerDilaog.class.getName();
	public static final String SHOW_COMPLETE_BINS_KEY = "SHOW_COMPLETE_BINS";
	public static final String SHOW_C12_ORPHANS_KEY = "SHOW_C12_ORPHANS";
	public static final String SHOW_C13_ORPHANS_KEY = "SHOW_C13_ORPHANS";

	private JCheckBox completeBinsCheckbox;
	private JCheckBox c12OrphansCheckbox;
	private JCheckBox c13OrphansCheckbox;

	/**
	 * Create the dialog.
	 */
	public BinTypeFiltrerDilaog(final ActionListener listener) {
		setTitle("Filter bins by type");
		// Application-modal, so setVisible(true) blocks the caller until the dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setIconImage(((ImageIcon) windowIcon).getImage());
		// A window close goes through the overridden dispose, so it saves preferences the same way
		// Cancel does.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(new Dimension(300, 150));
		getContentPane().setLayout(new BorderLayout(0, 0));

		{
			JPanel contentPanel = new JPanel();
			contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
			getContentPane().add(contentPanel, BorderLayout.CENTER);
			// Two columns: a checkbox on the left and its icon on the right. Only column 1 takes
			// extra width. There are three checkbox rows and a button row. The trailing MIN_VALUE
			// weights add a filler row and column.
			GridBagLayout gbl_contentPanel = new GridBagLayout();
			gbl_contentPanel.columnWidths = new int[] {0, 0, 0};
			gbl_contentPanel.rowHeights = new int[] {0, 0, 0, 0, 0};
			gbl_contentPanel.columnWeights = new double[] {0.0, 1.0, Double.MIN_VALUE};
			gbl_contentPanel.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			contentPanel.setLayout(gbl_contentPanel);
			{
				completeBinsCheckbox = new JCheckBox("IROA bins");
				GridBagConstraints gbc_completeBinsCheckbox = new GridBagConstraints();
				gbc_completeBinsCheckbox.insets = new Insets(0, 0, 5, 5);
				gbc_completeBinsCheckbox.anchor = GridBagConstraints.WEST;
				gbc_completeBinsCheckbox.gridx = 0;
				gbc_completeBinsCheckbox.gridy = 0;
				contentPanel.add(completeBinsCheckbox, gbc_completeBinsCheckbox);
			}
			{
				JLabel lblNewLabel = new JLabel(iroaIcon);
				GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
				gbc_lblNewLabel.insets = new Insets(0, 0, 5, 0);
				gbc_lblNewLabel.gridx = 1;
				gbc_lblNewLabel.gridy = 0;
				contentPanel.add(lblNewLabel, gbc_lblNewLabel);
			}
			{
				c12OrphansCheckbox = new JCheckBox("C12 orphan bins");
				GridBagConstraints gbc_c12OrphansCheckbox = new GridBagConstraints();
				gbc_c12OrphansCheckbox.anchor = GridBagConstraints.WEST;
				gbc_c12OrphansCheckbox.insets = new Insets(0, 0, 5, 5);
				gbc_c12OrphansCheckbox.gridx = 0;
				gbc_c12OrphansCheckbox.gridy = 1;
				contentPanel.add(c12OrphansCheckbox, gbc_c12OrphansCheckbox);
			}
			{
				JLabel lblNewLabel_1 = new JLabel(c12OrphanIcon);
				GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
				gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 0);
				gbc_lblNewLabel_1.gridx = 1;
				gbc_lblNewLabel_1.gridy = 1;
				contentPanel.add(lblNewLabel_1, gbc_lblNewLabel_1);
			}
			{
				c13OrphansCheckbox = new JCheckBox("C13 orphan bins");
				GridBagConstraints gbc_c13OrphansCheckbox = new GridBagConstraints();
				gbc_c13OrphansCheckbox.insets = new Insets(0, 0, 5, 5);
				gbc_c13OrphansCheckbox.gridx = 0;
				gbc_c13OrphansCheckbox.gridy = 2;
				contentPanel.add(c13OrphansCheckbox, gbc_c13OrphansCheckbox);
			}
			{
				JLabel lblNewLabel_2 = new JLabel(c13OrphanIcon);
				GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
				gbc_lblNewLabel_2.insets = new Insets(0, 0, 5, 0);
				gbc_lblNewLabel_2.gridx = 1;
				gbc_lblNewLabel_2.gridy = 2;
				contentPanel.add(lblNewLabel_2, gbc_lblNewLabel_2);
			}
			// Shared by the Cancel button and the Escape key. Because dispose saves preferences,
			// cancelling still keeps any checkbox changes.
			ActionListener cancelListener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					dispose();
				}
			};
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(cancelListener);
			GridBagConstraints gbc_cancelButton = new GridBagConstraints();
			gbc_cancelButton.anchor = GridBagConstraints.WEST;
			gbc_cancelButton.insets = new Insets(0, 0, 0, 5);
			gbc_cancelButton.gridx = 0;
			gbc_cancelButton.gridy = 3;
			contentPanel.add(cancelButton, gbc_cancelButton);

			JButton filterButton = new JButton("Filter ...");
			// The action command lets a listener shared with other controls tell this click apart
			// from the others.
			filterButton.setActionCommand(ClusterFinderCommand.FILTER_BINS_BY_TYPE.getName());
			filterButton.addActionListener(listener);
			GridBagConstraints gbc_openProjectButton = new GridBagConstraints();
			gbc_openProjectButton.fill = GridBagConstraints.HORIZONTAL;
			gbc_openProjectButton.gridx = 1;
			gbc_openProjectButton.gridy = 3;
			contentPanel.add(filterButton, gbc_openProjectButton);

			// This works because contentPanel was already added to the dialog's content pane.
			// Before that, the button has no root pane and this would return null.
			JRootPane rootPane = SwingUtilities.getRootPane(filterButton);
			// Enter triggers Filter, and Escape runs the cancel logic from anywhere in the window.
			rootPane.setDefaultButton(filterButton);
			rootPane.registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

		// Must run after the checkboxes exist, because setPreferences sets their states.
		loadPreferences();

		pack();
	}

	/**
	 * Returns a new list in the order complete, C12, C13, and an empty list if nothing is checked.
	 */
	public Collection<IROAPatternClass> getSelectedPatterns() {
		Collection<IROAPatternClass> selectedPatterns = new ArrayList<>();
		if (completeBinsCheckbox.isSelected())
			selectedPatterns.add(IROAPatternClass.COMPLETE_PATTERN);
		if (c12OrphansCheckbox.isSelected())
			selectedPatterns.add(IROAPatternClass.C12_ORPHAN);
		if (c13OrphansCheckbox.isSelected())
			selectedPatterns.add(IROAPatternClass.C13_ORPHAN);
		return selectedPatterns;
	}

	@Override
	public void dispose() {
		// Saving happens before super.dispose, and it happens on every call, so disposing twice
		// writes twice.
		savePreferences();
		super.dispose();
	}

	@Override
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		// Absent keys use the defaults: complete bins shown, both orphan types hidden.
		completeBinsCheckbox.setSelected(this.preferences.getBoolean(SHOW_COMPLETE_BINS_KEY, true));
		c12OrphansCheckbox.setSelected(this.preferences.getBoolean(SHOW_C12_ORPHANS_KEY, false));
		c13OrphansCheckbox.setSelected(this.preferences.getBoolean(SHOW_C13_ORPHANS_KEY, false));
	}

	@Override
	public void loadPreferences() {
		// Always reads the user-root node named after this class, replacing whatever node the
		// field held before.
		this.preferences = Preferences.userRoot().node(PREFERENCE_NODE_NAME);
		setPreferences(this.preferences);
	}

	@Override
	public void savePreferences() {
		// The node is fetched again, so writes always go to the user-root node whatever
		// setPreferences was last given.
		this.preferences = Preferences.userRoot().node(PREFERENCE_NODE_NAME);
		preferences.putBoolean(SHOW_COMPLETE_BINS_KEY, completeBinsCheckbox.isSelected());
		preferences.putBoolean(SHOW_C12_ORPHANS_KEY, c12OrphansCheckbox.isSelected());
		preferences.putBoolean(SHOW_C13_ORPHANS_KEY, c13OrphansCheckbox.isSelected());
	}

	public void setSelectedPatterns(Collection<IROAPatternClass> selectedPatterns) {
		// Any pattern class not in the collection is unchecked, and a null collection throws
		// NullPointerException.
		completeBinsCheckbox.setSelected(selectedPatterns.contains(IROAPatternClass.COMPLETE_PATTERN));
		c12OrphansCheckbox.setSelected(selectedPatterns.contains(IROAPatternClass.C12_ORPHAN));
		c13OrphansCheckbox.setSelected(selectedPatterns.contains(IROAPatternClass.C13_ORPHAN));
		savePreferences();
	}

	/**
	 * Checks every type and saves at once, without waiting for dispose.
	 */
	public void selectAll() {
		completeBinsCheckbox.setSelected(true);
		c12OrphansCheckbox.setSelected(true);
		c13OrphansCheckbox.setSelected(true);
		savePreferences();
	}

	/**
	 * Leaves only C12 orphans checked and saves at once.
	 */
	public void selectC12Only() {
		completeBinsCheckbox.setSelected(false);
		c12OrphansCheckbox.setSelected(true);
		c13OrphansCheckbox.setSelected(false);
		savePreferences();
	}
}
