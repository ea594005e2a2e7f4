/*
 * Menu bar base whose subclasses fill their menus through addMenuItem; every item built there
 * reports to the one listener stored by the constructor.
 */
package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class AppMenuBar extends JMenuBar {
    private static final long serialVersionUID = -6247760814441853049L;
    protected static final Dimension defaultSize = new Dimension(80,20);
    
    protected ActionListener alistener;
    
    public AppMenuBar(ActionListener listener)
    {
        alistener = listener;
    }
    
    protected JMenuItem addMenuItem(JMenu menu,ClusterFinderCommand command, Icon icon)
    {
        JMenuItem menuItem = new JMenuItem(command.getName());
        // The listener tells items apart by this string, so two commands with the same name
        // trigger the same action.
        menuItem.setActionCommand(command.getName());
        menuItem.addActionListener(alistener);
        menuItem.setIcon(icon);
        menu.add(menuItem);
        return menuItem;
    }
}
