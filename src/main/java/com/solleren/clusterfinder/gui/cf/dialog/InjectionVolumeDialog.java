/*
 * Shows a modal dialog where the user types an injection volume next to a bold unit label, with
 * Cancel and an assign button below. The assign button sends its event, with the
 * ASSIGN_INJ_VOLUME_COMMAND name as action command, to the listener given to the constructor, and
 * that listener can then read the value through getInjectionVolume. The dialog code adds no close
 * step to that button. Cancel and the Escape key dispose the dialog, and Enter presses the assign
 * button.
 */
package com.solleren.clusterfinder.gui.cf.dialog;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class InjectionVolumeDialog extends JDialog {

    private static final long serialVersionUID = 4163723314679517648L;
    /**
     * Loaded once for all instances; the constructor casts it to ImageIcon for the window icon, so
     * any other Icon type here would throw ClassCastException.
     */
    private static final Icon INJECTION_ICON = SwingComponents.loadSizedIcon("addSample", 24);

    /**
     * Set injection volume
     */
    private JFormattedTextField injectionVolumeTextField;

    /**
     * The given listener is attached only to the assign button; cancelling is handled inside the
     * dialog without notifying it.
     */
    public InjectionVolumeDialog(ActionListener actionListener) {
        setSize(new Dimension(400, 100));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Set injection volume");
        setIconImage(((ImageIcon) INJECTION_ICON).getImage());

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        getContentPane().add(fieldsPanel, BorderLayout.CENTER);
        GridBagLayout gbl_fieldsPanel = new GridBagLayout();
        // One row of three columns (label, field, unit), all with zero weight so each keeps its
        // preferred width.
        gbl_fieldsPanel.columnWidths = new int[]{0, 0, 0, 0};
        gbl_fieldsPanel.rowHeights = new int[]{0, 0};
        gbl_fieldsPanel.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
        gbl_fieldsPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        fieldsPanel.setLayout(gbl_fieldsPanel);
        
        JLabel injectionVolumeLabel = new JLabel("Injection volume");
        GridBagConstraints gbc_samplingRateLabel = new GridBagConstraints();
        gbc_samplingRateLabel.insets = new Insets(0, 0, 0, 5);
        gbc_samplingRateLabel.anchor = GridBagConstraints.EAST;
        gbc_samplingRateLabel.gridx = 0;
        gbc_samplingRateLabel.gridy = 0;
        fieldsPanel.add(injectionVolumeLabel, gbc_samplingRateLabel);

        // The DecimalFormat shapes how a committed value is shown, e.g. 12.34 appears as 12.3, but
        // getInjectionVolume parses the raw text instead of this formatted value.
        injectionVolumeTextField = new JFormattedTextField(new DecimalFormat("###.#"));
        injectionVolumeTextField.setMinimumSize(new Dimension(50, 20));
        injectionVolumeTextField.setSize(new Dimension(50, 20));
        injectionVolumeTextField.setColumns(10);
        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.insets = new Insets(0, 0, 0, 5);
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.gridx = 1;
        gbc_textField.gridy = 0;
        fieldsPanel.add(injectionVolumeTextField, gbc_textField);

        JLabel labelUnit = new JLabel("\u3395");
        SwingComponents.applyScaledFontAndColor(labelUnit, 1.2, null, Font.BOLD);
        GridBagConstraints gbc_lblHz_1 = new GridBagConstraints();
        gbc_lblHz_1.gridx = 2;
        gbc_lblHz_1.gridy = 0;
        fieldsPanel.add(labelUnit, gbc_lblHz_1);

        JPanel controlPanel = new JPanel();
        FlowLayout flowLayout = (FlowLayout) controlPanel.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        getContentPane().add(controlPanel, BorderLayout.SOUTH);

        JButton cancelButton = new JButton("Cancel");
        controlPanel.add(cancelButton);

        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Shared by the Cancel button and the Escape key binding, so both just dispose the dialog
        // and the caller's listener is not called.
        ActionListener actionListener2 = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                InjectionVolumeDialog.this.dispose();
            }
        };
        cancelButton.addActionListener(actionListener2);

        // Button text and action command are the same command name, so the caller's listener can
        // tell this event apart by getActionCommand.
        JButton calculateButton = new JButton(ClusterFinderCommand.ASSIGN_INJ_VOLUME_COMMAND.getName());
        calculateButton.setActionCommand(ClusterFinderCommand.ASSIGN_INJ_VOLUME_COMMAND.getName());
        calculateButton.addActionListener(actionListener);
        controlPanel.add(calculateButton);

        // The button is already inside the content pane, so this returns the dialog's own root
        // pane for the Escape binding and default button.
        JRootPane rootPane = SwingUtilities.getRootPane(calculateButton);
        rootPane.registerKeyboardAction(actionListener2, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPane.setDefaultButton(calculateButton);
    }

    /**
     * Reads the trimmed text rather than the field's committed value: blank text gives 0, "25"
     * gives 25.0, and text Double.parseDouble cannot read, such as "abc", throws
     * NumberFormatException.
     */
    public double getInjectionVolume() {
        String content = injectionVolumeTextField.getText().trim();

        if (content.isEmpty()) {
            return 0;
        } else {
            return Double.parseDouble(content);
        }
    }
}
