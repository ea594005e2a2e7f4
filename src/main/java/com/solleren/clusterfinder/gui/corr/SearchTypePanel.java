package com.solleren.clusterfinder.gui.corr;

import com.solleren.clusterfinder.data.enums.MsClusterGrouping;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Header of the correlation panel: the selector of the search type whose clusters are shown, and
 * labels telling how the cluster tree is grouped, whether clusters with one or several identities
 * are listed and whether the tree is expanded. Selecting a search type notifies the search type
 * listeners with the SearchType as item.
 */
public class SearchTypePanel extends JPanel {

	private static final long serialVersionUID = -4619733040152310294L;

	private JComboBox<SearchType> searchTypeComboBox;
	private JLabel groupingLabel;
	private JLabel identityCountLabel;
	private JLabel treeStateLabel;

	public SearchTypePanel(ItemListener searchTypeListener) {
		// Left-aligned row with 10 px between the selector and the labels.
		super(new FlowLayout(FlowLayout.LEFT, 10, 2));
		setBorder(new EmptyBorder(2, 5, 2, 5));

		add(new JLabel("Search type: "));
		// Only the search types that produce correlation results are offered.
		searchTypeComboBox = new JComboBox<>(new DefaultComboBoxModel<>(
				SearchType.CORRELATION_TYPES.toArray(new SearchType[0])));
		SwingComponents.applyScaledFontAndColor(searchTypeComboBox, 1.2, null, Font.BOLD);
		searchTypeComboBox.setPreferredSize(new Dimension(250, 28));
		// Nothing selected until a project is shown; getSearchType returns null then.
		searchTypeComboBox.setSelectedIndex(-1);
		searchTypeComboBox.addItemListener(searchTypeListener);
		add(searchTypeComboBox);

		groupingLabel = new JLabel();
		identityCountLabel = new JLabel();
		treeStateLabel = new JLabel();
		add(groupingLabel);
		add(identityCountLabel);
		add(treeStateLabel);
	}

	public SearchType getSearchType() {
		// Null until a search type is selected.
		return (SearchType) searchTypeComboBox.getSelectedItem();
	}

	/**
	 * Selects the search type; the search type listeners are notified.
	 */
	public void setSearchType(SearchType searchType) {
		// A type not in CORRELATION_TYPES leaves the selection unchanged, because the combo box is
		// not editable. Reselecting the current item fires nothing. A change fires DESELECTED for
		// the old item and SELECTED for the new one, so listeners should check the state change.
		searchTypeComboBox.setSelectedItem(searchType);
	}

	public void addSearchTypeListener(ItemListener listener) {
		searchTypeComboBox.addItemListener(listener);
	}

	public void removeSearchTypeListener(ItemListener listener) {
		searchTypeComboBox.removeItemListener(listener);
	}

	public void setClusterGrouping(MsClusterGrouping grouping) {
		// Any other grouping, including null, is shown as grouped by compound.
		if (grouping == MsClusterGrouping.BY_DATA_FILE)
			groupingLabel.setText("Grouped by data file");
		else
			groupingLabel.setText("Grouped by compound");
	}

	public void setShowMultipleIds(boolean showMultiple) {
		identityCountLabel.setText(showMultiple ? "Clusters with several identities" : "Clusters with one identity");
	}

	public void setTreeExpanded(boolean expanded) {
		treeStateLabel.setText(expanded ? "Tree expanded" : "Tree collapsed");
	}
}
