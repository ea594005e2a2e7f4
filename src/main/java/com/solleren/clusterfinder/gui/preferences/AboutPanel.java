/*
 * Lays out the About tab as one column of labels stacked from the top, the application name first
 * in bold and enlarged. addLine puts each label in the next grid row and advances the shared row
 * counter, so the filler added last lands just below the final line.
 */
package com.solleren.clusterfinder.gui.preferences;

import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * "About" tab of the preferences dialog: application name, version and build date, licence expiry
 * and the Java runtime.
 */
public class AboutPanel extends JPanel {

	private static final long serialVersionUID = -6020531262337208743L;

	private int row;

	public AboutPanel() {
		setBorder(new EmptyBorder(20, 20, 20, 20));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWeights = new double[] { 1.0 };
		setLayout(gridBagLayout);

		JLabel nameLabel = addLine(BuildInfo.APPLICATION.getName());
		// deriveFont with a float size scales the current font by half again, e.g. 12 pt becomes
		// 18 pt.
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize2D() * 1.5f));
		addLine(BuildInfo.getVersionString());
		addLine("Licence valid until " + ClusterFinderCore.EXPIRY_DATE);
		addLine("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");

		// The filler row takes the spare height, keeping the lines at the top.
		GridBagConstraints gbc_filler = new GridBagConstraints();
		gbc_filler.weighty = 1.0;
		gbc_filler.gridy = row;
		add(new JLabel(), gbc_filler);
	}

	/**
	 * Left aligned with a 10 pixel gap below; row++ hands out the current row and then moves on,
	 * so lines appear in the order of the calls.
	 */
	private JLabel addLine(String text) {
		JLabel label = new JLabel(text);
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.WEST;
		gbc_label.insets = new Insets(0, 0, 10, 0);
		gbc_label.gridx = 0;
		gbc_label.gridy = row++;
		add(label, gbc_label);
		return label;
	}
}
