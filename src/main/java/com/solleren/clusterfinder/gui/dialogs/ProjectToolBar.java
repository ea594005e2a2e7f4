/*
 * Abstract horizontal tool bar that stores a listener for subclasses to attach their buttons to,
 * and makes each subclass refresh itself for the active project and panel method. A box layout
 * places the items left to right.
 */
package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JToolBar;

public abstract class ProjectToolBar extends JToolBar {
    private static final long serialVersionUID = -2082413025910340358L;
    public static final Dimension buttonSize = new Dimension(35,35);
    protected ActionListener commandListener;
    
    public ProjectToolBar(ActionListener listener)
    {
        super(JToolBar.HORIZONTAL);
        this.commandListener = listener;
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // Because the bar is not opaque, the light gray background set below is not painted.
        setOpaque(false);
        setFloatable(false);
        setBackground(Color.LIGHT_GRAY);
        setAlignmentX(Box.LEFT_ALIGNMENT);
    }
    
    /**
     * Refresh functionality 
     * @param activeProject the currently active project
     * @param activePanelMethod the currently active panel method
     */
    public abstract void refresh(ClusterFinderProject activeProject, AssayMethod activePanelMethod);
    
}
