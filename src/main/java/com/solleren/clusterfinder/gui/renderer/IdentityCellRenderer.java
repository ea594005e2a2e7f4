package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JTable;

/**
 * Shows a feature identity by the chosen field of its compound, the database id as a link that
 * opens in the browser on click (the table must add this renderer as mouse and mouse motion
 * listener). The tooltip gives the identification confidence.
 */
public class IdentityCellRenderer extends CompoundIdRenderer {

	private static final long serialVersionUID = 1L;

	private final CompoundIdentityField idField;

	public IdentityCellRenderer(CompoundIdentityField idField) {
		super(idField);
		this.idField = idField;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		MsFeatureIdentity identity = value instanceof MsFeatureIdentity ? (MsFeatureIdentity) value : null;
		// The parent is given the compound identity, not the feature identity; any other value is
		// passed on as it is.
		super.getTableCellRendererComponent(table, identity == null ? value : identity.getCompoundIdentity(), isSelected, hasFocus, row, column);
		setToolTipText(identity == null || identity.getConfidenceLevel() == null ? null
				: "Confidence: " + identity.getConfidenceLevel().getName());
		return this;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		JTable table = (JTable) e.getSource();
		int row = table.rowAtPoint(e.getPoint());
		int column = table.columnAtPoint(e.getPoint());
		// A click outside every cell gives -1 for row or column; only the database id column opens
		// links.
		if (row < 0 || column < 0 || idField != CompoundIdentityField.DB_ID)
			return;
		Object value = table.getValueAt(row, column);
		// The listener hears clicks on the whole table, so only cells painted by this renderer
		// open a link.
		if (!(value instanceof MsFeatureIdentity) || table.getCellRenderer(row, column) != this)
			return;
		String link = ((MsFeatureIdentity) value).getPrimaryLinkAddress();
		try {
			if (link != null && !link.isEmpty() && Desktop.isDesktopSupported())
				Desktop.getDesktop().browse(new URI(link));
		} catch (Exception ex) {
			// A link that cannot be opened is left alone, as in CompoundIdRenderer.
		}
	}
}
