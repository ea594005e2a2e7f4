/*
 * Lets the user re-parent bins by dragging them within the BinTree. The constructor registers the
 * listener by creating a DropTarget on the tree. dragEnter and dragOver accept a move only over a
 * bin node, the root or the bins node. drop then either detaches the dragged bin from its parent
 * bin and moves its node to the end of the bins node, or makes it a child of the target bin under
 * an "Adducts and fragments" node. Both the bins' parent and child links and the tree nodes are
 * changed, so the two stay in step.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.dialogs.TreeNodeFinder;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BinTreeDropListener implements DropTargetListener {

    private DropTarget dropTarget;

    private BinTree binTree;

    public BinTreeDropListener( BinTree binTree) {
        this.binTree = binTree;
        // Creating the DropTarget with this listener makes the tree send its drag and drop events
        // here.
        this.dropTarget = new DropTarget( this.binTree, this );
    }

    /**
     * getClosestPathForLocation returns the nearest row even when the pointer is not on one. For
     * example, a point below the last row targets that last row.
     */
    private TreeNode nodeAt( DropTargetDragEvent dtde ) {
        Point dragPoint = dtde.getLocation();
        JTree tree = (JTree) dtde.getDropTargetContext().getComponent();
        TreePath path = tree.getClosestPathForLocation( dragPoint.x, dragPoint.y );
        return (TreeNode) path.getLastPathComponent();
    }

    @Override
    public void dragEnter( DropTargetDragEvent event ) {
        DefaultMutableTreeNode target = (DefaultMutableTreeNode) nodeAt( event );
        BinTreeModel model = (BinTreeModel) binTree.getModel();

        // Only these targets can accept a bin; file and feature nodes reject the drag.
        if ( target.getUserObject() instanceof IROAFeatureBin || target.equals( model.getRootNode() )  || target.equals( model.getIroaBinsNode() ) ) {
            event.acceptDrag( DnDConstants.ACTION_MOVE );
        } else {
            event.rejectDrag();
        }
    }

    @Override
    public void dragOver( DropTargetDragEvent event ) {
        DefaultMutableTreeNode target = (DefaultMutableTreeNode) nodeAt( event );
         BinTreeModel model = (BinTreeModel) binTree.getModel();

        if ( target.getUserObject() instanceof IROAFeatureBin || target.equals( model.getRootNode() ) || target.equals( model.getIroaBinsNode() ) ) {
            event.acceptDrag( DnDConstants.ACTION_MOVE );
        } else {
            event.rejectDrag();
        }
    }

    @Override
    public void dropActionChanged( DropTargetDragEvent event ) {}

    @Override
    public void dragExit( DropTargetEvent event ) {}

    /**
     * Builds a TreePath from the node's chain of ancestors, used to select and reveal a node after
     * it has moved.
     */
    private TreePath pathTo( TreeNode node ) {
        BinTreeModel model = (BinTreeModel) binTree.getModel();
        TreeNode[] nodes = model.getPathToRoot( node );
        return new TreePath( nodes );
    }

    @Override
    public void drop( DropTargetDropEvent event ) {
        Point dropPoint = event.getLocation();
        JTree tree = (JTree) event.getDropTargetContext().getComponent();
        TreePath path = tree.getClosestPathForLocation( dropPoint.x, dropPoint.y );
        DefaultMutableTreeNode target = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object source = null;
        BinTreeModel model = (BinTreeModel) binTree.getModel();
        // Here the drop target is the root or the bins node.
        if ( target.equals( model.getRootNode() )  || target.equals( model.getIroaBinsNode() ) ) {
            // Dropping on the root or bins node detaches the bin from its parent bin
            try {
                Transferable tr = event.getTransferable();
                DataFlavor flavors[] = tr.getTransferDataFlavors();
                for ( int i = 0; i < flavors.length; i++ ) {
                    // The data of the first supported flavor is taken and cast to IROAFeatureBin.
                    if ( tr.isDataFlavorSupported( flavors[ i ] ) ) {
                        event.acceptDrop( event.getDropAction() );
                        IROAFeatureBin s = (IROAFeatureBin) tr.getTransferData( flavors[ i ] );
                        IROAFeatureBin parentBin = s.getParentBin();
                        // A bin without a parent bin is left where it is, and the loop goes on to
                        // the next flavor.
                        if ( parentBin != null ) {
                            parentBin.removeChildBin( s );
                            s.setParentBin( null );

                            DefaultMutableTreeNode binNode = model.getNode( s );
                            model.removeNodeFromParent( binNode );
                            // The detached bin's node is appended as the last child of the bins
                            // node, with its index equal to the current child count.
                            model.insertNodeInto( binNode, model.getIroaBinsNode(), model.getChildCount( model.getIroaBinsNode() ) );
                            binTree.setSelectionPath( pathTo( binNode ) );
                            binTree.scrollPathToVisible( pathTo( binNode ) );
                            event.dropComplete( true );

                            break;
                        }
                    }
                }

            } catch ( Exception e ) {
                e.printStackTrace();
                event.rejectDrop();
            }
        } else if ( target.getUserObject() instanceof IROAFeatureBin ) {
            // Dropping on a bin makes the dragged bin its child
            try {
                // This is the bin of the target node, which becomes the new parent of the dragged
                // bin.
                IROAFeatureBin sourceBin = (IROAFeatureBin) target.getUserObject();
                Transferable tr = event.getTransferable();
                DataFlavor flavors[] = tr.getTransferDataFlavors();
                for ( int i = 0; i < flavors.length; i++ ) {
                    if ( tr.isDataFlavorSupported( flavors[ i ] ) ) {
                        event.acceptDrop( event.getDropAction() );
                        IROAFeatureBin s = (IROAFeatureBin) tr.getTransferData( flavors[ i ] );

                        // A bin dropped on itself or on one of its descendants is rejected, so a
                        // bin can never become its own ancestor.
                        if ( sourceBin.equals( s ) || model.getNode( s ).isNodeDescendant( target ) ) {
                            try {
                                event.rejectDrop();
                                break;
                            } catch ( Exception e ) {
                                break;
                            }
                        } else {
                            // The bin is first removed from its old parent's children, so that it
                            // is listed under only one parent bin.
                            if(s.getParentBin()!=null){
                                s.getParentBin().removeChildBin(s);
                            }
                            s.setParentBin(sourceBin);
                            sourceBin.addChildBin(s);
                            DefaultMutableTreeNode binNode = model.getNode(s);
                            model.removeNodeFromParent(binNode);
                            
                            // Moved child bins sit under a named grouping node below the target.
                            // The node is created at the end of the target's children when it is
                            // not found, so later drops onto the same bin can reuse it.
                            String parentBinNodeName = "Adducts and fragments";
                                DefaultMutableTreeNode parentBinNode = TreeNodeFinder.findNodeByName(parentBinNodeName, target);
                                if (parentBinNode != null) {
                                    model.insertNodeInto(binNode, parentBinNode, model.getChildCount(parentBinNode));
                                } else {
                                    parentBinNode = new DefaultMutableTreeNode("Adducts and fragments");
                                    model.insertNodeInto(parentBinNode, target, model.getChildCount(target));
                                    model.insertNodeInto(binNode, parentBinNode, model.getChildCount(parentBinNode));
                                }
                            event.dropComplete( true );
                            break;
                        }
                    }
                }
            } catch ( Exception e ) {
                // Any failure, including a failed cast of the transfer data, rejects the drop.
                event.rejectDrop();
            }
        } else {
            try {
                // Any other target, such as a file or feature node, refuses the drop.
                event.rejectDrop();
            } catch ( Exception not_possible_exception ) {
            }
        }
    }
}
