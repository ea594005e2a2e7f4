/*
 * Static factory and styling helpers for Swing widgets, plus one docking-library button action.
 * Many creation methods are thin overloads that pass null or zero for the attributes they omit to
 * a single Full method, which applies only the non-null or positive ones and adds the widget to
 * the container if one is given. The icon loaders read classpath resources. When a resource is
 * absent they log a warning and draw a small framed lettered image, so the result is never null.
 * The styling helpers change font style, size, color, borders and tab painting on existing
 * components.
 */
package com.solleren.clusterfinder.gui.dialogs;

import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.solleren.clusterfinder.main.ClusterFinderCommand;

/**
 * Static helpers shared by ClusterFinder's Swing dialogs for creating and
 * styling widgets. Creation methods apply whatever optional attributes were
 * supplied and add the widget to the given container, if any.
 */
public class SwingComponents {

    /**
     * Used only to warn when an icon resource is missing.
     */
    private static final Logger logger = LoggerFactory.getLogger(SwingComponents.class);

    // --- Buttons -----------------------------------------------------------

    public static JButton createButton(Container container, String text, Icon icon, ActionListener action) {
        // A zero mnemonic and a null command and tooltip make createButtonFull skip those
        // settings.
        return createButtonFull(container, text, icon, action, null, 0, null);
    }

    public static JButton createButtonWithCommand(Container container, String text, Icon icon, ActionListener action, String command) {
        return createButtonFull(container, text, icon, action, command, 0, null);
    }

    public static JButton createButtonFull(Container container, String text, Icon icon, ActionListener action, String command, int mnemonic,
            String tooltip) {
        JButton button = new JButton(text, icon);
        if (action != null) button.addActionListener(action);
        if (command != null) button.setActionCommand(command);
        // Zero or a negative value means no mnemonic, which is how the shorter overloads opt out.
        if (mnemonic > 0) button.setMnemonic(mnemonic);
        if (tooltip != null) button.setToolTipText(tooltip);
        // The button is added only after all its attributes are set; a null container leaves
        // placement to the caller.
        if (container != null) container.add(button);
        return button;
    }

    public static JButton createButtonWithTooltip(Container container, String text, Icon icon, ActionListener action, String command, String tooltip) {
        return createButtonFull(container, text, icon, action, command, 0, tooltip);
    }

    /**
     * Creates a button with a preferred size, centered horizontally.
     */
    public static JButton createSizedButton(Container container, String text, Icon icon, ActionListener action, String command, String tooltip,
            Dimension preferredSize) {
        JButton button = new JButton(text, icon);
        if (action != null) button.addActionListener(action);
        if (command != null) button.setActionCommand(command);
        if (tooltip != null) button.setToolTipText(tooltip);
        if (container != null) container.add(button);
        // X alignment only matters to layouts that honor it, such as BoxLayout. Unlike
        // createButtonFull, no mnemonic is set here, and a null preferredSize restores the
        // computed size.
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setPreferredSize(preferredSize);
        return button;
    }

    public static JButton createPanelButton(Container container, String text, ActionListener action) {
        return createPanelButtonWithCommand(container, text, action, null);
    }

    public static JButton createPanelButtonWithCommand(Container container, String text, ActionListener action, String command) {
        // The button is wrapped in its own JPanel, whose default FlowLayout keeps it at its
        // preferred size instead of stretching it. The panel is what gets added, but the button is
        // what is returned.
        JPanel panel = new JPanel();
        JButton button = new JButton(text);
        if (action != null) button.addActionListener(action);
        if (command != null) button.setActionCommand(command);
        panel.add(button);
        if (container != null) container.add(panel);
        return button;
    }

    // --- Labels ------------------------------------------------------------

    public static JLabel createLabel(Container container, String text) {
        return createLabelFull(container, text, null, SwingConstants.LEFT, null);
    }

    public static JLabel createLabelFull(Container container, String text, Icon icon, int alignment, Font font) {
        // Alignment is a SwingConstants horizontal value such as LEFT, and it positions the
        // label's content within the label's bounds.
        JLabel label = new JLabel(text, icon, alignment);
        if (container != null) container.add(label);
        if (font != null) label.setFont(font);
        return label;
    }

    public static JLabel createAlignedLabel(Container container, String text, int alignment) {
        return createLabelFull(container, text, null, alignment, null);
    }

    public static JLabel createFontLabel(Container container, String text, int alignment, Font font) {
        return createLabelFull(container, text, null, alignment, font);
    }

    public static JLabel createLabelInPanel(Container container, String text) {
        JPanel panel = new JPanel();
        // The container is used directly here, so it must not be null, unlike in the other
        // creators.
        container.add(panel);
        return createLabel(panel, text);
    }

    // --- Borders -----------------------------------------------------------

    public static Border setEmptyBorder(JComponent component, int padding) {
        // Uses the same padding on all four sides and replaces any border already set on the
        // component.
        Border border = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        component.setBorder(border);
        return border;
    }

    public static Border setEtchedBorder(JComponent component, int padding) {
        Border pad = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        // The etched line is the outer border and the padding the inner one, so the gap sits
        // between the line and the content.
        CompoundBorder border = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), pad);
        component.setBorder(border);
        return border;
    }

    // --- Menu items --------------------------------------------------------

    public static JMenuItem createMenuItem(Container parent, String text, ActionListener action) {
        return createMenuItemFull(parent, text, action, null, 0, false, null);
    }

    public static JMenuItem createMenuItemWithMnemonic(Container parent, String text, ActionListener action, int mnemonic) {
        return createMenuItemFull(parent, text, action, null, mnemonic, false, null);
    }

    /**
     * Creates a menu item using the given key as both mnemonic and, when
     * {@code withAccelerator} is true, a Ctrl accelerator.
     */
    public static JMenuItem createMenuItemWithAccelerator(Container parent, String text, ActionListener action, int key, boolean withAccelerator) {
        return createMenuItemFull(parent, text, action, null, key, withAccelerator, null);
    }

    public static JMenuItem createMenuItemWithCommand(Container parent, String text, ActionListener action, String command) {
        return createMenuItemFull(parent, text, action, command, 0, false, null);
    }

    public static JMenuItem createMenuItemWithIcon(Container parent, String text, ActionListener action, String command, Icon icon) {
        return createMenuItemFull(parent, text, action, command, 0, false, icon);
    }

    public static JMenuItem createMenuItemFull(Container parent, String text, ActionListener action, String command, int key, boolean setAccelerator,
            Icon icon) {
        JMenuItem item = new JMenuItem(text);
        if (action != null) item.addActionListener(action);
        if (command != null) item.setActionCommand(command);
        // With setAccelerator true, the same key code drives both the mnemonic and a Ctrl
        // shortcut, so VK_S gives an S mnemonic and Ctrl+S.
        if (key > 0) item.setMnemonic(key);
        if (setAccelerator) item.setAccelerator(KeyStroke.getKeyStroke(key, Event.CTRL_MASK));
        if (icon != null) item.setIcon(icon);
        if (parent != null) parent.add(item);
        return item;
    }

    // --- Separators --------------------------------------------------------

    public static JSeparator createSeparator(Container parent) {
        return createSeparatorWithSpacing(parent, 0);
    }

    public static JSeparator createSeparatorWithSpacing(Container parent, int spacing) {
        JSeparator separator = new JSeparator();
        // The spacing is an empty border around the separator's line; zero keeps the default look.
        if (spacing > 0) setEmptyBorder(separator, spacing);
        if (parent != null) parent.add(separator);
        return separator;
    }

    // --- Icons and misc ----------------------------------------------------

    /**
     * Loads an icon from {@code /icons/<size>/<name>.png} on the classpath.
     * Returns an empty {@link ImageIcon} (and warns) if the resource is
     * missing, so callers can treat the result as non-null.
     */
    public static Icon loadSizedIcon(String name, int size) {
        // The size selects the directory, so loadSizedIcon("save", 24) looks for
        // /icons/24/save.png and draws a 24-pixel image if it is absent.
        return loadIconResource("/icons/" + size + "/" + name + ".png", name, size);
    }

    public static Icon loadIcon(String name) {
        // The name is treated as a path under /icons, including its extension, and 16 is used as
        // the size of the drawn image if the resource is missing.
        return loadIconResource("/icons/" + name, name, 16);
    }

    private static Icon loadIconResource(String path, String name, int size) {
        URL resource = SwingComponents.class.getResource(path);
        // Class.getResource with a leading slash resolves from the classpath root and returns null
        // when nothing is found there.
        if (resource != null) return new ImageIcon(resource);
        logger.warn("Icon not found on classpath: {}", path);
        // The icon files do not ship: the stand-in is a framed square with the first letters of
        // the icon's name, so buttons that show only an icon can still be told apart.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, size - 1, size - 1);
        // Strips any directory prefix and file extension, so "misc/openFile.png" becomes
        // "openFile".
        String word = name.replaceAll("^.*/|\\.\\w+$", "");
        // Drops the first character and the run of non-capitals after it, leaving the text from
        // the next capital onward: "openFile" gives "File", and "save" gives "".
        String capital = word.replaceAll("^.[^A-Z]*", "");
        // The label is the upper-cased first letter plus either that capital or the second letter.
        // So "openFile" gives "OF", "save" gives "Sa", "x" gives "X", and an empty word gives no
        // text.
        String label = word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0))
                + (capital.isEmpty() ? word.substring(1, Math.min(2, word.length())) : capital.substring(0, 1));
        // The font is half the icon size but never below 8 points, so a size of 16 gives 8 and a
        // size of 32 gives 16.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / 2)));
        g.setColor(Color.DARK_GRAY);
        // The x offset centers the text width. A baseline at (size + ascent - descent) / 2 centers
        // the glyphs' visible height vertically.
        g.drawString(label, (size - g.getFontMetrics().stringWidth(label)) / 2,
                (size + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
        // Releases the graphics context; the image keeps what was drawn.
        g.dispose();
        return new ImageIcon(image);
    }

    public static SimpleButtonAction createButtonAction(String text, String command, Icon icon, ActionListener action) {
        // Sets the text, icon and command on the docking library's button action and registers the
        // listener, applying each argument as given.
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText(text);
        button.setIcon(icon);
        button.setCommand(command);
        button.addActionListener(action);
        return button;
    }

    public static JMenuItem createFeatureMenuItem(JMenu subMenu, ClusterFinderCommand command, Icon ico, ActionListener actionListener) {

        // The command's name serves as both the visible text and the action command, so a shared
        // listener can tell items apart by getActionCommand; subMenu must not be null.
        JMenuItem menuItem = new JMenuItem(command.getName());
        menuItem.setActionCommand(command.getName());
        menuItem.addActionListener(actionListener);
        menuItem.setIcon(ico);
        subMenu.add(menuItem);
        return menuItem;
    }

    // --- Component styling -------------------------------------------------

    /**
     * Sets the given font style (e.g. {@link Font#BOLD}) and optionally a foreground
     * color on a widget.
     */
    public static void applyFontAndColor(Component component, Color color, int fontStyle) {
        // An int argument selects deriveFont's style overload, which keeps the current size; a
        // float argument would change the size instead.
        component.setFont(component.getFont().deriveFont(fontStyle));
        if (color != null) component.setForeground(color);
    }

    /**
     * Like {@link #applyFontAndColor} but first scales the current font size by
     * {@code scale}.
     */
    public static void applyScaledFontAndColor(Component component, double scale, Color color, int fontStyle) {
        // Rounded to a whole point size: 12 scaled by 1.5 gives 18, and 11 scaled by 1.5 gives
        // 16.5, which rounds to 17.
        float size = Math.round(component.getFont().getSize() * scale);
        component.setFont(component.getFont().deriveFont(fontStyle, size));
        if (color != null) component.setForeground(color);
    }

    /**
     * Replaces the default tab UI on {@code tabbedPane} with a highly visible one which uses
     * a pale yellow
     * for the highlighted tab and a distinctly darker grey for unselected tabs. Also
     * makes the text black.
     */
    public static void styleTabbedPane(JTabbedPane tabbedPane) {
        final Color selectedTabColor = new Color(255, 250, 130); // pale yellow
        final Color unselectedTabColor = new Color(210, 210, 210); // distinctly darker
        // grey
        tabbedPane.setUI(new BasicTabbedPaneUI() {
            @Override
            protected void paintTabBackground(Graphics g, int tabPlacement,
                    int tabIndex, int x, int y, int w, int h,
                    boolean isSelected) {
                // Only the background painting is overridden, filling the whole tab bounds;
                // BasicTabbedPaneUI still draws the borders, text and focus.
                g.setColor(isSelected ? selectedTabColor : unselectedTabColor);
                g.fillRect(x, y, w, h);
            }
        });
        tabbedPane.setForeground(Color.BLACK); // make it visible on pale yellow
    }
}
