/*
 * Shows an always-on-top window, centred on the screen, with an image and a status line beneath
 * it. Callers can change that line and can hide, show, close or dispose the window. When the image
 * file is missing or building the window throws, the window stays null and every later call does
 * nothing.
 */
package com.solleren.clusterfinder.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreen {
    private static final Logger LOG = LoggerFactory.getLogger(SplashScreen.class);
    /**
     * Taken from a default JLabel, so the status text is scaled from the platform's label font.
     */
    private static final Font baseFont = new JLabel().getFont();
    private JWindow window;
    private JLabel messageLabel;

    public SplashScreen(String filePath) {
        try {
            File file = new File(filePath);
            // A missing file only logs a warning, and the window stays null.
            if (!file.exists()) {
                LOG.warn("Splash image not found: {}", filePath);
                return;
            }

            ImageIcon imageIcon = new ImageIcon(filePath);

            window = new JWindow();
            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2));
            contentPanel.add(new JLabel(imageIcon), BorderLayout.CENTER);

            messageLabel = new JLabel("Loading ...", SwingConstants.LEFT);
            // Bold at 1.5 times the base size, so a 12 pt base font becomes 18 pt.
            messageLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize2D() * 1.5f));
            messageLabel.setForeground(Color.DARK_GRAY);
            messageLabel.setOpaque(true);
            messageLabel.setBackground(Color.WHITE);
            messageLabel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
            contentPanel.add(messageLabel, BorderLayout.SOUTH);

            window.setContentPane(contentPanel);
            window.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension windowSize = window.getSize();
            // Centres the packed window: on a 1920 by 1080 screen, a 600 by 400 window is placed
            // at (660, 340).
            window.setLocation((screenSize.width - windowSize.width) / 2,
                    (screenSize.height - windowSize.height) / 2);
            window.setAlwaysOnTop(true);
            window.setVisible(true);
        } catch (Exception e) {
            LOG.warn("Could not display splash screen", e);
            window = null;
            messageLabel = null;
        }
    }

    public void setMessage(String message) {
        if (window == null || messageLabel == null) {
            return;
        }
        messageLabel.setText(message);
        window.repaint();
    }

    public void setStatus(String message) {
        setMessage(message);
    }

    /**
     * Clears both fields, so any later setMessage, setVisible or dispose call does nothing.
     */
    public void close() {
        if (window != null) {
            window.setVisible(false);
            window.dispose();
            window = null;
            messageLabel = null;
        }
    }

    public void setVisible(boolean visible) {
        if (window == null) {
            return;
        }
        window.setVisible(visible);
    }

    /**
     * Unlike close, this keeps the window reference, so later setMessage and setVisible calls
     * still reach the disposed window.
     */
    public void dispose() {
        if (window == null) {
            return;
        }
        window.dispose();
    }
}
