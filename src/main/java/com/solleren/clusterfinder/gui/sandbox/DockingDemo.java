package com.solleren.clusterfinder.gui.sandbox;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.menu.SingleCDockableListMenuPiece;
import bibliothek.gui.dock.facile.menu.RootMenuPiece;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class DockingDemo {
	
    public static void main( String[] arguments ) {
        // create a new frame
        JFrame frame = new JFrame( "Demo" );
        // the content area of the control holds the dockables
        CControl control = new CControl( frame );
        // The content area must be added to the frame before dockables are deployed into it.
        frame.add( control.getContentArea() );

        // create four dockables
        CGrid grid = new CGrid( control );
        // Each call's first two numbers are the cell position and the last two its size, so the
        // four dockables form a two-by-two layout.
        grid.add( 0, 0, 1, 1, createDockable( "Red", Color.RED ) );
        grid.add( 0, 1, 1, 1, createDockable( "Green", Color.GREEN ) );
        grid.add( 1, 0, 1, 1, createDockable( "Blue", Color.BLUE ) );
        grid.add( 1, 1, 1, 1, createDockable( "Yellow", Color.YELLOW ) );

        // add grid to the content area and thus to the frame
        control.getContentArea().deploy( grid );

        // create one dockable...
        SingleCDockable dockable = createDockable( "Black", Color.BLACK );
        // add the dockable to the control
        control.addDockable( dockable );
        // place the dockable and mark it as visible
        dockable.setLocation( CLocation.base().minimalNorth() );
        // The location is set before the dockable is made visible, so it opens minimized at the
        // north edge.
        dockable.setVisible( true );

        // this menu lists the dockables of the control
        RootMenuPiece piece = new RootMenuPiece( "Colors", false );
        // The menu piece tracks the control, so dockables added later also appear in the Colors
        // menu.
        piece.add( new SingleCDockableListMenuPiece( control ) );
        JMenuBar bar = new JMenuBar();
        bar.add( piece.getMenu() );
        frame.setJMenuBar( bar );

        // show the frame
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        // Bounds are set before showing so the frame does not open at its default size.
        frame.setBounds( 20, 20, 400, 400 );
        frame.setVisible( true );
    }

    /**
     * Creates a new dockable which contains a panel of a certain color
     *
     * @param title   the title of the dockable
     * @param color   the color of the dockable
     * @return the new dockable
     */
    public static SingleCDockable createDockable( String title, Color color ) {
        // create a dockable and add a panel of a particular color
        JPanel panel = new JPanel();
        panel.setOpaque( true );
        panel.setBackground( color );

        // create a new closeable dockable
        DefaultSingleCDockable dockable = new DefaultSingleCDockable( title, title, panel );
        dockable.setCloseable( true );

        return dockable;
    }
}
