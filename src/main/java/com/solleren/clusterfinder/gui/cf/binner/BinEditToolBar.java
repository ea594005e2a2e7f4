/*
 * A vertical, fixed, see-through toolbar of icon buttons that send bin editing commands to a
 * listener supplied by the caller. The constructor builds the buttons in two groups with a
 * separator between them. The first group is bin-level: merge, split, delete. The second group is
 * untargeted: merge orphans, switch orphan type, and the C13 and C12 shoulder replacements. The
 * enable methods act only on the second group, and they do nothing once hideUntargetedCommands has
 * set the shared flag.
 */
package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Toolbar with bin editing functions
 */
public class BinEditToolBar extends JToolBar {
    private static final long serialVersionUID = -5547793460295748380L;
    /**
     * Icons are loaded once per class at 24 pixels, so each 26x26 button leaves a one-pixel margin
     * around its icon.
     */
    private static final Icon mergeIcon =  SwingComponents.loadSizedIcon("merge", 24);
    private static final Icon deleteIcon = SwingComponents.loadSizedIcon("delete", 24);
    private static final Icon mergeOrphansIcon = SwingComponents.loadSizedIcon("mergeOrphans", 24);
    private static final Icon splitBinIcon =SwingComponents.loadSizedIcon("splitBin", 24);
    private static final Icon replaceC13ShoulderIcon =SwingComponents.loadSizedIcon("replaceC13Shoulder", 24);
    private static final Icon replaceC12ShoulderIcon =SwingComponents.loadSizedIcon("replaceC12Shoulder", 24);

    private static final Icon switchOrphanTypeIcon =SwingComponents.loadSizedIcon("switchOrphanType", 24);
    private static final Icon eyeCloseIcon =SwingComponents.loadSizedIcon("eye-close", 24);
    private static final Icon eyeOpenIcon =SwingComponents.loadSizedIcon("eye-open", 24);

    /**
     * One size is shared by every button and by the separator, so both groups line up in the
     * vertical strip.
     */
    protected static final Dimension buttonDimension = new Dimension(26, 26);

    protected ActionListener commandListener;

    /**
     * Starts false. Only hideUntargetedCommands sets it, and nothing sets it back, so hiding the
     * untargeted buttons is one-way for the life of the toolbar.
     */
    boolean untargetedCommandsHidden;

    private JButton mergeBinsButton;
    private JButton splitBinsButton;
    private JButton deleteBinsButton;
    private JButton mergeOrphansInBinButton;
    private JButton switchOrphanTypeButton;
    private JButton replaceC12ShoulderButton;
    private JButton replaceC13ShoulderButton;

    public BinEditToolBar(ActionListener commandListener) {
        super(SwingConstants.VERTICAL);
        setAlignmentY(Component.TOP_ALIGNMENT);
        setOpaque(false);
        setFloatable(false);
        setBackground(Color.LIGHT_GRAY);
        setAlignmentX(0.0f);

        // Each button passes the command's name twice, together with the listener given to the
        // constructor, so the listener can tell which button fired by comparing the action command
        // with ClusterFinderCommand names.
        mergeBinsButton = SwingComponents.createSizedButton(this,
                null, mergeIcon, commandListener,  ClusterFinderCommand.MERGE_BINS.getName(),
                ClusterFinderCommand.MERGE_BINS.getName(), buttonDimension);
        splitBinsButton = SwingComponents.createSizedButton(this,
                null, splitBinIcon, commandListener,  ClusterFinderCommand.SPLIT_BIN.getName(),
                ClusterFinderCommand.SPLIT_BIN.getName(), buttonDimension);
        deleteBinsButton = SwingComponents.createSizedButton(this,
                null, deleteIcon, commandListener,  ClusterFinderCommand.DELETE_BIN.getName(),
                ClusterFinderCommand.DELETE_BIN.getName(), buttonDimension);
        // Separates the three bin-level buttons above from the four untargeted buttons below.
        addSeparator(buttonDimension);
        mergeOrphansInBinButton =SwingComponents.createSizedButton(this,
                null, mergeOrphansIcon, commandListener,  ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName(),
                ClusterFinderCommand.MERGE_ORPHANS_IN_BIN.getName(), buttonDimension);
        switchOrphanTypeButton = SwingComponents.createSizedButton(this,
                null, switchOrphanTypeIcon, commandListener,  ClusterFinderCommand.SWITCH_ORPHAN_TYPE.getName(),
                ClusterFinderCommand.SWITCH_ORPHAN_TYPE.getName(), buttonDimension);
        replaceC13ShoulderButton = SwingComponents.createSizedButton(this,
                null, replaceC13ShoulderIcon, commandListener,  ClusterFinderCommand.REPLACE_BIN_C13_SHOULDER.getName(),
                ClusterFinderCommand.REPLACE_BIN_C13_SHOULDER.getName(), buttonDimension);
        replaceC12ShoulderButton = SwingComponents.createSizedButton(this,
                null, replaceC12ShoulderIcon, commandListener,  ClusterFinderCommand.REPLACE_BIN_C12_SHOULDER.getName(),
                ClusterFinderCommand.REPLACE_BIN_C12_SHOULDER.getName(), buttonDimension);

    }

    /**
     * Both branches forward the flag unchanged, so this behaves exactly like
     * setUntargetedCommandsEnabled(enable).
     */
    public void setOrphanCommandsEnabled(boolean enable) {
        if (enable) {
            setUntargetedCommandsEnabled(true);
        } else {
            setUntargetedCommandsEnabled(false);
        }
    }

    public void setUntargetedCommandsEnabled(boolean enabled) {
        // Once the buttons are hidden, enable requests are ignored, so the buttons keep whatever
        // enabled state they had when hidden.
        if (!untargetedCommandsHidden) {
            mergeOrphansInBinButton.setEnabled(enabled);
            switchOrphanTypeButton.setEnabled(enabled);
            replaceC13ShoulderButton.setEnabled(enabled);
            replaceC12ShoulderButton.setEnabled(enabled);
        }
    }

    /**
     * Sets the flag before hiding, so any later enable call made while the buttons are invisible
     * leaves them alone.
     */
    public void hideUntargetedCommands() {
        untargetedCommandsHidden = true;
        mergeOrphansInBinButton.setVisible(false);
        switchOrphanTypeButton.setVisible(false);
        replaceC13ShoulderButton.setVisible(false);
        replaceC12ShoulderButton.setVisible(false);
    }

}
