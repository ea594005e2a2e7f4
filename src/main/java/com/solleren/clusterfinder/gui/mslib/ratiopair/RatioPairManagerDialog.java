/*
 * Shows every stored library ratio pair in a single-selection list, labelled and sorted by the
 * text describe builds from the pair's two sides, and deletes the selected pair after a
 * confirmation. The list is filled from DataCache, never from the database directly, so each
 * deletion goes through LibraryDao, then reloads the cache, then refills the list from it. The
 * dialog is application-modal and is disposed by its Close button, by Escape or by the window's
 * close box.
 */
package com.solleren.clusterfinder.gui.mslib.ratiopair;

import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Lists the ratio pairs stored in the database and deletes the selected one.
 */
public class RatioPairManagerDialog extends JDialog {

	private static final long serialVersionUID = -4745870377734040457L;
	private static final Icon RATIO_ICON = SwingComponents.loadSizedIcon("ratio", 32);

	private DefaultListModel<LibraryFeatureRatioPair> listModel;
	private JList<LibraryFeatureRatioPair> pairList;

	public RatioPairManagerDialog() {
		setTitle("Library entry ratio pairs");
		// The window icon is set only when the loaded icon is an ImageIcon, the one kind whose
		// image can be taken out.
		if (RATIO_ICON instanceof ImageIcon)
			setIconImage(((ImageIcon) RATIO_ICON).getImage());
		// Setting the preferred size as well as the size keeps the dialog at 600 by 400 when pack
		// runs at the end of the constructor.
		setPreferredSize(new Dimension(600, 400));
		setSize(new Dimension(600, 400));
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));

		listModel = new DefaultListModel<>();
		pairList = new JList<>(listModel);
		pairList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A pair whose entry was deleted has a null side, which the pair's own toString cannot
		// show.
		pairList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, describe((LibraryFeatureRatioPair) value),
						index, isSelected, cellHasFocus);
			}
		});
		JScrollPane scrollPane = new JScrollPane(pairList);
		scrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		((FlowLayout) buttonPane.getLayout()).setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton deleteButton = new JButton("Delete selected pair");
		deleteButton.addActionListener(e -> deleteSelectedPair());
		buttonPane.add(deleteButton);

		ActionListener closeListener = e -> dispose();
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(closeListener);
		buttonPane.add(closeButton);
		getRootPane().registerKeyboardAction(closeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The list is filled before pack so the dialog is laid out with its content in place.
		loadPairs();
		pack();
	}

	private void loadPairs() {
		// Clearing first lets this method be called again after a deletion without listing any
		// pair twice.
		listModel.clear();
		DataCache.getLibraryFeatureRatioPairs().stream()
				.sorted(Comparator.comparing(RatioPairManagerDialog::describe))
				.forEach(listModel::addElement);
	}

	/**
	 * Used both as the cell text and as the sort key, so the list order is the alphabetical order
	 * of what the user sees.
	 */
	static String describe(LibraryFeatureRatioPair pair) {
		return AddRatioPairDialog.describe(pair.getNumerator()) + " / " + AddRatioPairDialog.describe(pair.getDenominator());
	}

	private void deleteSelectedPair() {
		// Null when no row is selected, in which case the button does nothing.
		LibraryFeatureRatioPair pair = pairList.getSelectedValue();
		if (pair == null)
			return;

		// Any answer other than Yes, including closing the prompt, leaves the pair in place.
		if (MessageDialogs.showConfirm("Delete ratio pair " + describe(pair) + "?", this) != JOptionPane.YES_OPTION)
			return;

		try {
			LibraryDao.deleteRatioPair(pair);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showError("Failed to delete the ratio pair!", this);
			// Returning here skips the reload, so after a failed delete the list still shows the
			// pair as it was.
			return;
		}
		// The cache must be reloaded before loadPairs, which reads from it; otherwise the deleted
		// pair would be listed again.
		DataCache.reloadLibraryFeatureRatioPairs();
		loadPairs();
	}
}
